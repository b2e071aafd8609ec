package com.zalvodor.core.tags;

import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.core.tags.image.ChoiceItem;
import com.zalvodor.gui.render.ElementRenderer;
import com.zalvodor.core.tags.image.TextRenderer;
import com.zalvodor.core.tags.image.ToggleRenderer;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Spacer;
import com.zalvodor.m.layout.CheckboxFactory;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.FontTags;
import com.zalvodor.m.layout.ItemBuilder;
import com.zalvodor.m.layout.LayoutTags;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.Params;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.microedition.media.Manager;

/**
 * Zentrale Factory für alle Tag-Element-Komponenten. Verteilt
 * Tag-Verarbeitung (Formulare, Bilder, Links, Eingabefelder etc.) auf
 * spezialisierte Hilfsklassen.
 */
public class TagFactory {

	public static int itemsPerPanel = 9;

	/**
	 * Dispatch order matters: "br" and "hr" match on tagName, the rest mostly on the short code,
	 * and prefix tests like "fo" or "im" are checked before later exact matches, so moving a
	 * branch changes which factory wins.
	 */
	public static Element createElement(Params tag, Flow con, Page page) {
		if (tag.name == null) {
			return null;
		}
		// Assumes code is non-null whenever tagName is non-null; a null code throws here on the
		// first indexOf.
		String code = tag.shortName;
		if (tag.name.compareTo("br") == 0) {
			return LayoutTags.layoutBreak(tag, con, page);
		} else if (code.indexOf("fo") == 0) {
			return FontTags.applyFontTags(tag, con, page);
		} else if (code.indexOf("im") == 0) {
			return ImageTags.createImageTag(tag, con, page);
		} else if (code.indexOf("li") == 0
				|| code.indexOf("men") == 0
				|| code.compareTo("but") == 0) {
			return MenuBuilder.buildMenu(tag, con, page);
		} else if (tag.name.compareTo("hr") == 0) {
			return LayoutTags.createRule(tag, con);
		} else if (code.compareTo("bac") == 0) {
			return MenuBuilder.buildDefaultMenu(tag, con, page);
		} else if (code.compareTo("tex") == 0) {
			return TextInputFactory.createTextField(tag, con, page);
		} else if (code.compareTo("che") == 0) {
			return CheckboxFactory.createCheckbox(tag, con, page);
		} else if (tag.name.compareTo("out") == 0) {
			// Only the exact tagName "out" reaches the condition evaluator; "eval" further down is
			// a prefix match.
			return ConditionTags.evaluateTag(tag, con, page);
		} else if (code.indexOf("ini") == 0) {
			return ImageTags.createFetchedImageTag(tag, page, con);
		} else if (tag.name.indexOf("eval") == 0) {
			return ConditionTags.handleEvalTag(tag, con, page);
		} else if (tag.name.indexOf("sele") == 0) {
			return ItemBuilder.createItem(tag, con, page);
		} else if (tag.name.indexOf("spa") == 0) {
			return LayoutTags.repeatChar(tag, con);
		} else {
			// Anything unrecognised goes to AppContext, which receives the short code rather than
			// the tag name.
			return AppContext.createCustom(code, tag, con, page);
		}
	}

	/** Fallback-Dispatcher für Tags, die in einem vordefinierten Kontext anstehen (z.B. innerhalb von Forms). Prüft Standard-Tags und delegiert unbekannte an AppContext. */
	public static Element createNamedElement(String key, Params tag, Flow con, Page page) {
		// Same branch set as createElement, but inside a context these tags yield null or an
		// EmptyElement instead of being built.
		if (tag.name == null) {
			return null;
		}
		String code = tag.shortName;
		if (tag.name.compareTo("br") == 0) {
			return null;// ignore <BR> tags in forms
		} else if (code.indexOf("fo") == 0) {
			return null;// Forms
		} else if (code.indexOf("im") == 0) {
			return null;
		} else if (code.indexOf("li") == 0
				|| code.indexOf("men") == 0
				|| code.compareTo("but") == 0) {
			return null;
		} else if (tag.name.compareTo("hr") == 0) {
			return null;
		} else if (code.compareTo("bac") == 0) {
			return null;
		} else if (tag.name.compareTo("out") == 0) {
			return null;
		} else if (tag.name.indexOf("eval") == 0) {
			return null;
		} else if (code.compareTo("tex") == 0) {
			// An EmptyElement, unlike null, still stands in the element list while rendering
			// nothing.
			return new Spacer();// ignore texfields inside of forms
		} else if (code.compareTo("che") == 0) {
			return new Spacer();// ignore checkboxes inside of forms
		} else if (code.compareTo("key") == 0) {
			return new Spacer();// ignore keys inside of forms
		} else if (tag.name.indexOf("sele") == 0) {
			return new Spacer();// ignore selects inside of forms
		} else {
			return AppContext.createFallback(code, tag, con, page);
		}
	}

	// *************************** Creating Elements by Type ****************
	/** Erzeugt eine ItemHandler-Instanz basierend auf dem Elementtyp (TYPE_CHOICE_BASE, TYPE_TOGGLE, 7, TYPE) oder delegiert an AppContext. */
	public static ElementRenderer createRenderer(int type) {
		// Type 7 is matched by literal value; keep it distinct from the named TYPE constants or
		// the earlier branch shadows it.
		if (type == ChoiceBase.TYPE_ID) {
			return new ChoiceBase();
		} else if (type == ToggleRenderer.kind) {
			return new ToggleRenderer();
		} else if (type == 7) {
			return new TextRenderer();
		} else if (type == ChoiceItem.TYPE) {
			return new ChoiceItem();
		}
		return AppContext.createByType(type);
	}

	// *************************** Property System ****************
	/** Liest eine Systemeigenschaft (memfree, memtotal, contenttypes, bt, keys etc.) und gibt den Wert als String zurueck. Fallback an AppContext fuer App-spezifische Properties. */
	public static String getSystemInfo(String key, char type, Flow con, Page page) {
		String lower = key.toLowerCase();

		// Only some keys are lowercased before matching; "bt" and "keys" must be passed in exactly
		// that case.
		if (lower.compareTo("contenttypes") == 0) {
			String types = "";
			String[] contentTypes = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < contentTypes.length; i++) {
				// Each content type is followed by one space, so a non-empty result ends with a
				// trailing space.
				types += contentTypes[i] + " ";
			}

			return types;
		} else if (key.compareTo("bt") == 0) {
			// When either Bluetooth property exists, its value is returned; only when both are absent
			// does control fall through to the final resolveSystem call.
			String version = System.getProperty("bluetooth.api.version");
			if (version != null) {
				return version;
			}
			// connected devices
			version = System.getProperty("bluetooth.connected.devices.max");
			if (version != null) {
				return version;
			}
		} else if (key.compareTo("keys") == 0) {
			StringBuffer sb = new StringBuffer();
			int[] keys = KeyCodes.codes;
			// Every key code is followed by a comma, including the last.
			for (int i = 0; i < keys.length; i++) {
				sb.append(keys[i]);
				sb.append(',');
			}
			return sb.toString();
		} else if (lower.compareTo("memtotal") == 0) {
			return ArrayUtils.formatBytes(Resources.runtime.totalMemory());
		} else if (lower.compareTo("memfree") == 0) {
			return ArrayUtils.formatBytes(Resources.runtime.freeMemory());
		} else if (lower.compareTo("discmemfree") == 0) {
			return ArrayUtils.formatBytes(KeyCodes.freeDiscMemory());
		} else if (lower.compareTo("transfered") == 0) {
			return ArrayUtils.formatBytes(KeyCodes.bytesTransferred);
		} else if (lower.compareTo("transfercosts") == 0) {
			long bytes = KeyCodes.bytesTransferred;
			int divisor = KeyCodes.costDivisor;
			int factor = KeyCodes.costFactor;
			// Each factor is raised to at least 1, so cost is never divided by zero; with bytes=3000,
			// factor=2, divisor=1000 the result is 6.
			if (factor < 1) factor = 1;
			if (divisor < 1) divisor = 1;
			if (bytes < 1) bytes = 1;
			// The long product is cast to int, so very large transfer counts can wrap; a
			// non-positive result is reported as "0".
			int costs = (int) (bytes * factor / divisor);
			return costs > 0 ? "" + costs : "0";
		} else if (lower.compareTo("cachesize") == 0) {
			return (AppContext.cacheSize / 1024L) + "KB";
		} else if (lower.compareTo("cacheused") == 0) {
			return (AppState.instance.counter / 1024) + "KB";
		} else {
			// check device specific values

			return AppContext.resolveSystem(key, type, con, page);
		}

		return AppContext.resolveSystem(key, type, con, page);
	}

	// *************************** Page Building ****************
	/** Baut eine XML-Seitenstruktur fuer den Dateimanager oder Einstellungsdialog auf, inklusive Zurueck-Link, Ordner-Auflistung und Eintraegen. */
	public static InputStreamReader buildPageXml(String titleParam, boolean useSettings) {
		String menuKey = "sr";
		String backKey = "0";
		String iconId = "44";
		int titleId = Resources.titleId;
		String rootResource = "index";
		if (useSettings) {
			menuKey = "srd";
			backKey = "0d";
			rootResource = "einstellungen.xml";
			iconId = "22";
			titleId = Resources.settingsTitleId;
		}
		// A title that is not a number is resolved by name through findId when parseInt yields a
		// negative value.
		int currentFolderId = ArrayUtils.parseInt(titleParam, -1);

		if (currentFolderId < 0) {
			currentFolderId = KeyCodes.findId(titleParam);
		}

		String title = Resources.getString(titleId) + ": "
				+ ArrayUtils.escape(getFolderPath(currentFolderId));

		int parent = KeyCodes.getParentId(currentFolderId);

		// At the root (folder 0 with parent 0) the back link points to the root resource with
		// "|y"; otherwise to the parent folder with the back key.
		String xml = "<ps t=\"" + title + "\" " + "ico=\"21\" " + "back=\""
				+ ((currentFolderId == 0 && parent == 0) ? (rootResource + "|y") : (parent + "|" + backKey)) + "\">" + "<pa>";

		int panelItems = 0;

		int[] children = KeyCodes.getChildIds(currentFolderId);

		long[] entries = KeyCodes.getChildHandles(currentFolderId);

		if (children.length > 0) {

			// Folders are listed in reverse array order, followed by entries, also reversed.
			for (int i = children.length - 1; i >= 0; i--) {
				xml += MenuBuilder.menuTag("" + children[i], backKey, KeyCodes
						.getFolderName(children[i]), "21",'l');
				panelItems++;
				// A new panel is opened once more than itemsPerPanel items were added; with 9 that
				// means 10 per panel. The counter carries over from folders to entries.
				if (panelItems > itemsPerPanel
						&& i + 1 < children.length) {
					panelItems = 0;
					xml += "</pa><pa>";
				}
			}
		}
		for (int i = entries.length - 1; i >= 0; i--) {
			xml += MenuBuilder.menuTag(entries[i] + "", menuKey, KeyCodes
					.getHandleTitle(entries[i]), iconId,'l');

			panelItems++;
			if (panelItems > itemsPerPanel && i + 1 < entries.length) {
				panelItems = 0;
				xml += "</pa><pa>";
			}

		}
		// The empty message is only added when there are no folders and no entries.
		if (entries.length <= 0 && children.length <= 0) {
			xml += Resources.getString(Resources.emptyMessageId);
		}

		xml += "</pa></ps>";

		// getBytes uses the platform default encoding, and the reader decodes with the same
		// default.
		return new InputStreamReader(new ByteArrayInputStream(xml
				.getBytes()));
	}

	/** Liefert den Pfad eines Ordners als Titel der uebergeordneten Ordner, getrennt durch " > ". */
	public static String getFolderPath(int folder) {
		if (folder == 0) {
			return Resources.getString(Resources.rootLabelId);
		}
		String path = KeyCodes
				.getFolderName(folder);
		int parent = KeyCodes.getParentId(folder);

		if (parent == 0) {
			return path;
		} else {
			// Climbs parent ids until one is 0 or below, prepending each title; the root label
			// itself is never prepended.
			while (parent > 0) {
				path = KeyCodes.getFolderName(parent)
						+ " > " + path;

				parent = KeyCodes.getParentId(parent);

			}

		}
		return path;
	}
}
