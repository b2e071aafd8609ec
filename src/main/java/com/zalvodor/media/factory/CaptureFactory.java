/*
 * Builds page elements for image, camera and audio capture from a tag's key/value parameters. Each
 * public creator checks whether its capture kind is available. If it is not, it returns a
 * placeholder item with a localized unsupported message. If it is, it passes the parameters and
 * its own MediaViewScreen setting to createImageWithOptions, which scans them and builds a
 * VideoItem drawn with the capture icon.
 */
package com.zalvodor.media.factory;

import com.zalvodor.app.media.MediaHelper;
import com.zalvodor.m.g.video.VideoItem;
import com.zalvodor.m.g.video.VideoItemHandler;
import com.zalvodor.m.g.audio.MediaViewScreen;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

import javax.microedition.lcdui.Image;

public class CaptureFactory {

    /**
     * The support flag is never assigned, so the branch with capture type 1 cannot run.
     */
    public static Element createImage(Params paramTag, Flow flow, Page siblingTag) {
        // no support flag is read here, so this always reports the capture as unsupported
        String supported = null;
        if (supported != null && TextUtil.parseBoolean(supported)) {
            return createImageWithOptions(paramTag, flow, siblingTag, new MediaViewScreen(null, true, 0), 1);
        }
        return MediaHelper.createPlaceholderItem(Resources.getString(Resources.MSG_IMAGE_CAPTURE_UNSUPPORTED), flow);
    }

    /**
     * Returns null rather than a placeholder when the parameters lack a source, so callers must
     * accept a null element.
     */
    public static Element createImageWithOptions(Params paramTag, Flow flow, Page siblingTag, MediaViewScreen imageProcessor, int captureType) {
        String source = null;
        int maxWidth = -1;
        String effect = null;
        String caption = null;
        String alignment = null;
        boolean showDialog = true;
        boolean forceCapture = false;
        boolean allowGallery = false;
        
        // Keys are matched on their first character only: 'i' sets the source, 'r' the effect, 'e'
        // the caption, 'l' the maximum width and 'd' whether a dialog shows. Other keys are
        // ignored, a later key with the same letter overrides an earlier one, and every key must
        // be non-empty or charAt(0) throws.
        for (int i = 0; i < paramTag.keys.length; i++) {
            if (paramTag.keys[i].charAt(0) == 'i') {
                source = paramTag.values[i];
            } else if (paramTag.keys[i].charAt(0) == 'r') {
                effect = paramTag.values[i];
            } else if (paramTag.keys[i].charAt(0) == 'e') {
                caption = paramTag.values[i];
            } else if (paramTag.keys[i].charAt(0) == 'l') {
                // Passes -1 as the parse fallback, the same value used when no 'l' key is present.
                maxWidth = TextUtil.parseInt(paramTag.values[i], -1);
            } else if (paramTag.keys[i].charAt(0) == 'd') {
                showDialog = TextUtil.parseBoolean(paramTag.values[i]);
            }
        }
        
        if (!forceCapture) allowGallery = false;
        if (source == null) return null;
        
        Image icon = Resources.getImage(Resources.ICON_CAPTURE);
        
        // The bounds come from the capture icon's size within the flow. The handler is looked up
        // by VideoItemHandler.TYPE_ID and cast, so the handler registered for that id must be a
        // VideoItemHandler or this throws ClassCastException.
        VideoItem capture = new VideoItem(ImageTags.imageBounds(icon, flow), source, imageProcessor, 
            flow, icon, maxWidth, caption, effect, showDialog, alignment, forceCapture, allowGallery, flow.pageCount, 
            (VideoItemHandler) PageLoader.findHandler(VideoItemHandler.TYPE_ID));
        
        return capture;
    }

    public static Element createCamera(Params paramTag, Flow flow, Page siblingTag) {
        // no support flag is read here, so this always reports the capture as unsupported
        String supported = null;
        if (supported != null && TextUtil.parseBoolean(supported)) {
            return createImageWithOptions(paramTag, flow, siblingTag, new MediaViewScreen(null, true, 2), 3);
        }
        return MediaHelper.createPlaceholderItem(Resources.getString(Resources.MSG_CAMERA_UNSUPPORTED), flow);
    }

    public static Element createAudioCapture(Params paramTag, Flow flow, Page siblingTag) {
        // Audio capture is offered only when the system property supports.audio.capture exists and
        // parses as true; a missing property leads to the placeholder.
        String supported = System.getProperty("supports.audio.capture");
        if (supported != null && TextUtil.parseBoolean(supported)) {
            return createImageWithOptions(paramTag, flow, siblingTag, new MediaViewScreen(null, true, 1), 2);
        }
        return MediaHelper.createPlaceholderItem(Resources.getString(Resources.MSG_AUDIO_CAPTURE_UNSUPPORTED), flow);
    }
}
