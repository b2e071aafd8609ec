package com.zalvodor.m.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.zalvodor.Program;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.media.util.Params;

/** Page-building rules that the shipped pages reach only through the user's timing. */
public class LayoutRulesTest {
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Before
	public void start() throws Exception {
		Program.startAtHelp();
	}

	@After
	public void stop() throws Exception {
		Program.stop();
	}

	@Test
	public void flashcardsStoredBeforeTheLoadingIsCancelledAreIndexed() throws Exception {
		Page page = Program.engine();
		Flow flow = new Flow();
		flow.canvas = new XmlPageTask('y', "help.xml", false, null); // never started: not active
		flow.canvas.progress.followUpTask = flow.canvas; // as after the user cancelled the loading
		Params voc = new Params();
		voc.keys = new String[] {"u"};
		voc.values = new String[] {"vokabeln.txt"}; // 5 cards: the abort check runs after the fifth
		assertNotNull(PageBuilder.createPageElement(voc, flow, page));
		RecordCache rs = QuizStore.getStore(page);
		assertEquals(5, PageIndex.readLongArray(PageIndex.getData(rs).ids[0], rs).length);
	}
}
