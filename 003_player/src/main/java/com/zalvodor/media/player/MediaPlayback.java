package com.zalvodor.media.player;

import com.zalvodor.media.content.ImageScaler;
import com.zalvodor.media.content.ItemFactory;
import com.zalvodor.media.content.ItemStyle;
import com.zalvodor.media.content.MediaFormat;
import com.zalvodor.media.content.MediaStore;
import com.zalvodor.media.content.style.ImageType;
import com.zalvodor.media.content.item.MediaFormItem;
import com.zalvodor.media.content.item.MediaItem;
import com.zalvodor.media.content.item.MediaScreen;
import com.zalvodor.media.core.MediaContext;
import com.zalvodor.media.core.ProgressLog;
import com.zalvodor.media.core.text.TextContent;
import com.zalvodor.media.view.MediaDisplayable;
import com.zalvodor.media.view.TaskRunner;
import com.zalvodor.media.player.state.MediaState;
import com.zalvodor.media.util.ErrorReporter;
import com.zalvodor.media.util.MediaData;
import com.zalvodor.media.util.MediaRequest;
import com.zalvodor.media.util.Strings;
import com.zalvodor.media.app.DisplayManager;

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

    public static Command backCommand;
    public static Command playCommand;
    public static Command closeCommand;
    public static Command stopCommand;
    public static Command retryCommand;

    //Player
    public static Player player = null;
    public static Form form = null;

    public static Displayable previousDisplayable = null;//Displayable previous

    /**
     * Releases the player and shows the displayable that was active before playback.
     */
    public static void restoreDisplay(MediaState state) {
        try {
            //free player
            MediaPlayback.closePlayer(player);

            if (state != null){
                if (state.data !=null && state.keepData)
                    state.data.setPersistent(true);

                if (state.display != null) {
                    previousDisplayable = state.display;
                }

                if (previousDisplayable == null)
                    previousDisplayable = DisplayManager.instance.current;
                state.displayable = previousDisplayable;
            }


            //restore
            MediaPlayback.form = null;
            if (MediaPlayback.previousDisplayable != null) {
                DisplayManager.instance.show(MediaPlayback.previousDisplayable);
            }
            // This is cleared before the repaint check below, so that comparison is always false
            // and the repaint never runs.
            MediaPlayback.previousDisplayable = null;

            if (state == null){
                return;
            }

            if (state.display != null) {
                if (MediaPlayback.previousDisplayable != null && MediaPlayback.previousDisplayable.equals(state.display)) {
                    state.display.repaint();//repaint same screen
                }
                state.display = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMedia(MediaState state,MediaDisplayable display,MediaItem gui) {
        String errorMsg = null;
        // create a player if there is none or the current one was closed
        if (MediaPlayback.player == null || MediaPlayback.player.getState() == Player.CLOSED)
        {
            try{
                MediaPlayback.player = MediaPlayback.createPlayer(MediaPlayback.player, state.index, state.kind, state.location, state.contentType, state.data,state,state, display==null?null:display.store,state);
            }catch (Exception e) {
                ErrorReporter.report(e);
                errorMsg = " \n"+e.getMessage()+";"+state.contentType+";"+state.location+";"+state.kind+";"+" ("+e.getClass().getName()+")";
            }
        }

        if (MediaPlayback.backCommand == null) {
            MediaPlayback.retryCommand = new Command(Strings.label(Strings.LABEL_RETRY), Command.OK, 0);
            MediaPlayback.backCommand = new Command(Strings.label(Strings.LABEL_BACK), Command.EXIT, 0);
            MediaPlayback.playCommand = new Command(Strings.label(Strings.LABEL_PLAY), Command.OK, 0);
            MediaPlayback.stopCommand = new Command(Strings.label(Strings.LABEL_STOP), Command.OK, 0);
            MediaPlayback.closeCommand = new Command(Strings.label(Strings.LABEL_CLOSE), Command.OK, 0);
        }

        try {
            boolean playSimple = false;

            boolean isAudio = (state.contentType.indexOf("audio/") == 0);

            // audio mode: toggle playback in place and update the label image
            if (isAudio && state.audioMode){
                playSimple = true;

                int msgId = -1;
                // Each call moves the player one step: a started player stops, a prefetched one
                // starts, and a realized one is prefetched and started, with listeners attached
                // once.
                if (MediaPlayback.player.getState() == Player.STARTED) {
                    MediaPlayback.player.stop();
                    msgId = Strings.IMG_PLAY;
                } else if (MediaPlayback.player.getState() == Player.PREFETCHED) {
                    msgId = Strings.IMG_STOP;
                    MediaPlayback.player.start();
                } else if (MediaPlayback.player.getState() == Player.REALIZED) {
                    MediaPlayback.player.prefetch();
                    MediaPlayback.player.start();
                    msgId = Strings.IMG_STOP;
                    state.attach(state);
                    state.attachDisplay(MediaPlayback.previousDisplayable==null?display:MediaPlayback.previousDisplayable);
                }
                if (gui != null){
                    ((MediaScreen)gui).label.image = Strings.image(msgId);
                }
                // display is dereferenced without a null check, so audio mode needs a non-null
                // display.
                display.repaint();
            }

            if (playSimple)
                return;

            // otherwise show the player form

            if (MediaPlayback.form == null) {
                MediaPlayback.form = new Form(Strings.label(Strings.TITLE_PLAYER));
                MediaPlayback.form.addCommand(MediaPlayback.backCommand);

                MediaPlayback.form.addCommand(MediaPlayback.playCommand);
                MediaPlayback.form.addCommand(MediaPlayback.closeCommand);
                MediaPlayback.form.setCommandListener(state);

                if (MediaPlayback.player == null) {
                    StringItem txt = new StringItem(Strings.label(Strings.TITLE_ERROR), Strings.message(Strings.MSG_PLAYER_ERROR)+errorMsg);
                    txt.setLayout(Item.LAYOUT_CENTER);
                    MediaPlayback.form.append(txt);
                } else if (isAudio) {
                    StringItem txt = new StringItem("", Strings.label(Strings.TEXT_AUDIO_PLAYING));
                    txt.setLayout(Item.LAYOUT_CENTER);
                    MediaPlayback.form.append(txt);
                } else {
                    StringItem txt = new StringItem("", "Video playback not supported!");
                    txt.setLayout(Item.LAYOUT_CENTER);
                    MediaPlayback.form.append(txt);
                }
            }

            DisplayManager.instance.show(MediaPlayback.form);
            // Remembers the screen to return to; restoreDisplay shows it and then clears it.
            MediaPlayback.previousDisplayable = state.displayable;
            state.displayable = MediaPlayback.form;
            // Without a player only Back stays on the form, so the error text cannot trigger play
            // or close.
            if (MediaPlayback.player == null) {
                MediaPlayback.form.removeCommand(MediaPlayback.playCommand);
                MediaPlayback.form.removeCommand(MediaPlayback.closeCommand);
            } else {
                if (MediaPlayback.player.getState() == Player.REALIZED) {
                    MediaPlayback.player.prefetch();
                }
                if (MediaPlayback.player.getState() == Player.PREFETCHED) {
                    MediaPlayback.player.start();
                }
            }

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public static void onPlayerEvent(MediaState state, String event) {
        if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
            try {
                MediaPlayback.player.stop();
            } catch (Exception e) {

            }

            if (state.repeat) {
                DisplayManager.instance.show(MediaPlayback.previousDisplayable);
                MediaStore s = ((MediaDisplayable)(state.display)).store;
                MediaDisplayable viewDisplay = (MediaDisplayable)(state.display);
                DisplayManager.instance.show(viewDisplay);

                int lastPointer = s.pointer;
                if (state.isActive())
                    state.release();
                MediaPlayback.restoreDisplay(state);
                // A short pause between closing the old player and loading the next item.
                try {Thread.sleep(500);} catch (Exception e) {}

                // Moves on only if the store pointer is unchanged during the pause, so a user's
                // navigation in that time is not overridden.
                if (state.repeat && viewDisplay != null && s != null && viewDisplay.store != null && viewDisplay.equals(viewDisplay) && viewDisplay.store.equals(s) && s.pointer == lastPointer  ) {
                    // move on to the next item and reload the view
                    viewDisplay.store.pointer ++;
                    TaskRunner.reload(viewDisplay);
                    viewDisplay.repaint();
                    return;
                }
            }


            if (state.audioMode && state.contentType.indexOf("audio/") == 0 ){
                ((MediaScreen)state.screen).label.image = Strings.image(Strings.IMG_PLAY);
                state.display.repaint();
            }
        }

    }


    /**
     * Creates, realizes and prefetches a player for the given media source.
     *
     * @param type mimetype
     * @return the player, or null if none could be created
     */
    public static Player createPlayer(Player player, int index, String kind, String path, String type, MediaData audiodata, MediaContext mobID, PlayerListener l,MediaStore s,MediaState state) throws IOException, MediaException {
        if (mobID !=null){
            ProgressLog.open(mobID, Strings.label(Strings.TITLE_LOADING), Strings.message(Strings.MSG_LOADING), 0);
            mobID.progress.setActive(true);
        }

        //try to fix mime types first
        type = MediaPlayback.findSupportedContentType(type, false);

        // The first character of kind picks the source; '_' stands for no kind, so only the
        // in-memory or stream data of audiodata can be used.
        char pathType = kind==null? '_' : kind.charAt(0);
        //dont keep data?
        if (kind != null && kind.indexOf("nc") > 0 && state != null){
            state.keepData = false;
        }

        if (pathType != 'l' && index < 0) {
            if (pathType == 's') {//res id
                // The path holds a numeric resource id; a value that does not parse gives -1, so
                // no player is created and null is returned.
                int pos = ErrorReporter.parseInt(path, -1);
                if (pos >= 0) {
                    byte[] b = s.resources.read(pos,null);
                    audiodata.bytes = b;
                    player = Manager.createPlayer(new ByteArrayInputStream(audiodata.bytes), type);
                }
            } else if (pathType == 'r' && path.charAt(0) != '{') {
                if (mobID !=null)
                    ProgressLog.update(mobID, Strings.message(Strings.MSG_LOADING));
                player = Manager.createPlayer(path);
            } else if (pathType == '_' && audiodata != null) {
                if (audiodata.bytes != null) {
                    //has mem data!
                    player = Manager.createPlayer(new ByteArrayInputStream(audiodata.bytes), type);
                } else {
                    player = Manager.createPlayer(audiodata.stream, type);
                }
            }
        } else if (index < 0) {
            // A locator kind with a negative index is treated as a path to a resource bundled with
            // the application, loaded through the display manager's class.
            player = Manager.createPlayer(DisplayManager.instance.getClass().getResourceAsStream(path), type);
        } else {
            // A non-negative index always wins over the kind: the bytes are loaded from the store
            // and kept in audiodata so the player's stream stays backed by memory.
            audiodata.bytes = s.load(index,mobID);
            player = Manager.createPlayer(new ByteArrayInputStream(audiodata.bytes), type);
        }

        if (mobID !=null)
            mobID.progress.step(1);

        if (player == null) {
            return null;
        }
        if (l != null ) {
            player.addPlayerListener(l);
        }
        if ( mobID!=null) {
            ProgressLog.update(mobID, Strings.message(Strings.MSG_PREPARING));
        }

        if (mobID !=null)
            mobID.progress.step(1);

        // A player built from a stream or locator starts UNREALIZED; it must be realized before
        // prefetch, or prefetch does the realize implicitly.
        if (player.getState() == Player.UNREALIZED) {
            player.realize();
        }
        if (mobID !=null)
            mobID.progress.step(1);
        // Prefetching here means callers get a player in PREFETCHED state that can start at once;
        // showMedia relies on this in its state checks.
        player.prefetch();
        if (mobID !=null)
            mobID.progress.step(1);

        Strings.collectGarbage();
        return player;
    }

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

    public static MediaItem buildMediaItem(String aus, ItemStyle m) {
        // Wraps the text in the page and paragraph markup that TextContent expects.
        aus = "<ps t=\"\"><pa>" + aus + "</pa></ps>";

        MediaRequest request = new MediaRequest(MediaFormat.create('i',""));
        Image img = Strings.image(request.imageId);

        //create
        MediaItem ret = new MediaFormItem(ImageScaler.scale(img, m), img, -1,
                request.imageId, img.getWidth() > m.maxWidth, new TextContent(aus),(ImageType) ItemFactory.lookup(ImageType.ImageTypeDefault));
        return ret;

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
        // Removes a parameter such as "audio/mpeg; charset=x" down to "audio/mpeg"; this needs a
        // ';' after the charset position, otherwise substring throws.
        if (contentType.indexOf("charset") > 0) {
            contentType = contentType.substring(0, contentType.indexOf(';'));
        }
        String[] tmp = Manager.getSupportedContentTypes(null);
        if (tmp == null) {
            return strict?null:theContentType;
        }
        int maintypeIndex = contentType.indexOf('/');
        String maintype = null;
        if (maintypeIndex > 0) {
            if (contentType.indexOf("audio/") == 0) {
                maintype = "audio";
            } else if (contentType.indexOf("video/") == 0) {
                maintype = "video";
            }
            // From here contentType holds only the subtype, e.g. "mpeg" for "audio/mpeg", and is
            // matched as a substring of each supported type.
            contentType = contentType.substring(maintypeIndex+1);
        }
        contentType = contentType.toLowerCase();
        //get subtype
        for (int n = 0; n < tmp.length; n++) {
            if (tmp[n].toLowerCase().indexOf(contentType) >= 0 ) {
                if (maintype == null) {
                    return tmp[n];
                } else if (tmp[n].indexOf(maintype) == 0) {
                    return tmp[n];
                }
            }
        }

        if (maintype == null) {
            return strict?null:theContentType;
        }

        //get subtype
        for (int n = 0; n < tmp.length; n++) {
            if (tmp[n].toLowerCase().indexOf(contentType) >= 0) {
                return tmp[n];
            }
        }

        return strict?null:theContentType;
    }

    public static String findSupportedContentType(String theContentType) {
        return  findSupportedContentType(theContentType, true);
    }


}
