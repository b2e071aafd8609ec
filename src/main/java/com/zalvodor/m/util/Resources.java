package com.zalvodor.m.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.media.util.TextUtil;

/**
 * UI texts by int key, built-in images by id, alerts and error screens, reads from the jar and a
 * small in-memory image cache. All members are static.
 */
public class Resources {

	/**
	 * While this is null, alerts are silently skipped and jar reads fall back to Resources.class.
	 */
	public static MIDlet midlet;
	public static Runtime runtime = Runtime.getRuntime();

	/** Text key of the title shown when the settings pages are opened again. */
	public static int lastScreen = Resources.settingsTitleId;

	// ************************* text keys (indexes into TEXTS) *************************
	public static final int LOADING = 0;
	/**
	 * Each text key is the index of its entry in TEXTS. LOADING is 0 and TITLE_PLAYER is 158, so
	 * there are 159 entries.
	 */
	public static final int CAPTION_LABEL = 1;
	public static final int ERROR_TEXT = 2;
	public static final int HINT_FORMAT = 3;
	public static final int LABEL_NEXT = 4;
	public static final int LABEL_PREVIOUS = 5;
	public static final int LIST_TITLE = 6;
	public static final int MESSAGE_LOADING = 7;
	public static final int MSG_ALL_CORRECT = 8;
	public static final int MSG_EMPTY_PAGE = 9;
	public static final int MSG_RETRY = 10;
	public static final int POSITION_PREFIX = 11;
	public static final int PS_TYPE_PAGE = 12;
	public static final int PS_TYPE_TEXT = 13;
	public static final int SCORE_FORMAT = 14;
	public static final int SCREEN_ERROR = 15;
	public static final int SCREEN_SETTINGS = 16;
	public static final int SCREEN_USER_DATA = 17;
	public static final int SCREEN_FONT_FACE = 18;
	public static final int SCREEN_FONT_SIZE = 19;
	public static final int SCREEN_VOLUME = 20;
	public static final int SELECT = 21;
	public static final int TEXT_BODY = 22;
	public static final int TEXT_MESSAGE = 23;
	public static final int TEXT_NOT_FOUND = 24;
	public static final int TEXT_TITLE = 25;
	public static final int TITLE_LOADING = 26;
	public static final int audioPlayingText = 27;
	public static final int backLabel = 28;
	public static final int closeLabel = 29;
	public static final int defaultItemsText = 30;
	public static final int helpItemsText = 31;
	public static final int menuItemsText = 32;
	public static final int infoItemsText = 33;
	public static final int loadingTitle = 34;
	public static final int emptyMessageId = 35;
	public static final int errorLabel = 36;
	public static final int errorPrefix = 37;
	public static final int errorTextKey = 38;
	public static final int errorTitle = 39;
	public static final int errorTitleKey = 40;
	public static final int exitLabel = 41;
	public static final int helpLabel = 42;
	public static final int infoLabel = 43;
	public static final int loadFailedKey = 44;
	public static final int loadingCaptionKey = 45;
	public static final int loadingMessage = 46;
	public static final int missingDataKey = 47;
	public static final int missingPageKey = 48;
	public static final int pageFormatKey = 49;
	public static final int pageTitleKey = 50;
	public static final int popupNumberCaptionKey = 51;
	public static final int preparingMessage = 52;
	public static final int retryLabel = 53;
	public static final int rootLabelId = 54;
	public static final int storeFull = 55;
	public static final int titleId = 56;
	public static final int settingsTitleId = 57;
	public static final int DEFAULT_LABEL = 58;
	public static final int DEFAULT_MENU_TITLE = 59;
	public static final int ERROR_RENDER = 60;
	public static final int ERROR_SEND = 61;
	public static final int HINT_MENU = 62;
	public static final int LABEL_STATUS = 63;
	public static final int MENU_START = 64;
	public static final int MIN_LENGTH_MESSAGE = 65;
	public static final int OK_TITLE = 66;
	public static final int PAGE_SET_TITLE = 67;
	public static final int PS_TITLE = 68;
	public static final int IMAGE_LABEL = 69;
	public static final int SAVE_TITLE = 70;
	public static final int SAVING = 71;
	public static final int SENDING = 72;
	public static final int SEND_TITLE = 73;
	public static final int STATUS_TITLE = 74;
	public static final int STEP_1 = 75;
	public static final int STEP_2 = 76;
	public static final int STEP_3 = 77;
	public static final int STEP_4 = 78;
	public static final int STEP_5 = 79;
	public static final int STEP_DONE = 80;
	public static final int STEP_PREFIX = 81;
	public static final int ERROR_KEY = 82;
	public static final int STR_HOME = 83;
	public static final int STR_START = 84;
	public static final int STR_PAGE_0 = 85;
	public static final int STR_SETTINGS = 86;
	public static final int STR_HELP = 87;
	public static final int STR_CONTACT = 88;
	public static final int STR_BACK = 89;
	public static final int STR_POPUP = 90;
	public static final int STR_REPORT = 91;
	public static final int STR_SAVE = 92;
	public static final int STR_TOGGLE = 93;
	public static final int STR_EXIT = 94;
	public static final int listMenuLabel = 95;
	public static final int listBackLabel = 96;
	public static final int listNextLabel = 97;
	public static final int titleKey = 98;
	public static final int ERR_INIT = 99;
	public static final int ERR_STORE_FULL = 100;
	public static final int LABEL_BACK = 101;
	public static final int LABEL_EXIT = 102;
	public static final int LABEL_SELECT = 103;
	public static final int MSG_INDEX = 104;
	public static final int MSG_INIT = 105;
	public static final int MSG_LOADING = 106;
	public static final int MSG_LOADING_MAIN = 107;
	public static final int MSG_OPEN = 108;
	public static final int MSG_AUDIO_CAPTURE_UNSUPPORTED = 109;
	public static final int MSG_AUDIO_UNSUPPORTED = 110;
	public static final int MSG_CAMERA_UNSUPPORTED = 111;
	public static final int MSG_IMAGE_CAPTURE_UNSUPPORTED = 112;
	public static final int MSG_MEDIA_LABEL = 113;
	public static final int MSG_UNKNOWN_CONTENT_TYPE = 114;
	public static final int MSG_VIDEO_UNSUPPORTED = 115;
	public static final int DEFAULT_TAG_LEFT = 116;
	public static final int DEFAULT_TAG_RIGHT = 117;
	public static final int DEFAULT_TEXT_KEY = 118;
	public static final int ERROR_MESSAGE = 119;
	public static final int LOADING_TITLE = 120;
	public static final int MIN_CHARS_ERROR = 121;
	public static final int OPTIONS_KEY = 122;
	public static final int PLAYER_LABEL = 123;
	public static final int TEXT_HEADER = 124;
	public static final int TEXT_LABEL = 125;
	public static final int TEXT_PREFIX = 126;
	public static final int TEXT_SUFFIX = 127;
	public static final int TEXT_SECTION = 128;
	public static final int TEXT_SHOW_ANSWER = 129;
	public static final int TEXT_SKIP = 130;
	public static final int TEXT_KNOWN = 131;
	public static final int TEXT_NOT_KNOWN = 132;
	public static final int UPLOAD_MESSAGE = 133;
	public static final int UPLOAD_TITLE = 134;
	public static final int noteKey = 135;
	public static final int pageKey = 136;
	public static final int rootTitleId = 137;
	public static final int LABEL_CAPTURE_START = 138;
	public static final int LABEL_CAPTURE_STOP = 139;
	public static final int LABEL_CLOSE = 140;
	public static final int LABEL_PLAY = 141;
	public static final int LABEL_RETRY = 142;
	public static final int LABEL_STOP = 143;
	public static final int MSG_AUDIO_CAPTURE_ERROR = 144;
	public static final int MSG_AUDIO_SIZE = 145;
	public static final int MSG_CAPTURE_ERROR = 146;
	public static final int MSG_CAPTURE_READY = 147;
	public static final int MSG_IMAGE_SIZE = 148;
	public static final int MSG_PLAYER_ERROR = 149;
	public static final int MSG_PREPARING = 150;
	public static final int MSG_SAVE_ERROR = 151;
	public static final int MSG_SNAPSHOT_ERROR = 152;
	public static final int MSG_TASK_ERROR = 153;
	public static final int MSG_VIDEO_SIZE = 154;
	public static final int TEXT_AUDIO_PLAYING = 155;
	public static final int TITLE_CAPTURE = 156;
	public static final int TITLE_ERROR = 157;
	public static final int TITLE_PLAYER = 158;

	// ************************* built-in image ids *************************
	public static final int IMG_PLAY = 40;
	/**
	 * Image ids are a separate range from text keys; 40 to 49 here are not text indexes.
	 */
	public static final int IMG_STOP = 41;
	public static final int IMG_PLACEHOLDER = 42;
	public static final int ICON_AUDIO = 43;
	public static final int ICON_VIDEO = 46;
	public static final int ICON_CAPTURE = 47;
	public static final int DEFAULT_IMAGE_ID = 48;
	public static final int LOADING_IMAGE_ID = 49;
	// image ids: the picture shown while playing is the stop button
	public static final int playingImage = IMG_STOP;
	/**
	 * The image shown while stopped is the play button, the reverse of playingImage.
	 */
	public static final int stoppedImage = IMG_PLAY;

	// background colours (hex) of the two flashcard pages
	public static final String BOOK_CHOICE = "fff8dc";
	/**
	 * Both colours are six hex digits with no leading '#'.
	 */
	public static final String BOOK_ALT = "e6f0ff";

	/** Size of the blank built-in images. */
	private static final int IMAGE_SIZE = 16;

	/**
	 * The order must match the key constants exactly. Inserting or removing an entry shifts every
	 * later key onto the wrong text. The SCREEN_SETTINGS to SCREEN_VOLUME entries are page file
	 * names, not display text.
	 */
	private static final String[] TEXTS = {
		/* LOADING */ "Laden...",
		/* CAPTION_LABEL */ "Vorschau",
		/* ERROR_TEXT */ "Auswertung fehlgeschlagen",
		/* HINT_FORMAT */ " (zuvor 0 Punkte)",
		/* LABEL_NEXT */ "Weiter",
		/* LABEL_PREVIOUS */ "Zur\u00fcck",
		/* LIST_TITLE */ "Auswahl",
		/* MESSAGE_LOADING */ "Medium wird geladen...",
		/* MSG_ALL_CORRECT */ "Alles richtig!",
		/* MSG_EMPTY_PAGE */ "Diese Seite ist leer.",
		/* MSG_RETRY */ "Nicht alles richtig, bitte noch einmal versuchen.",
		/* POSITION_PREFIX */ "Richtige Positionen:",
		/* PS_TYPE_PAGE */ "Ergebnis",
		/* PS_TYPE_TEXT */ "L\u00f6sung",
		/* SCORE_FORMAT */ "Punkte: | von |",
		/* SCREEN_ERROR */ "Einstellung nicht gespeichert",
		/* SCREEN_SETTINGS */ "einstellungen.xml",
		/* SCREEN_USER_DATA */ "einstellungen.xml",
		/* SCREEN_FONT_FACE */ "einstellungen.xml",
		/* SCREEN_FONT_SIZE */ "einstellungen.xml",
		/* SCREEN_VOLUME */ "einstellungen.xml",
		/* SELECT */ "W\u00e4hlen",
		/* TEXT_BODY */ "Antworten werden ausgewertet...",
		/* TEXT_MESSAGE */ "Bitte warten",
		/* TEXT_NOT_FOUND */ "<ps t=\"Lernkarten\"><pa>Keine passende Karte gefunden.</pa></ps>",
		/* TEXT_TITLE */ "Auswertung",
		/* TITLE_LOADING */ "Laden",
		/* audioPlayingText */ "Audio wird abgespielt",
		/* backLabel */ "Zur\u00fcck",
		/* closeLabel */ "Schlie\u00dfen",
		/* defaultItemsText */ "Weiter mit OK.",
		/* helpItemsText */ "Hilfe: Mit den Pfeiltasten bl\u00e4ttern, mit OK ausw\u00e4hlen.",
		/* menuItemsText */ "Men\u00fc: Eintrag w\u00e4hlen und mit OK \u00f6ffnen.",
		/* infoItemsText */ "Info: zalvodor mobil",
		/* loadingTitle */ "Laden",
		/* emptyMessageId */ "(leer)",
		/* errorLabel */ "Fehler",
		/* errorPrefix */ "Fehler: ",
		/* errorTextKey */ "Aktion nicht m\u00f6glich",
		/* errorTitle */ "Fehler",
		/* errorTitleKey */ "Hinweis",
		/* exitLabel */ "Beenden",
		/* helpLabel */ "Hilfe",
		/* infoLabel */ "Info",
		/* loadFailedKey */ "Laden fehlgeschlagen",
		/* loadingCaptionKey */ "Paket wird gelesen...",
		/* loadingMessage */ "Wird geladen...",
		/* missingDataKey */ "Keine Daten",
		/* missingPageKey */ "Seite nicht gefunden",
		/* pageFormatKey */ "Die Seite $ konnte nicht angezeigt werden.",
		/* pageTitleKey */ "Fehler",
		/* popupNumberCaptionKey */ "Seitennummer",
		/* preparingMessage */ "Wird vorbereitet...",
		/* retryLabel */ "Wiederholen",
		/* rootLabelId */ "Ablage",
		/* storeFull */ "Speicher voll",
		/* titleId */ "Gespeicherte Seiten",
		/* settingsTitleId */ "Einstellungen",
		/* DEFAULT_LABEL */ "Standard",
		/* DEFAULT_MENU_TITLE */ "Men\u00fc",
		/* ERROR_RENDER */ "Fehler bei der Anzeige",
		/* ERROR_SEND */ "Fehler beim \u00dcbermitteln!",
		/* HINT_MENU */ "Men\u00fctaste: zur\u00fcck",
		/* LABEL_STATUS */ "Speicher",
		/* MENU_START */ "Tasten einrichten: weiter mit einer beliebigen Taste.",
		/* MIN_LENGTH_MESSAGE */ "Mindestl\u00e4nge: ",
		/* OK_TITLE */ "OK",
		/* PAGE_SET_TITLE */ "Seiten",
		/* PS_TITLE */ "Bericht",
		/* IMAGE_LABEL */ "Bild",
		/* SAVE_TITLE */ "Name der Seite",
		/* SAVING */ "Seite wird gespeichert...",
		/* SENDING */ "Bitte warten",
		/* SEND_TITLE */ "Seiten werden gelesen...",
		/* STATUS_TITLE */ "Gespeichert",
		/* STEP_1 */ "OK / Auswahl",
		/* STEP_2 */ "Hoch",
		/* STEP_3 */ "Runter",
		/* STEP_4 */ "Links",
		/* STEP_5 */ "Rechts",
		/* STEP_DONE */ "Tasten eingerichtet.",
		/* STEP_PREFIX */ "Bitte die Taste dr\u00fccken f\u00fcr",
		/* ERROR_KEY */ "Fehler beim Start",
		/* STR_HOME */ "Start",
		/* STR_START */ "Startseite",
		/* STR_PAGE_0 */ "Ablage",
		/* STR_SETTINGS */ "Einstellungen",
		/* STR_HELP */ "Hilfe",
		/* STR_CONTACT */ "Kontakt",
		/* STR_BACK */ "Zur\u00fcck",
		/* STR_POPUP */ "Gehe zu",
		/* STR_REPORT */ "Bericht",
		/* STR_SAVE */ "Speichern",
		/* STR_TOGGLE */ "L\u00f6schen",
		/* STR_EXIT */ "Beenden",
		/* listMenuLabel */ "Men\u00fc",
		/* listBackLabel */ "Zur\u00fcck",
		/* listNextLabel */ "Weiter",
		/* titleKey */ "Eingabe",
		/* ERR_INIT */ "Fehler beim Start",
		/* ERR_STORE_FULL */ "Speicher voll",
		/* LABEL_BACK */ "Zur\u00fcck",
		/* LABEL_EXIT */ "Beenden",
		/* LABEL_SELECT */ "OK",
		/* MSG_INDEX */ "Startseite",
		/* MSG_INIT */ "Initialisierung...",
		/* MSG_LOADING */ "Laden...",
		/* MSG_LOADING_MAIN */ "Oberfl\u00e4che wird geladen...",
		/* MSG_OPEN */ "Startseite wird ge\u00f6ffnet...",
		/* MSG_AUDIO_CAPTURE_UNSUPPORTED */ "Audioaufnahme wird nicht unterst\u00fctzt",
		/* MSG_AUDIO_UNSUPPORTED */ "Audio wird nicht unterst\u00fctzt",
		/* MSG_CAMERA_UNSUPPORTED */ "Kamera wird nicht unterst\u00fctzt",
		/* MSG_IMAGE_CAPTURE_UNSUPPORTED */ "Fotoaufnahme wird nicht unterst\u00fctzt",
		/* MSG_MEDIA_LABEL */ "Abspielen",
		/* MSG_UNKNOWN_CONTENT_TYPE */ "Unbekannter Inhaltstyp: ",
		/* MSG_VIDEO_UNSUPPORTED */ "Video wird nicht unterst\u00fctzt",
		/* DEFAULT_TAG_LEFT */ "Frage",
		/* DEFAULT_TAG_RIGHT */ "Antwort",
		/* DEFAULT_TEXT_KEY */ "Wie gut wussten Sie es?",
		/* ERROR_MESSAGE */ "<ps t=\"Lernkarten\"><pa>Keine passende Karte gefunden.</pa></ps>",
		/* LOADING_TITLE */ "Laden",
		/* MIN_CHARS_ERROR */ "Mindestl\u00e4nge: ",
		/* OPTIONS_KEY */ "sehr gut,gut,mittel,schlecht",
		/* PLAYER_LABEL */ "Abspielen",
		/* TEXT_HEADER */ "Karteikasten",
		/* TEXT_LABEL */ "Fach",
		/* TEXT_PREFIX */ "Karten",
		/* TEXT_SUFFIX */ "gelernt",
		/* TEXT_SECTION */ "Wussten Sie es?",
		/* TEXT_SHOW_ANSWER */ "Antwort zeigen",
		/* TEXT_SKIP */ "\u00dcberspringen",
		/* TEXT_KNOWN */ "Gewusst",
		/* TEXT_NOT_KNOWN */ "Nicht gewusst",
		/* UPLOAD_MESSAGE */ "Antworten werden ausgewertet...",
		/* UPLOAD_TITLE */ "Auswertung",
		/* noteKey */ "Notiz",
		/* pageKey */ "Seite",
		/* rootTitleId */ "Ablage",
		/* LABEL_CAPTURE_START */ "Aufnehmen",
		/* LABEL_CAPTURE_STOP */ "Aufnahme beenden",
		/* LABEL_CLOSE */ "Schlie\u00dfen",
		/* LABEL_PLAY */ "Abspielen",
		/* LABEL_RETRY */ "Wiederholen",
		/* LABEL_STOP */ "Stopp",
		/* MSG_AUDIO_CAPTURE_ERROR */ "Audioaufnahme fehlgeschlagen",
		/* MSG_AUDIO_SIZE */ "Audio: ",
		/* MSG_CAPTURE_ERROR */ "Aufnahme nicht m\u00f6glich",
		/* MSG_CAPTURE_READY */ "Bereit zur Aufnahme",
		/* MSG_IMAGE_SIZE */ "Bild: ",
		/* MSG_PLAYER_ERROR */ "Wiedergabe nicht m\u00f6glich: ",
		/* MSG_PREPARING */ "Wird vorbereitet...",
		/* MSG_SAVE_ERROR */ "Speichern fehlgeschlagen",
		/* MSG_SNAPSHOT_ERROR */ "Foto fehlgeschlagen",
		/* MSG_TASK_ERROR */ "Aufgabe fehlgeschlagen",
		/* MSG_VIDEO_SIZE */ "Video: ",
		/* TEXT_AUDIO_PLAYING */ "Audio wird abgespielt",
		/* TITLE_CAPTURE */ "Aufnahme",
		/* TITLE_ERROR */ "Fehler",
		/* TITLE_PLAYER */ "Wiedergabe",
	};

	/**
	 * Built-in images are cached here by Integer id. reset does not clear this table, so each
	 * image is created only once.
	 */
	private static Hashtable images = new Hashtable();
	/**
	 * Downloaded bytes are kept here by string key. Only reset empties it.
	 */
	private static Hashtable cache = new Hashtable();

	// ************************* texts *************************

	/** The text for a key; never null. */
	public static String getString(int id) {
		// Out-of-range keys such as -1 or 159 give "" instead of throwing.
		if (id < 0 || id >= TEXTS.length) return "";
		return TEXTS[id];
	}

	/** The text escaped for an XML attribute. */
	public static String getEscaped(int id) {
		// This escapes the stored text, not a caller-supplied string.
		return TextUtil.escapeHtml(getString(id));
	}

	/**
	 * Each character in find is replaced in the text for id; pageFormatKey, for one, holds a '$'
	 * and SCORE_FORMAT holds '|'.
	 */
	public static String formatText(int id, char[] find, String[] replace) {
		return TextUtil.replaceChars(getString(id), find, replace);
	}

	/**
	 * This is the single-character form of the method above.
	 */
	public static String formatText(int id, char find, String replace) {
		return TextUtil.replaceChar(getString(id), find, replace);
	}

	// ************************* images *************************

	/** The built-in image for an id: a blank, transparent placeholder, cached; never null. */
	public static Image getImage(int id) {
		// Hashtable needs object keys, so the id is boxed by hand.
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null) {
			// A new int array is all zeros. With alpha processing on, all 16 x 16 = 256 pixels are
			// fully transparent.
			img = Image.createRGBImage(new int[IMAGE_SIZE * IMAGE_SIZE], IMAGE_SIZE, IMAGE_SIZE, true);
			images.put(key, img);
		}
		return img;
	}

	// ************************* alerts *************************

	/** Logs the error, then shows an error alert followed by next (null: the current screen). */
	public static void showError(String msg, Throwable e, Object source, Displayable next) {
		// e must not be null; its message is read on the next line.
		TextUtil.logError(e, msg);
		// If e has a message, the text becomes msg + ": " + message; otherwise msg alone is used.
		String text = e.getMessage() == null ? msg : msg + ": " + e.getMessage();
		show(new Alert(getString(TITLE_ERROR), text, null, AlertType.ERROR), next);
	}

	/** Shows an info alert with title and text, followed by next (null: the current screen). */
	public static void showAlert(String title, String text, Displayable next) {
		show(new Alert(title, text, null, AlertType.INFO), next);
	}

	private static void show(Alert alert, Displayable next) {
		// Without a MIDlet there is no Display, so nothing is shown and no error is raised.
		if (midlet == null) return;
		// The alert stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display display = Display.getDisplay(midlet);
		// getCurrent can also return null; then only the alert is set.
		if (next == null) next = display.getCurrent();
		// both through the display's queue: MicroEmulator's setCurrent(alert, next) replaces the screen
		// at once without hiding it, and a text box left so takes all later keys (fire too)
		if (next != null && !(next instanceof Alert)) display.setCurrent(next);
		// Setting the alert alone makes MIDP return to the previously current screen on dismissal.
		// That screen is next, set just above, unless next was itself an alert.
		display.setCurrent(alert);
	}

	/** Opens the page named by the text, e.g. "einstellungen.xml", on the given canvas. */
	public static void navigate(String page, String title, MainCanvas canvas) {
		// title is not passed on. The page is shown through the task's own detach.
		new XmlPageTask('y', page, false, null).detach(canvas);
	}

	// ************************* reads from the jar *************************

	/** The bytes of a resource of the application's jar, or null if there is none. */
	public static byte[] readResource(String path) {
		// A null path gives null rather than an exception.
		if (path == null) return null;
		// Class.getResourceAsStream resolves a name without a leading slash against the class's
		// package. The slash makes it relative to the jar root.
		if (!path.startsWith("/")) path = "/" + path;
		// The MIDlet's class is used when one is set, so the lookup runs through the application's
		// own class loader.
		InputStream in = (midlet != null ? midlet.getClass() : Resources.class).getResourceAsStream(path);
		if (in == null) return null;
		return TextUtil.readStream(in, null);
	}

	/** A reader on a page of the jar; "index" also finds "/index.xml". Null if there is none. */
	public static InputStreamReader openReader(String name) {
		byte[] b = readResource(name);
		// The ".xml" retry happens only for names without a dot. "index" tries "/index", then
		// "/index.xml"; "a.txt" is tried once.
		if (b == null && name.indexOf('.') < 0) b = readResource(name + ".xml");
		if (b == null) return null;
		return TextUtil.openReader(b, null, null);
	}

	// ************************* image cache *************************

	/** Cached bytes for a key (type + url), or null. */
	public static byte[] readCache(String key, Object unused) {
		// The second argument is ignored.
		return (byte[]) cache.get(key);
	}

	/**
	 * type is ignored. A null key or null data is dropped, because Hashtable.put would throw on
	 * either.
	 */
	public static void writeCache(String key, byte[] data, String type) {
		if (key != null && data != null) cache.put(key, data);
	}

	/** Drops the image cache and runs the garbage collector. */
	public static void reset() {
		// Only downloaded bytes are dropped; built-in images stay cached.
		cache.clear();
		// The collector runs right after the clear, so the dropped byte arrays can be reclaimed at
		// once.
		System.gc();
	}
}
