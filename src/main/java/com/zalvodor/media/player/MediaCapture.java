/*
 * Drives media capture through MMAPI using static shared state: a player, a capture form, a byte
 * buffer and start/stop commands. Each start method first calls reset to clear that state and
 * builds the form. It then creates, realizes and prefetches a player from a capture locator,
 * falling back to default settings when ignoreConfig allows it. On any failure, releaseResources
 * closes the player, clears the state and returns to the caller's displayable before an error is
 * shown. After capture, saveCapturedData writes the buffer into a DataStore, and sendMediaMessage
 * renders the stored bytes as a page on the main form.
 */
package com.zalvodor.media.player;

import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.app.command.DataStore;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.g.audio.MediaViewScreen;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;
import com.zalvodor.app.media.MediaHelper;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * capture data, play data
 *
 */
public class MediaCapture{
    //Player
    public static Player player = null;
    /**
     * Capture screen built by buildForm; its command listener is the sender passed to the start
     * methods, and releaseResources drops it.
     */
    public static Form form = null;

    /**
     * Filled from AppState.instance by reset only while still null; sendMediaMessage and
     * startVideoCapture read it, so a reset must have run before them.
     */
    public static AppState displayManager;

    //pending data && service - just after capture
    private static Object pendingSource;
    private static Object pendingCallback;

    //static media pointer
    public static ByteArrayOutputStream captureBuffer;

    //commands
    public static Command startCommand;
    /**
     * Both commands are built on the first reset and reused afterwards, so their labels come from
     * Resources at that first call.
     */
    public static Command stopCommand;



    /**
     * Clears only per-capture state; commands and displayManager stay across captures.
     */
    public static void reset(){
        pendingSource = null;
        pendingCallback = null;
        player = null;
        form = null;
        captureBuffer = null;

        if (displayManager == null)
            displayManager = AppState.instance;

        if (startCommand == null)
            startCommand = new Command(Resources.getString(Resources.LABEL_CAPTURE_START), Command.OK, 1);
        if (stopCommand == null)
            stopCommand = new Command(Resources.getString(Resources.LABEL_CAPTURE_STOP), Command.OK, 1);
    }

    /**
     * Prepares an audio capture player and shows the form with a ready message; recording is not
     * started here, and the form keeps its start command.
     */
    public static void startAudioCapture(MediaViewScreen source,Displayable callback,String uri,boolean ignoreConfig){
        MediaCapture.reset();
        MediaCapture.buildForm(source);

        try {
            try {
                MediaCapture.player = Manager.createPlayer(CaptureSettings.buildAudioUri(uri));
            }catch (Exception e) {
                // With ignoreConfig, a failed locator is retried with the default settings; a
                // failure of that retry falls through to the outer handler like any other error.
                if (ignoreConfig){// fall back to the default settings
                    MediaCapture.player = Manager.createPlayer(CaptureSettings.buildAudioUri(null));
                }else{
                    throw e;
                }
            }
            // Realize then prefetch is the MMAPI order; prefetch acquires the capture device, so a
            // later start responds quickly.
            MediaCapture.player.realize();
            MediaCapture.player.prefetch();

            MediaCapture.form.append(new StringItem(null,Resources.getString(Resources.MSG_CAPTURE_READY)));
            MediaCapture.displayManager.showDisplayable(MediaCapture.form);
        } catch (Exception e) {
            // releaseResources shows callback first, so the error is raised over the caller's
            // screen with capture state already cleared.
            MediaCapture.releaseResources(callback);
            String msg = Resources.getString(Resources.MSG_AUDIO_CAPTURE_ERROR);
            // The error text is also written into the source's path, where the caller can read why
            // capture failed.
            source.source.setPath(msg);
            Resources.showError(msg,e,source,callback);
        }
    }

    /**
     * Same flow as audio capture, but the locator is built from video, encoding and size, and the
     * player is started at once.
     */
    public static void startVideoCapture(CommandListener source,Displayable callback,DataStore store,boolean video,String encoding,String size,boolean ignoreConfig,boolean encode){
        MediaCapture.reset();
        MediaCapture.buildForm(source);
        String uri = null;
        try {
            try {
                // uri is declared outside the try so the error message can name the locator that
                // failed.
                uri = CaptureSettings.buildCaptureUri(video, encoding, size);
                MediaCapture.player = Manager.createPlayer(uri);
                // A null player becomes an exception so it reaches the ignoreConfig fallback like
                // any creation failure.
                if (MediaCapture.player == null)
                    throw new Exception("null");

            }catch (Exception e) {
                if (ignoreConfig){// fall back to the default settings
                    // The fallback keeps the video flag but drops the encoding and size.
                    uri = CaptureSettings.buildCaptureUri(video, null, null);
                    MediaCapture.player = Manager.createPlayer(uri);
                }else{
                    throw e;
                }
            }
            MediaCapture.player.realize();
            MediaCapture.player.prefetch();

            // Capture is running once start returns, so the start command is removed before the
            // form is shown.
            MediaCapture.form.removeCommand(startCommand);
            MediaCapture.player.start();

            displayManager.showDisplayable(form);
        } catch (Exception e) {
            MediaCapture.releaseResources(callback);
            // The message ends with the locator, e.g. the capture error text followed by ": " and
            // the uri, or ": null" when building the uri itself threw.
            String msg = Resources.getString(Resources.MSG_CAPTURE_ERROR)+": "+uri;
            if (store != null)
                store.setPath(msg);
            Resources.showError(msg,e,source,callback);
        }
    }

    public static void prepareCapture(Displayable callback, boolean snap, DataStore store, CommandListener sender, String encoding, String size, boolean ignoreConfig){
    }

    /**
     * Sets the image MIME name on store, returns to continuousDisplay and resets the store;
     * returns true on success and false after an error has been shown.
     */
    public static boolean captureImage(Displayable display, Displayable continuousDisplay, DataStore store, String suffix, String executeOnComplete, boolean buildNew, String contextId, String buildid, boolean handleError, boolean fullsizeMode) {
        byte[] photo = null;
        try {
            // Without a separate continuous display, display is used as the screen to return to.
            if (continuousDisplay == null)continuousDisplay = display;

            // The type comes from suffix, then the configured codec, then "png"; with a null
            // suffix and an empty codec, the store name becomes "image/png".
            String type = suffix;
            if (type == null)
                type = CaptureSettings.getCodec();
            if (type == null || type.length()<=0)
                type = "png";
            if (store != null)
                store.setName("image/"+type);

            photo = null;
            //back
            releaseResources(continuousDisplay);
            // store is called without a null check here, so a null callback ends in the error path.
            store.reset();
            return true;
        } catch (Exception e) {
            String msg = Resources.getString(Resources.MSG_SNAPSHOT_ERROR);
            // The error path returns to display, not to continuousDisplay.
            releaseResources(display);
            if (store != null)
                store.setPath(msg);
            Resources.showError(msg,e,store,display);
            return false;
        }
    }

    /**
     * Copies the captured bytes into store, frees the player and returns to display; a missing
     * buffer or player ends in the catch, which returns to continuousDisplay and shows an error.
     */
    public static boolean saveCapturedData(Displayable display, Displayable continuousDisplay, DataStore store, MainCanvas canvas) {
        try {
            byte[] audio = captureBuffer.toByteArray();
            store.writeBytes(audio);//set data
            captureBuffer = null;
            // Deallocate comes before close, and player is nulled afterwards so releaseResources
            // does not close it a second time.
            player.deallocate();
            player.close();
            player = null;
            releaseResources(display);
            store.reset();
            Resources.reset();
            return true;
        } catch (Exception e) {
            releaseResources(continuousDisplay);
            String msg = Resources.getString(Resources.MSG_SAVE_ERROR);
            store.setPath(msg);
            Resources.showError(msg,e,store,continuousDisplay);
            return false;
        }
    }

    /**
     * Shows a message page for the captured media, backed by a local store holding the data.
     */
    public static void sendMediaMessage(final DataStore store,BackgroundTask task, MainCanvas viewDisplay, int type) {
        // The markup refers to the stored bytes through these ids; addData registers the bytes
        // under "l" plus STR_ID.
        final String STR_ID = "cap";
        final String ID = "lnc";
        int msgId = Resources.MSG_AUDIO_SIZE;
        String tpl = null;

        // type 0 is photo, 1 is audio and any other value is video; the audio and video tags also
        // carry the store name.
        if (type ==0){//photo
            tpl = "<image t=\"r"+ID+"\" u=\""+STR_ID+"\">";
            msgId = Resources.MSG_IMAGE_SIZE;
        }else if (type == 1){//audio
            tpl = "<aud l=\""+ID+"\" u=\""+STR_ID+"\" c=\""+store.getName()+"\">";
        }else{//video
            tpl = "<vid l=\""+ID+"\" u=\""+STR_ID+"\" c=\""+store.getName()+"\">";
            msgId = Resources.MSG_VIDEO_SIZE;
        }

        // The size uses integer division, so a 5000-byte record reads as 4KB.
        String markup = "<ps t=\""+Resources.getString(Resources.TITLE_CAPTURE)+"\"><pa>"+(STR_ID==null?"Error NULL!":(Resources.getString(msgId)+store.readRecord(task).length/1024+"KB, "+store.getName()+"<br/>"+tpl))+"</pa></ps>";

        Page page = new Page();
        // The same page and flow go to addData and to loadPageWithState, so the markup resolves
        // against the bytes added here.
        Flow style = PageLoader.getState(false, page,null);
        try{
            page.addData(store.readRecord(task),"l"+STR_ID, style);
        } catch (Exception e) {
            // A failure to add the data is only printed; the page is still built and shown.
            e.printStackTrace();
        }
        PageListRenderer.closePage(viewDisplay);
        try {
            PageListRenderer.showPage(displayManager.mainForm, PageLoader.loadPageWithState(markup.getBytes(), "#", "", displayManager.mainForm, task, page, style,null), null);

            displayManager.showDisplayable(displayManager.mainForm);
            // Records the main form as the task's current screen.
            task.displayable = displayManager.mainForm;
        } catch (Exception e) {
            Resources.showError(Resources.getString(Resources.MSG_TASK_ERROR), e, task, null);
            TextUtil.logError(e,"dotask");
        }

    }

    /**
     * The form carries the start and back commands, and sender receives both.
     */
    private static void buildForm(CommandListener sender) {
        MediaCapture.form = new Form(Resources.getString(Resources.TITLE_CAPTURE));

        MediaCapture.form.addCommand(startCommand);

        MediaCapture.form.addCommand(AppState.instance.backCommand);//close

        MediaCapture.form.setCommandListener(sender);
    }

    /**
     * Shows target first, then closes the player and buffer and clears all capture state; cleanup
     * errors are swallowed, so the screen switch stands either way.
     */
    public static void releaseResources(Displayable target) {
        AppState.instance.showDisplayable(target);
        try {
            MediaCapture.pendingSource = null;
            MediaCapture.pendingCallback = null;
            if (MediaCapture.player != null)
                MediaHelper.closePlayer(MediaCapture.player);
            MediaCapture.player = null;
            MediaCapture.form = null;
            TextUtil.closeOutput(captureBuffer);
            MediaCapture.captureBuffer = null;

            Resources.reset();
            Thread.sleep(25);
        } catch (final Exception e) { }
    }
}
