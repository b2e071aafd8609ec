package com.zalvodor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import static com.zalvodor.Program.*;

import com.zalvodor.Emulator;
import com.zalvodor.Program;
import com.zalvodor.cache.ui.CellGroup;
import com.zalvodor.cache.ui.OffsetItem;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.formcontrols.SpinnerItem;
import com.zalvodor.m.quiz.QuizStore;

/** Job: answer a quiz page, press its check button, see the score; the first result stays in the record store. */
public class QuizTest {
	@After
	public void stop() throws Exception {
		Program.stop();
	}


	@Test
	public void answeredQuizShowsTheScoreAndKeepsTheFirstResult() throws Exception {
		startAtHelp();
		Page quiz = openQuiz();
		RecordCache store = QuizStore.getStore(quiz);
		assertEquals(0, QuizStore.totalAnswered(quiz)); // the registered quiz is not answered yet
		// element indexes of t3-quiz.xml: 3 text field, 6/9 check boxes, 12/15 spinners of group g1
		type("stadt", "Lutetia"); // the second alternative, another case
		select(6); // "Paris liegt an der Seine": checked (expected 1); 9 stays unchecked (expected 0)
		select(12); // spinner o1 -> 1
		select(15);
		select(15); // spinner o2 -> 2
		String result = check();
		assertEquals("Ergebnis", engine().encoding);
		// Every item answered as expected gives 10 of 10 points.
		assertTrue(result, result.indexOf("Alles richtig!") >= 0 && result.indexOf("Punkte: 10 von 10") >= 0);
		assertEquals(10, answered(store));

		// second attempt with nothing answered: scored against the stored first result, which stays
		quiz = openQuiz();
		// The stored first result is read back before the second check.
		assertEquals(10, QuizStore.getAnswered("t3q", -1, null, quiz));
		result = check();
		assertTrue(result, result.indexOf("Punkte: 2 von 10") >= 0 && result.indexOf("(zuvor 10 Punkte)") >= 0);
		// The second, lower score does not replace the stored 10.
		assertEquals(10, answered(QuizStore.getStore(quiz)));
	}

	/**
	 * t7-raster.xml: fire on a grid wider than the screen starts marking, and the cursor scrolls its cell
	 * into view; a tap on the drawn end field of the scrolled grid ends marking. A grid "4" has four
	 * columns and the default three rows; a spinner without a group stays at 1.
	 */
	@Test
	public void wideGridKeysAndTapsAndPlainItems() throws Exception {
		startAtHelp();
		openQuiz("/t7-raster.xml", "T7 Raster");
		OffsetItem grid = (OffsetItem) field("breit");
		focus(grid);
		Emulator.press("RIGHT");
		Emulator.press("RIGHT"); // not marking: scrolls the image by 20
		assertEquals(-20, grid.scrollX);
		Emulator.press("SELECT");
		assertTrue("marking", grid.selecting);
		Emulator.press("LEFT"); // cell 0,0 starts left of the screen
		// While marking, the cursor scrolls only as far as needed to show its cell.
		assertEquals(-10, grid.scrollX);
		Emulator.press("RIGHT"); // cell 1,0 ends past the right edge
		assertEquals(-20, grid.scrollX);
		Emulator.press("DOWN");
		Emulator.press("DOWN");
		Emulator.press("SELECT"); // the end row
		assertFalse(grid.selecting);
		// Three LEFT presses leave the image 10 to the right of its origin.
		for (int i = 0; i < 3; i++) Emulator.press("LEFT"); // scrolled 10 to the right
		assertEquals(10, grid.scrollX);
		int[] pad = grid.endField;
		// 20 and 10 past the grid's inner origin fall on a cell.
		tap(grid.originX + grid.sizes[0] + 20, grid.originY + grid.sizes[1] + 10); // a cell: marking starts
		assertTrue("marking", grid.selecting);
		// The end field's last pixel column and middle row; x includes scrollX, so the tap follows
		// the scrolled drawing.
		tap(grid.scrollX + pad[0] + pad[2] - 1, grid.originY + pad[1] + pad[3] / 2); // the drawn end field
		assertFalse(grid.selecting);
		assertEquals(0, grid.cellOffsets.length);

		OffsetItem columns = (OffsetItem) field("spalten");
		assertEquals(4, columns.regions.length);
		assertEquals(5, columns.regions[0].length);
		SpinnerItem plain = (SpinnerItem) field("frei");
		fire(plain);
		assertEquals(1, plain.value);
	}

	/** t7-misch.xml: a check box tapped in a shuffled group keeps the focus, so fire toggles it back. */
	@Test
	public void aTappedBoxOfAShuffledGroupKeepsTheFocus() throws Exception {
		startAtHelp();
		openQuiz("/t7-misch.xml", "T7 Misch");
		CellGroup group = group();
		focus(group);
		// Reversed: child 0 (A) is drawn last, so the tap below has to follow the shuffled
		// position.
		group.order = new int[] {3, 2, 1, 0}; // shuffled: A is shown last
		Emulator.screen(null);
		Element a = group.children[0][0];
		// The centre of A from its owner's bounds, offset by the group's origin and sizes.
		tap(group.originX + group.sizes[0] + (a.owner.getLeft(a) + a.owner.getRight(a)) / 2,
				group.originY + group.sizes[1] + (a.owner.getTop(a) + a.owner.getBottom(a)) / 2);
		assertEquals("1", checked(a));
		// Fire toggles A back only because the tap left the focus on it; child 3 stays untouched.
		Emulator.press("SELECT");
		assertEquals("0", checked(a));
		assertEquals("0", checked(group.children[3][0]));
	}

	/** t8-ord.xml: a spinner on the page and two in a shuffled group, all of group g, count and mark each other. */
	@Test
	public void spinnersOnThePageAndInAShuffledGroupMarkEqualValues() throws Exception {
		startAtHelp();
		openQuiz("/t8-ord.xml", "T8 Ord");
		SpinnerItem top = (SpinnerItem) field("oben");
		CellGroup group = group();
		SpinnerItem a = (SpinnerItem) group.children[0][0], b = (SpinnerItem) group.children[1][0];
		// maxValue 3 counts all three spinners of group g, the one on the page and the two in the
		// group.
		assertEquals(3, a.maxValue); // the page's spinner and the group's two
		fire(top);
		fire(a); // 1, as the page's spinner
		fire(b);
		fire(b); // 2
		assertEquals(2, b.value);
		assertTrue("page's spinner", top.conflicting);
		assertTrue("group's spinner", a.conflicting);
		// b alone holds 2, so it is the only spinner not marked.
		assertFalse(b.conflicting);
	}

	/** The page's shuffled group. */
	private static CellGroup group() {
		CellGroup group = null;
		// With several groups, the last one is returned.
		for (int i = 0; i < engine().elements.length; i++)
			if (engine().elements[i] instanceof CellGroup) group = (CellGroup) engine().elements[i];
		return group;
	}

	/** Fire on a spinner, called directly: the canvas only logs what it throws. */
	private static void fire(SpinnerItem s) {
		// Calling onKey directly lets an exception reach the test instead of the canvas log.
		s.owner.onKey(s, KeyCodes.codes[0], canvas());
	}

	private static String checked(Element e) {
		return ((Linked) e).getLink().getValue(false, (Linked) e);
	}

	/** Moves the focus down to the element without pressing fire. */
	private static void focus(Element e) throws Exception {
		for (int i = 0; i < 40 && !e.selected; i++)
			Emulator.press("DOWN");
		assertTrue("focus", e.selected);
	}

	private static void tap(int x, int y) {
		Emulator.display().pointerPressed(x, y);
		Emulator.display().pointerReleased(x, y);
		// Lets the emulator process both pointer events before the caller reads the state.
		Emulator.flush();
	}
}
