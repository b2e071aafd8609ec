/*
 * Turns audio and video tag parameters into a menu item that opens a MediaPlayerForm. createVideo
 * and createAudio both go through createMedia. It rejects a media kind for which no content type
 * is found, then reads the url, MIME type, storage mode and playback flags. It resolves the
 * content type and, for locally stored relative urls, a cache index into the flow's labels.
 * createPlayer then lays out the icon-and-label item in the flow.
 */
package com.zalvodor.media.factory;

import com.zalvodor.app.media.MediaHelper;
import com.zalvodor.m.g.audio.MediaPlayerForm;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.elements.Element;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.core.util.IntHolder;

/**
 * Audio and video tag handler
 *
 */
public class MediaFactory {

    public static Element createVideo(Params paramTag, Flow flow, Page siblingTag) {
        return createMedia(paramTag, flow, siblingTag, false);
    }

    public static Element createMedia(Params paramTag, Flow flow, Page siblingTag, boolean isAudio) {
        if (!isAudio && MediaHelper.findContentType("video") == null) return MediaHelper.createPlaceholderItem(Resources.getString(Resources.MSG_VIDEO_UNSUPPORTED), flow);
        if (isAudio && MediaHelper.findContentType("audio") == null) return MediaHelper.createPlaceholderItem(Resources.getString(Resources.MSG_AUDIO_UNSUPPORTED), flow);
        
        String url = null;
        String mime = null;
        String storeMode = "l";
        boolean isAutoplay = false;
        boolean isForcePlay = false;
        // Only the first character of each key counts: 'u' url, 'c' MIME type, 'l' storage mode,
        // 'g' forced play, 'a' autoplay. Later duplicates win.
        for (int i = 0; i < paramTag.keys.length; i++) {
            char key = paramTag.keys[i].charAt(0);
            if (key == 'u') {
                url = paramTag.values[i];
            } else if (key == 'c') {
                mime = paramTag.values[i];
            } else if (key == 'l') {
                storeMode = paramTag.values[i];
            } else if (key == 'g') {
                isForcePlay = TextUtil.parseBoolean(paramTag.values[i]);
            } else if (key == 'a') {
                isAutoplay = TextUtil.parseBoolean(paramTag.values[i]);
            }
        }
        
        String contentType;
        // The MIME check runs before the url check, so an unknown type yields a placeholder naming
        // that type even when no url was given. Without a MIME key only the generic audio/ or
        // video/ prefix is passed on.
        if (mime != null) {
            contentType = MediaHelper.findContentType(mime);
            if (contentType == null) return MediaHelper.createPlaceholderItem(Resources.getString(Resources.MSG_UNKNOWN_CONTENT_TYPE) + mime, flow);
        } else {
            contentType = isAudio ? "audio/" : "video/";
        }
        
        if (url == null) return null;
        
        int cacheIndex = -1;
        // A cache slot is looked up only when the storage mode starts with 'l' and the url does
        // not start with '/'. The searched label is the url prefixed with 'l', so url clip.3gp
        // looks for lclip.3gp, and -1 means no slot. An empty storage mode or url throws here.
        if (storeMode.charAt(0) == 'l' && url.charAt(0) != '/') {
            cacheIndex = TextUtil.indexOfString(flow.labels, "l" + url);
        }
        
        MediaPlayerForm player = new MediaPlayerForm(cacheIndex, contentType, url, storeMode, isAutoplay, isForcePlay, null);
        return createPlayer(player, flow, isAudio);
    }

    /**
     * The icon and label are picked by media kind; width, height and the flow's layout state are
     * passed through to placement.
     */
    public static Element createPlayer(ItemHandler player, Flow flow, boolean isAudio) {
        // The same icon id picks the image from Resources and is also handed to createImageItem as
        // the item's icon id.
        IntHolder iconId = new IntHolder(isAudio ? Resources.ICON_AUDIO : Resources.ICON_VIDEO);
        return MenuBuilder.layoutMenuItem(flow, ItemUtils.createImageItem(flow, Resources.getImage(iconId.value),
                iconId.value, -1, Resources.getString(Resources.MSG_MEDIA_LABEL), player, flow.font, -1, -1,
                flow.x, flow.y, flow.width, false, false, PageLoader.textRenderer));
    }

    public static Element createAudio(Params paramTag, Flow flow, Page siblingTag) {
        return createMedia(paramTag, flow, siblingTag, true);
    }
}
