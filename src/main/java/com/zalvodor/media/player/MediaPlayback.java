/*
 * Plays media through MMAPI with one shared static player and one player form. showMedia calls
 * createPlayer when no usable player exists, then either toggles audio in place on the canvas or
 * shows the form and starts playback. restoreDisplay closes the player and returns to the screen
 * that was active before. onPlayerEvent reacts to end of media by stopping, and in repeat mode it
 * restores the view and advances the page offset to the next item. findSupportedContentType maps a
 * MIME type to one the device reports, and createPlayer applies it before opening the source.
 */
package com.zalvodor.media.player;

import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.ImageHandler;
import com.zalvodor.elements.IconItem;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Cell;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.core.source.impl.RenderTask;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.m.g.audio.MediaPlayerForm;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays media through MMAPI players.
 */
public class MediaPlayback {

    /**
     * The five commands are created together on the first showMedia, which uses backCommand being
     * null as the sign they are not built yet.
     */
    public static Command backCommand;
    public static Command playCommand;
    public static Command closeCommand;
    public static Command stopCommand;
    public static Command retryCommand;

    //Player
    public static Player player = null;
    /**
     * Built once by showMedia and reused until restoreDisplay nulls it, so its text reflects the
     * call that built it.
     */
    public static Form form = null;

    /**
     * Screen to return to after playback; showMedia saves it from state.displayable and
     * restoreDisplay clears it.
     */
    public static Displayable previousDisplayable = null;//Displayable previous

    /**
     * Releases the player and shows the displayable that was active before playback.
     */
    public static void restoreDisplay(MediaPlayerForm state) {
        // The return screen is chosen in this order: the state's canvas, then a saved
        // previousDisplayable, then the main form, and state.displayable is set to match.
        try {
            //free player
            MediaPlayback.closePlayer(player);

            if (state != null){
                // Data is marked cached only while the state keeps it; createPlayer sets enabled
                // to false for kinds containing "nc".
                if (state.info !=null && state.enabled)
                    state.info.setCached(true);

                if (state.canvas != null) {
                    previousDisplayable = state.canvas;
                }

                if (previousDisplayable == null)
                    previousDisplayable = AppState.instance.mainForm;
                state.displayable = previousDisplayable;
            }


            //restore
            MediaPlayback.form = null;
            if (MediaPlayback.previousDisplayable != null) {
                AppState.instance.showDisplayable(MediaPlayback.previousDisplayable);
            }
            // Cleared after showing, so the next showMedia saves a fresh return screen.
            MediaPlayback.previousDisplayable = null;

            // Without a state, only the player and form are released.
            if (state == null){
                return;
            }

            if (state.canvas != null) {
                if (MediaPlayback.previousDisplayable != null && MediaPlayback.previousDisplayable.equals(state.canvas)) {
                    state.canvas.repaint();//repaint same screen
                }
                // The canvas reference is dropped here, which is why onPlayerEvent checks it for
                // null before repainting.
                state.canvas = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or toggles playback for the item described by state; display and gui are only needed
     * in the audio toggle case.
     */
    public static void showMedia(MediaPlayerForm state,MainCanvas display,Element gui) {
        String errorMsg = null;
        // create a player if there is none or the current one was closed
        if (MediaPlayback.player == null || MediaPlayback.player.getState() == Player.CLOSED)
        {
            // Runs when the player is null or CLOSED; on failure the player stays null, and
            // errorMsg carries the details that the form will show.
            try{
                MediaPlayback.player = MediaPlayback.createPlayer(MediaPlayback.player, state.index, state.source, state.path, state.mimeType, state.info,state,state, display==null?null:display.page,state);
            }catch (Exception e) {
                TextUtil.logError(e, null);
                MediaPlayback.player = null;
                // Joins the message, mime type, path and source with semicolons and appends the
                // exception class in parentheses.
                errorMsg = " \n"+e.getMessage()+";"+state.mimeType+";"+state.path+";"+state.source+";"+" ("+e.getClass().getName()+")";
            }
        }

        if (MediaPlayback.backCommand == null) {
            MediaPlayback.retryCommand = new Command(Resources.getString(Resources.LABEL_RETRY), Command.OK, 0);
            MediaPlayback.backCommand = new Command(Resources.getString(Resources.LABEL_BACK), Command.EXIT, 0);
            MediaPlayback.playCommand = new Command(Resources.getString(Resources.LABEL_PLAY), Command.OK, 0);
            MediaPlayback.stopCommand = new Command(Resources.getString(Resources.LABEL_STOP), Command.OK, 0);
            MediaPlayback.closeCommand = new Command(Resources.getString(Resources.LABEL_CLOSE), Command.OK, 0);
        }

        try {
            boolean playSimple = false;

            // Only types starting with "audio/" count as audio; a null mimeType throws and ends in
            // the outer catch.
            boolean isAudio = (state.mimeType.indexOf("audio/") == 0);

            // audio mode: toggle playback in place and update the label image
            if (isAudio && MediaPlayback.player != null && state.autoPlay){
                // STARTED is stopped and shows the play icon; PREFETCHED is started; REALIZED is
                // prefetched and started, and state is registered as listener so END_OF_MEDIA
                // reaches onPlayerEvent. Any other state leaves imageId at -1.
                playSimple = true;

                int imageId = -1;
                if (MediaPlayback.player.getState() == Player.STARTED) {
                    MediaPlayback.player.stop();
                    imageId = Resources.IMG_PLAY;
                } else if (MediaPlayback.player.getState() == Player.PREFETCHED) {
                    imageId = Resources.IMG_STOP;
                    MediaPlayback.player.start();
                } else if (MediaPlayback.player.getState() == Player.REALIZED) {
                    MediaPlayback.player.prefetch();
                    MediaPlayback.player.start();
                    imageId = Resources.IMG_STOP;
                    state.addListener(state);
                    state.setDisplay(MediaPlayback.previousDisplayable==null?display:MediaPlayback.previousDisplayable);
                }
                // When given, gui must be a Cell; its header icon shows the next available action.
                if (gui != null){
                    ((Cell)gui).header.icon = Resources.getImage(imageId);
                }
                // display is repainted without a null check, so the audio toggle needs a canvas.
                display.repaint();
            }

            if (playSimple)
                return;

            // otherwise show the player form

            if (MediaPlayback.form == null) {
                // The form text is chosen once: the error with errorMsg when there is no player, a
                // playing message for audio, and a not-supported line otherwise.
                MediaPlayback.form = new Form(Resources.getString(Resources.TITLE_PLAYER));
                MediaPlayback.form.addCommand(MediaPlayback.backCommand);

                MediaPlayback.form.addCommand(MediaPlayback.playCommand);
                MediaPlayback.form.addCommand(MediaPlayback.closeCommand);
                MediaPlayback.form.setCommandListener(state);

                if (MediaPlayback.player == null) {
                    StringItem txt = new StringItem(Resources.getString(Resources.TITLE_ERROR), Resources.getString(Resources.MSG_PLAYER_ERROR)+errorMsg);
                    txt.setLayout(Item.LAYOUT_CENTER);
                    MediaPlayback.form.append(txt);
                } else if (isAudio) {
                    StringItem txt = new StringItem("", Resources.getString(Resources.TEXT_AUDIO_PLAYING));
                    txt.setLayout(Item.LAYOUT_CENTER);
                    MediaPlayback.form.append(txt);
                } else {
                    StringItem txt = new StringItem("", "Video playback not supported!");
                    txt.setLayout(Item.LAYOUT_CENTER);
                    MediaPlayback.form.append(txt);
                }
            }

            AppState.instance.showDisplayable(MediaPlayback.form);
            // The old state.displayable is saved as the return screen before the form replaces it.
            MediaPlayback.previousDisplayable = state.displayable;
            state.displayable = MediaPlayback.form;
            if (MediaPlayback.player == null) {
                // Without a player, only back remains on the error form.
                MediaPlayback.form.removeCommand(MediaPlayback.playCommand);
                MediaPlayback.form.removeCommand(MediaPlayback.closeCommand);
            } else {
                // A REALIZED player is moved to PREFETCHED first so the next check starts it; a
                // STARTED player is left running.
                if (MediaPlayback.player.getState() == Player.REALIZED) {
                    MediaPlayback.player.prefetch();
                }
                if (MediaPlayback.player.getState() == Player.PREFETCHED) {
                    MediaPlayback.player.start();
                }
            }

        } catch (Exception e) {
            TextUtil.logError(e, null);
        }
    }

    /**
     * Only END_OF_MEDIA is handled; other events are ignored.
     */
    public static void onPlayerEvent(MediaPlayerForm state, String event) {
        if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
            try {
                // Stop failures are ignored so the repeat and icon handling still run.
                MediaPlayback.player.stop();
            } catch (Exception e) {

            }

            // In repeat mode, the saved screen and then the canvas are shown, the state is
            // refreshed if active, and the display is restored before a 500 ms pause.
            if (state.repeat) {
                AppState.instance.showDisplayable(MediaPlayback.previousDisplayable);
                Page page = state.canvas.page;
                MainCanvas viewDisplay = state.canvas;
                AppState.instance.showDisplayable(viewDisplay);

                // The offset is saved before the pause; the next item is loaded only if the same
                // page still sits at this offset, so a page that changed meanwhile is not
                // advanced.
                int lastPointer = page.offset;
                if (state.isActive())
                    state.refresh();
                MediaPlayback.restoreDisplay(state);
                try {Thread.sleep(500);} catch (Exception e) {}

                if (state.repeat && viewDisplay != null && page != null && viewDisplay.page != null && viewDisplay.equals(viewDisplay) && viewDisplay.page.equals(page) && page.offset == lastPointer  ) {
                    // move on to the next item and reload the view
                    viewDisplay.page.offset ++;
                    // Reloads the canvas at the new offset, then repaints it.
                    PageListRenderer.reloadPage(viewDisplay);
                    viewDisplay.repaint();
                    return;
                }
            }


            // For autoplay audio, the item icon goes back to play once playback ends; state.item
            // must be a Cell.
            if (state.autoPlay && state.mimeType.indexOf("audio/") == 0 ){
                ((Cell)state.item).header.icon = Resources.getImage(Resources.IMG_PLAY);
                if (state.canvas != null) // dropped by restoreDisplay when the repeat did not move on
                    state.canvas.repaint();
            }
        }

    }


    /**
     * Creates, realizes and prefetches a player for the given media source.
     *
     * @param type mimetype
     * @return the player, or null if none could be created
     */
    public static Player createPlayer(Player player, int index, String kind, String path, String type, StreamHolder audiodata, BackgroundTask task, PlayerListener listener,Page page,MediaPlayerForm state) throws IOException, MediaException {
        // With a task, a loading form is shown and advanced by four steps: after the source is
        // opened, after the listener is set, after realize and after prefetch.
        if (task !=null){
            ScreenFlow.showForm(task, Resources.getString(Resources.TITLE_LOADING), Resources.getString(Resources.MSG_LOADING), 0);
            task.progress.setActive(true);
        }

        //try to fix mime types first
        type = MediaPlayback.findSupportedContentType(type, false);

        // The first char of kind selects the source; a null kind becomes '_', which plays from
        // audiodata.
        char pathType = kind==null? '_' : kind.charAt(0);
        //dont keep data?
        if (kind != null && kind.indexOf("nc") > 0 && state != null){
            // Only an "nc" found after the first char of kind turns off keeping the data.
            state.enabled = false;
        }

        // Example: kind "s" with path "12" and a negative index reads record 12 from page.store
        // into audiodata.data and plays it from memory.
        if (pathType != 'l' && index < 0) {
            if (pathType == 's') {//res id
                // A non-numeric path gives -1, so no player is made and createPlayer returns null.
                int recordId = TextUtil.parseIntOr(path, -1);
                if (recordId >= 0) {
                    audiodata.data = page.store.readRecord(recordId,null);
                    player = Manager.createPlayer(new ByteArrayInputStream(audiodata.data), type);
                }
            } else if (pathType == 'r' && path.charAt(0) != '{') {
                if (task !=null)
                    ScreenFlow.setMessage(task, Resources.getString(Resources.MSG_LOADING));
                // 'r' with a path not starting with '{' is handed to Manager as a locator.
                player = Manager.createPlayer(path);
            } else if (pathType == '_' && audiodata != null) {
                // Bytes already in memory are preferred over the holder's stream.
                if (audiodata.data != null) {
                    //has mem data!
                    player = Manager.createPlayer(new ByteArrayInputStream(audiodata.data), type);
                } else {
                    player = Manager.createPlayer(audiodata.stream, type);
                }
            }
        } else if (index < 0) {
            // Kind 'l' with a negative index opens path as a resource of the application's class
            // path.
            player = Manager.createPlayer(AppState.instance.getClass().getResourceAsStream(path), type);
        } else {
            // A non-negative index loads the bytes from the page and keeps them in audiodata.
            audiodata.data = page.loadData(index,task);
            player = Manager.createPlayer(new ByteArrayInputStream(audiodata.data), type);
        }

        if (task !=null)
            task.progress.step(1);

        if (player == null) {
            // When no branch produced a player, null is returned before any listener or realize
            // step.
            return null;
        }
        if (listener != null ) {
            player.addPlayerListener(listener);
        }
        if ( task!=null) {
            ScreenFlow.setMessage(task, Resources.getString(Resources.MSG_PREPARING));
        }

        if (task !=null)
            task.progress.step(1);

        // Realize runs only from UNREALIZED; a player already realized goes straight to prefetch.
        if (player.getState() == Player.UNREALIZED) {
            player.realize();
        }
        if (task !=null)
            task.progress.step(1);
        player.prefetch();
        if (task !=null)
            task.progress.step(1);

        Resources.reset();
        return player;
    }

    /**
     * Steps down through stop, deallocate and close, each in its own catch so one failure does not
     * skip the rest; a started player is PREFETCHED after stop, so it is deallocated too.
     */
    public static void closePlayer(Player player) {
        if (player == null)
            return;
        try {
            try {if (player.getState() == Player.STARTED) {player.stop();} } catch (Exception e) {}
            try {if (player.getState() == Player.PREFETCHED) {player.deallocate();} } catch (Exception e) {}
            try {player.close();} catch (Exception e) {}
        } catch (Exception e) {}
        player = null;
    }

    /**
     * Wraps text in page markup that a RenderTask renders later, and pairs it with an icon; the
     * wide flag is set when the image is wider than the flow.
     */
    public static Element buildMediaItem(String text, Flow flow) {
        text = "<ps t=\"\"><pa>" + text + "</pa></ps>";

        IntHolder request = new IntHolder(MenuBuilder.actionImageId('i',""));
        Image img = Resources.getImage(request.value);

        //create
        return new IconItem(ImageTags.imageBounds(img, flow), img, -1,
                request.value, img.getWidth() > flow.width, new RenderTask(text),(ImageHandler) PageLoader.findHandler(ImageHandler.TYPE_ID));

    }

    /**
     * Removes the charset and maps the content type to one the device supports;
     * if none matches, returns null when strict, else the given type.
     */
    public static String findSupportedContentType(String theContentType, boolean strict) {
        if (theContentType == null) {
            return null;
        }
        String contentType = theContentType;
        // Cuts at the first ';' when "charset" appears after position 0, so "audio/mpeg;
        // charset=x" becomes "audio/mpeg".
        if (contentType.indexOf("charset") > 0) {
            contentType = contentType.substring(0, contentType.indexOf(';'));
        }
        // null asks Manager for content types across all protocols; a null list keeps the given
        // type unless strict.
        String[] supportedTypes = Manager.getSupportedContentTypes(null);
        if (supportedTypes == null) {
            return strict?null:theContentType;
        }
        // A main type is recorded only for audio and video; everything after '/' is kept as the
        // subtype to match.
        int maintypeIndex = contentType.indexOf('/');
        String maintype = null;
        if (maintypeIndex > 0) {
            if (contentType.indexOf("audio/") == 0) {
                maintype = "audio";
            } else if (contentType.indexOf("video/") == 0) {
                maintype = "video";
            }
            contentType = contentType.substring(maintypeIndex+1);
        }
        contentType = contentType.toLowerCase();
        //get subtype
        for (int n = 0; n < supportedTypes.length; n++) {
            // First pass: the device type must contain the subtype and, when a main type is known,
            // start with it; for "audio/wav" with "audio/x-wav" listed, "audio/x-wav" is returned.
            if (supportedTypes[n].toLowerCase().indexOf(contentType) >= 0 ) {
                if (maintype == null) {
                    return supportedTypes[n];
                } else if (supportedTypes[n].indexOf(maintype) == 0) {
                    return supportedTypes[n];
                }
            }
        }

        // Without a main type, the first pass has already accepted any subtype match.
        if (maintype == null) {
            return strict?null:theContentType;
        }

        //get subtype
        for (int n = 0; n < supportedTypes.length; n++) {
            // Second pass accepts the subtype under any main type, e.g. "video/3gpp" for
            // "audio/3gpp" when no audio form is listed.
            if (supportedTypes[n].toLowerCase().indexOf(contentType) >= 0) {
                return supportedTypes[n];
            }
        }

        // No match gives null in strict mode, otherwise the original text with any charset still
        // in it.
        return strict?null:theContentType;
    }

    /**
     * The one-argument form is strict, so it returns null when the device lists no matching type.
     */
    public static String findSupportedContentType(String theContentType) {
        return  findSupportedContentType(theContentType, true);
    }


}
