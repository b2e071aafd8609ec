/*
 * Manages one shared JSR-135 player for media forms. startPlayback creates or reuses the static
 * player through createPlayer, then either toggles audio playback in place and updates the cell
 * icon, or shows a shared error/playback form. onPlayerEvent handles end of media and may move the
 * canvas page to the next offset, and restoreScreen closes the player and returns to the
 * remembered screen. The static fields player, errorForm and returnScreen carry state between
 * these calls, so errorForm is only rebuilt with new content after restoreScreen has cleared it.
 * findContentType maps a MIME type onto one the platform reports as supported.
 */
package com.zalvodor.app.media;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.core.source.impl.RenderTask;
import com.zalvodor.m.g.audio.MediaPlayerForm;
import com.zalvodor.app.AppState;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.ImageHandler;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.IconItem;
import com.zalvodor.elements.Cell;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.m.util.Resources;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * All members are static, so every form shares the same commands, player, error form and return
 * screen.
 */
public class MediaHelper {

	// Command-Objekte
	/** back-Command */
	public static Command backCommand;

	/** retry-Command */
	public static Command retryCommand;

	/** info Command */
	public static Command infoCommand;
	/** help Command */
	public static Command helpCommand;
	/** exit Command */
	public static Command exitCommand;

	/**
	 * Shared by every form; closePlayer leaves it assigned but CLOSED, which startPlayback treats
	 * like null.
	 */
	public static Player player = null;
	/**
	 * Built lazily by startPlayback and set to null by restoreScreen, so its items reflect the
	 * player state when it was first built after each restore.
	 */
	public static Form errorForm = null;

	/**
	 * Set from f.displayable when the error/playback form is shown, and cleared by restoreScreen
	 * once it has been shown again.
	 */
	public static Displayable returnScreen = null;

	/**
	 * Gemeinsames das ein Player zu starten (oder die "Fehleranzeige" dauerhaft
	 * zu initialisieren).
	 */
	public static void startPlayback(MediaPlayerForm f, MainCanvas canvas,
			Element item) {

		// Initiiere StringBuffer für detaillierte Angaben
		String err = null;

		// Stays -1 if the audio player is in none of the three handled states below, and the icon
		// is then looked up with -1.
		int labelPicture = -1;

		try {
			// The player is reused unless it is absent or closed; a failed creation leaves err set
			// and player null, not the closed player of the last media.
			if (player == null || player.getState() == Player.CLOSED)
				player = createPlayer(player, f.index, f.source, f.path,
						f.mimeType, f.info, f, f,
						(canvas == null ? null : canvas.page), f);
		} catch (Exception e) {
			ArrayUtils.logError(e);
			player = null;
			// Shown later on the error form: message, MIME type, path, source and exception class.
			err = " \n" + e.getMessage() + ";" + f.mimeType + ";" + f.path
					+ ";" + f.source + ";" + " (" + e.getClass().getName()
					+ ")";
		}

		// Alle Befehle - wird nur einmal instanziert
		if (backCommand == null) {

			// Created on the first call only, guarded by backCommand, so the labels are read from
			// Resources once.
			exitCommand = new Command(Resources.getString(Resources.exitLabel),
					Command.OK, 0);
			backCommand = new Command(Resources.getString(Resources.backLabel),
					Command.EXIT, 0);
			retryCommand = new Command(Resources.getString(Resources.retryLabel),
					Command.OK, 0);
			helpCommand = new Command(Resources.getString(Resources.helpLabel),
					Command.OK, 0);
			infoCommand = new Command(Resources.getString(Resources.infoLabel),
					Command.OK, 0);

		}

		// Versuche den Content abzuspielen / bzw. eine Informationsseite
		// anzuzeigen.
		try {

			// A null mimeType throws here and ends in the catch below.
			boolean audio = f.mimeType.indexOf("audio/") == 0;

			// Audio with autoPlay toggles playback without leaving the screen: a running player
			// stops, a prefetched one starts, and a realized one is prefetched, started and gets f
			// as listener.
			if (audio && player != null && f.autoPlay) {
				// Ergänze Label mit Bild

				if (player.getState() == Player.STARTED) {
					player.stop();
					labelPicture = Resources.stoppedImage;

				} else if (player.getState() == Player.PREFETCHED) {
					labelPicture = Resources.playingImage;
					player.start();

				} else if (player.getState() == Player.REALIZED) {
					player.prefetch();
					player.start();
					labelPicture = Resources.playingImage;

					f.addListener(f);
					f.setDisplay(returnScreen == null ? canvas : returnScreen);
				}

				if (item != null) {
					((Cell) item).header.icon = Resources
							.getImage(labelPicture);
				}

				canvas.repaint();

			} else {
				// Reused until restoreScreen clears it, keeping the commands and items it got when
				// built.
				if (errorForm == null) {
					errorForm = new Form(Resources
							.getString(Resources.errorTitle));
					errorForm.addCommand(backCommand);
					errorForm.addCommand(retryCommand);
					errorForm.addCommand(infoCommand);
					errorForm.setCommandListener(f);
					// Doesn't support it all!
					if (player == null) {
						// Player is null when createPlayer threw, so the collected err text is
						// shown.
						StringItem si = new StringItem(
								Resources.getString(Resources.errorLabel),
								Resources.getString(Resources.errorPrefix)
										+ err);
						si.setLayout(Item.LAYOUT_CENTER);
						errorForm.append(si);
					} else {

						if (audio) {
							StringItem si = new StringItem("",
									Resources.getString(Resources.audioPlayingText));
							si.setLayout(Item.LAYOUT_CENTER);
							errorForm.append(si);
						} else {
							// The VideoControl GUI item renders the video inside the form; without
							// the control only the commands appear.
							VideoControl vc = (VideoControl) player
									.getControl("VideoControl");
							if (vc != null) { // If there is any video output
								// item, then display it
								Item vi = (Item) vc.initDisplayMode(
										VideoControl.USE_GUI_PRIMITIVE, null);
								vi
										.setLayout(Item.LAYOUT_CENTER
												| Item.LAYOUT_NEWLINE_AFTER);
								errorForm.append(vi);
							}
						}
					}
				}
				// Show errorform
				AppState.instance.showDisplayable(errorForm);

				// Kept before f.displayable is replaced, so restoreScreen can fall back to it.
				returnScreen = f.displayable;
				f.displayable = errorForm;

				// Without a player, retry and info are removed and back is the only command left
				// on the form.
				if (player == null) {
					errorForm.removeCommand(retryCommand);
					errorForm.removeCommand(infoCommand);
				} else {

					// A realized player is prefetched first, so the next check sees PREFETCHED and
					// starts it in the same call.
					if (player.getState() == Player.REALIZED)
						player.prefetch();
					if (player.getState() == Player.PREFETCHED)
						player.start();

				}
			}
		} catch (Exception e) {
			ArrayUtils.logError(e);
		}
	}

	/**
	 * Gemeinsamer Callback für alle Player!
	 */
	public static void onPlayerEvent(MediaPlayerForm f, String type) {

		// Every other event type is ignored.
		if (type.compareTo("endOfMedia") == 0) {

			try {
				// A failing stop is ignored so that the repeat and icon handling below still run.
				player.stop();
			} catch (Exception err) {
			}

			// Page and offset are captured before restoreScreen clears f.canvas, so the check
			// after the pause can tell whether the page changed meanwhile.
			if (f.repeat) {

				AppState state = AppState.instance;
				state.showDisplayable(returnScreen);

				Page p = f.canvas.page;

				MainCanvas c = f.canvas;
				state.showDisplayable(c);

				// ID der Seite
				int id = p.offset;
				// repeat?
				boolean result = f.isActive();

				if (result == true) f.refresh();

				// Player zerstören! / Alles zurücksetzen
				restoreScreen(f);

				try {
					Thread.sleep(500);
				} catch (Exception err) {
				}

				// Advances only if the canvas still shows the same page at the same offset; e.g.
				// offset 3 becomes 4, the page is reloaded and the icon update below is skipped.
				if (f.repeat && c != null && p != null
						&& c.page != null && c.equals(c)
						&& c.page.equals(p) && p.offset == id) {
					c.page.offset++;
					PageListRenderer.reloadPage(c);
					c.repaint();
					return;
				}

			}

			// eigenständige Audio-Anzeige: Bild anpassen
			if (f.autoPlay && f.mimeType.indexOf("audio/") == 0) {
				((Cell) f.item).header.icon = Resources
						.getImage(Resources.stoppedImage);
				if (f.canvas != null) // dropped by restoreScreen when the repeat did not move on
					f.canvas.repaint();
			}

		}

	}

	public static void restoreScreen(MediaPlayerForm f) {

		try {

			// The static field keeps the closed player; startPlayback recreates it because its
			// state is CLOSED.
			closePlayer(player);

			if (f != null) {

				// createPlayer sets enabled to false for sources containing "nc", so such media is
				// not marked as cached.
				if (f.info != null && f.enabled) f.info.setCached(true);

				// Return target priority: f's canvas, else the stored returnScreen, else the main
				// form.
				if (f.canvas != null) returnScreen = f.canvas;
				if (returnScreen == null)
					returnScreen = AppState.instance.mainForm;
				f.displayable = returnScreen;
			}

			// Forces the next startPlayback to build a fresh form.
			errorForm = null;

			if (returnScreen != null) AppState.instance.showDisplayable(returnScreen);
			returnScreen = null;

			if (f == null) return;

			if (f.canvas != null && returnScreen != null
					&& returnScreen.equals(f.canvas)) {
				f.canvas.repaint();
			}

			f.canvas = null;

		} catch (Exception err) {
			err.printStackTrace();
		}

	}

	/**
	 * Erzeugt einen Player JSR-135 Für Video oder Audio
	 */
	public static Player createPlayer(Player player, int index, String source,
			String path, String mime, StreamHolder data, BackgroundTask t,
			PlayerListener handler, Page p, MediaPlayerForm f) throws java.io.IOException, javax.microedition.media.MediaException {

		//  Anzeigen der Progressbar
		if (t != null) {
			// Four forwardStep calls below advance this progress display during creation.
			ScreenFlow.showForm(t, Resources
					.getString(Resources.loadingTitle), Resources
					.getString(Resources.loadingMessage), 0);
			t.progress.setScrollMode(true);
		}

		// With returnNull false an unsupported type is passed on unchanged rather than as null.
		mime = findContentType(mime, false);

		// 'l' - lokale Ressource, 's' - store, 'r' - Stream-URL,
		// '_' - Daten aus data
		char c = (source == null ? '_' : source.charAt(0));

		// indexOf must be above 0, so "nc" only counts after the first character, e.g. source
		// "lnc".
		if (source != null && source.indexOf("nc") > 0) {
			// No caching for large files!
			if (f != null)
				f.enabled = false;
		}

		// A non-negative index wins over the source letter; the bytes come from the page and are
		// kept in data.data.
		if (c == 'l' || index >= 0) {

			if (index >= 0) {
				data.data = p.loadData(index, t);
				player = Manager.createPlayer(
						new ByteArrayInputStream(data.data), mime);
			} else {
				// path is resolved as a class resource relative to AppState.
				player = Manager.createPlayer(AppState.instance.getClass()
						.getResourceAsStream(path), mime);
			}

		} else if (c == 's') {

			// Schon in Store
			int record = ArrayUtils.parseIntOr(path, -1);
			// A non-numeric path parses to -1, and player then keeps the value passed in.
			if (record >= 0) {

				data.data = p.store.readRecord(record, null);
				player = Manager.createPlayer(
						new ByteArrayInputStream(data.data), mime);
			}

		} else if (c == 'r'
				&& (path.charAt(0) != '{')) { // Http=Url /rtsp /
			// streaming

			if (t != null) {
				ScreenFlow.setMessage(t, Resources.getString(Resources.loadingMessage));
			}

			// Paths starting with '{' skip this branch; the URL goes straight to Manager, so its
			// protocol decides how it is fetched.
			player = Manager.createPlayer(path);

			// Direkt laden!
		} else if (c == '_' && data != null) {

			// Buffered bytes take precedence over the stream.
			if (data.data != null) {
				player = Manager.createPlayer(new ByteArrayInputStream(
						data.data), mime);
			} else {
				player = Manager.createPlayer(data.stream, mime);
			}
		}

		if (t != null) {
			t.progress.forwardStep(1);
		}

		// Reached when no branch created a player and none was passed in.
		if (player == null) {
			return null;
		}

		if (handler != null) {
			player.addPlayerListener(handler);
		}

		//  Anzeigen der Progressbar
		if (t != null) {
			ScreenFlow.setMessage(t, Resources.getString(Resources.preparingMessage));
		}

		// Progressbar
		if (t != null) {
			t.progress.forwardStep(1);
		}

		// Initiiere Player, bzw. überspringe, wenn Player schon einmal initiiert
		if (player.getState() == Player.UNREALIZED) {
			// Skipped for a player that is already realized.
			player.realize();
		}

		if (t != null) {
			t.progress.forwardStep(1);
		}

		if (player != null) {
			// Prefetching here leaves the player PREFETCHED, the state startPlayback starts
			// directly.
			player.prefetch();
		}

		if (t != null) {
			t.progress.forwardStep(1);
		}

		Resources.reset();

		return player;

	}

	/**
	 * Schließt einen Player.
	 * 
	 * @param player
	 *          - Player
	 */
	public static void closePlayer(Player player) {
		if (player == null) {
			return;
		}

		try {
			// Each step has its own try, so a failing stop or deallocate does not keep close from
			// running.
			if (player.getState() == Player.STARTED) player.stop();
		} catch (Exception e) {
		}
		try {
			if (player.getState() == Player.PREFETCHED) player.deallocate();
		} catch (Exception e) {
		}
		try {
			player.close();
		} catch (Exception e) {
		}

	}

	/** creates a placeholder item for multimedia objects */
	public static Element createPlaceholderItem(String imageUrl,
			Flow con) {

		// The URL is embedded in markup that the item's RenderTask processes.
		String content = "<ps t=\"\"><pa>" + imageUrl + "</pa></ps>";

		IntHolder imageIndex = new IntHolder(MenuBuilder.actionImageId('i', ""));

		Image image = Resources.getImage(imageIndex.value);

		// The flag after the image index is true when the image is wider than the flow.
		return new IconItem(ImageTags.imageBounds(image,con), image,
				-1, imageIndex.value, image.getWidth() > con.width, new RenderTask(
						content), (ImageHandler) PageLoader
						.findHandler(ImageHandler.TYPE_ID));

	}

	public static String findContentType(String mime) {
		// Returns null rather than the input when no supported type matches.
		return findContentType(mime, true);
	}

	public static String findContentType(String mime, boolean returnNull) {

		// if not given
		if (mime == null)
			return null;

		String name = mime;

		// remove "charset" informations
		if (name.indexOf("charset") > 0) {
			// E.g. "audio/mpeg; charset=utf-8" becomes "audio/mpeg".
			name = name.substring(0, name.indexOf(';'));
		}

		// A null protocol asks for the types of all protocols.
		String[] mediaTypes = Manager.getSupportedContentTypes(null);

		// fallback: return original
		if (mediaTypes == null) {
			if(returnNull)
				return null;
			else
				return mime;
		}

		// extract all text information in lowercase
		int typeStart = name.indexOf('/');
		String family = null;
		// Family is set only for audio/ and video/; name keeps the subtype, e.g. "audio/MP3" gives
		// family "audio" and later name "mp3".
		if (typeStart > 0) {
			if (name.indexOf("audio/") == 0) {
				family = "audio";
			} else if (name.indexOf("video/") == 0) {
				family = "video";
			}

			name = name.substring(typeStart + 1);
		}

		name = name.toLowerCase();

		for (int i = 0; i < mediaTypes.length; i++) {
			// Substring match, e.g. "mp3" matches "audio/mp3"; with a family the entry must also
			// begin with it.
			if (mediaTypes[i].toLowerCase().indexOf(name) >= 0) {
				
				if (family == null)
					return mediaTypes[i];
				else if (mediaTypes[i].indexOf(family) == 0)
					return mediaTypes[i];

			}
		}

		// Without a family the first pass already accepted any match, so a second pass would find
		// nothing new.
		if (family == null) {
			if(returnNull)
				return null;
			else
				return mime;

		}

		// Second pass drops the family check, so "video/mp4" with only "audio/mp4" supported
		// yields "audio/mp4".
		for (int i = 0; i < mediaTypes.length; i++) {
			if (mediaTypes[i].toLowerCase().indexOf(name) >= 0) {
				return mediaTypes[i];
			}
		}

		if(returnNull)
			return null;
		else
			return mime;

	}

}
