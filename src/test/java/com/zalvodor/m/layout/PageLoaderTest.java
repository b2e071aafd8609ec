package com.zalvodor.m.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.zalvodor.Program;
import com.zalvodor.app.AppState;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.TagFactory;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.elements.IconItem;
import com.zalvodor.elements.StyledText;
import com.zalvodor.media.util.Callback;
import com.zalvodor.media.util.Params;

/** Pages laid out into elements through the program's page loading, and the markup parser's rules. */
public class PageLoaderTest {
	/**
	 * Each test loads pages on the emulator, so a load that never ends fails after 60 s.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Before
	public void start() throws Exception {
		// Every test starts on the help page, past the key wizard.
		Program.startAtHelp();
	}

	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void pageWithFontsHeadingImagesConditionsAndPropertiesIsLaidOut() throws Exception {
		Page p = open("t1-layout.xml");
		assertEquals("T1 Layout", p.encoding);
		assertEquals(Arrays.asList(
				"font bold large", "Überschrift", // <fo cl="h1"/>
				"font plain medium", "Normaler Text", // <fo cl="std"/>
				"font bold medium", "Fetter Text",
				"font plain small", "Kleiner Text",
				"image 16x16", // built-in icon 21
				"image 12x8", // /t1-bild.png from the jar
				"Breit", // eval true
				// eval false: skipped
				"Sonst", // eval false with else: the evalelse part
				"Ja", // eval true with else: the evalelse part skipped
				"false", // out t=e
				"UTF-8"), // out t=s microedition.encoding
				describe(p.elements));
	}

	@Test
	public void markupParserRules() throws Exception {
		Page p = open("t1-parse.xml");
		// text, a <pa> and a comment holding <ps t="Falsch"> before the suite are skipped
		assertEquals("T1 Parser", p.encoding);
		// several pages with anchors in one suite; </pa i="/t1-include.xml"> puts the included page in between
		assertEquals("[erste, zweite, eingefuegt, dritte]", Arrays.toString(p.anchorNames));
		// Each anchor maps to its page index; the included page is a page of its own, index 2.
		assertEquals("[0, 1, 2, 3]", Arrays.toString(p.anchorPages));
		assertEquals(4, p.getCount());
		assertEquals(Arrays.asList(
				"Zeile eins", // the comment between the words is dropped
				"Zeile zwei", // <br/> breaks the line like <br>
				"A&B <C> \"D\" A", // entities, also numeric
				"geteilt Tab", // inside a text a newline is dropped and a tab becomes a blank
				"Fett"), lines(p.getElements(0, false)));
		List<String> first = describe(p.getElements(0, false));
		// <fo st="b"/> still sets bold: the attribute is kept though the '/' is dropped
		assertEquals(Arrays.asList("font bold medium", "Fett"), first.subList(first.size() - 2, first.size()));
		assertEquals(Arrays.asList("Eingefügte Seite"), lines(p.getElements(2, false)));
		assertEquals(Arrays.asList("Seite drei"), lines(p.getElements(3, false)));

		// "/>" closes only a tag without attributes; on one with attributes the '/' is dropped
		final List<String> tags = new ArrayList<String>();
		// Each parsed tag comes to the callback as Params; null calls are skipped.
		PageLoader.parseString("<br/><fo st=\"b\"/>", new Callback() {
			public void onResult(int mode, Object o) {
				Params t = (Params) o;
				if (t != null) tags.add(t.name + " closed=" + t.selfClosing + " " + Arrays.toString(t.keys) + "=" + Arrays.toString(t.values));
			}
		}, PageLoader.getState(false, new Page(), null));
		assertEquals(Arrays.asList("br closed=true []=[]", "fo closed=false [st]=[b]"), tags);
	}

	@Test
	public void conditionsWithTwoCharacterOperatorsAndUndefinedProperties() throws Exception {
		// Set before the page loads so its conditions see the property, and cleared in finally so
		// other tests do not.
		System.setProperty("t5.version", "2.0");
		try {
			// the eval body shows where the condition holds; an undefined property holds no comparison
			assertEquals(Arrays.asList("Kleinergleich", "Ungleich", "Ab zwei"), lines(open("t5-cond.xml").elements));
			// the same in the other part's conditions, and a negated pointer check
			assertEquals("[true, true, true, false, " + !AppState.instance.mainForm.hasPointerEvents() + "]", Arrays.toString(new boolean[] {
					com.zalvodor.core.tags.ConditionTags.checkCondition("display", "width<=5000", false, null, null),
					com.zalvodor.core.tags.ConditionTags.checkCondition("display", "width!=0", false, null, null),
					com.zalvodor.core.tags.ConditionTags.checkCondition("sysprop", "t5.version>=2.0", false, null, null),
					com.zalvodor.core.tags.ConditionTags.checkCondition("sysprop", "t5.fehlt=1", false, null, null),
					com.zalvodor.core.tags.ConditionTags.checkCondition("pointer", "", true, null, null)}));
		} finally {
			System.clearProperty("t5.version");
		}
	}

	@Test
	public void bluetoothPropertyAndPlayerImageOfPlainTypeR() throws Exception {
		System.setProperty("bluetooth.api.version", "1.1");
		try {
			Page p = open("t5-props.xml");
			assertEquals(Arrays.asList("BT 1.1"), lines(p.elements));
			assertEquals("1.1", TagFactory.getSystemInfo("bt", '0', null, null));
			// the player image opens its url as a local image
			XmlPageTask view = null;
			for (int i = 0; i < p.elements.length; i++)
				if (Program.actionOf(p.elements[i]) instanceof XmlPageTask) view = (XmlPageTask) Program.actionOf(p.elements[i]);
			assertEquals("l|image/", Program.get(view, "label"));
			// A plain image source of type r gets the same label as the page's player image.
			assertEquals("l|image/", Program.get(ImageTags.createImageSource("/t1-bild.png", null, "r", new Flow()), "label"));
		} finally {
			System.clearProperty("bluetooth.api.version");
		}
	}

	@Test
	public void folderPageByName() throws Exception {
		// The folder must exist before a page can list it.
		KeyCodes.obtainFolder("T5Ordner");
		// the page lists the named folder, not the root
		assertTrue(read(TagFactory.buildPageXml("T5Ordner", false)).indexOf(": T5Ordner\"") > 0);
		assertTrue(read(PageFactory.openPageStream("T5Ordner", false)).indexOf(": T5Ordner\"") > 0);
	}

	// ---------------------------------------------------------------- helpers

	/** Opens a page of the jar on the main canvas as the program opens index.xml. */
	private static Page open(String name) throws Exception {
		return Program.load(name).page;
	}

	/** Texts, font changes and images in order. */
	private static List<String> describe(Element[] e) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < e.length; i++) {
			// Glyphs give text, StyledText a font change, IconItem an image; other elements are
			// skipped.
			if (e[i] instanceof Glyphs) l.add(new String(((Glyphs) e[i]).chars));
			else if (e[i] instanceof StyledText) {
				Font f = ((StyledText) e[i]).font;
				l.add("font " + ((f.getStyle() & Font.STYLE_BOLD) != 0 ? "bold " : "plain ")
						+ (f.getSize() == Font.SIZE_LARGE ? "large" : f.getSize() == Font.SIZE_SMALL ? "small" : "medium"));
			} else if (e[i] instanceof IconItem) {
				IconItem c = (IconItem) e[i];
				l.add("image " + c.icon.getWidth() + "x" + c.icon.getHeight());
			}
		}
		return l;
	}

	/** Texts joined by the line they are laid out on. */
	private static List<String> lines(Element[] e) {
		List<String> l = new ArrayList<String>();
		// MIN_VALUE matches no real top, so the first text always starts a new line.
		int top = Integer.MIN_VALUE;
		for (int i = 0; i < e.length; i++) {
			if (!(e[i] instanceof Glyphs)) continue;
			String s = new String(((Glyphs) e[i]).chars);
			int t = e[i].owner.getTop(e[i]);
			// A text with the same top as the previous text is joined to its line.
			if (t == top) l.set(l.size() - 1, l.get(l.size() - 1) + s);
			else l.add(s);
			top = t;
		}
		return l;
	}

	private static String read(Reader r) throws Exception {
		StringBuilder b = new StringBuilder();
		// Reads one char at a time until read returns -1.
		for (int c = r.read(); c >= 0; c = r.read()) b.append((char) c);
		return b.toString();
	}
}
