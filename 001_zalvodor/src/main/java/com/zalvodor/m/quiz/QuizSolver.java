package com.zalvodor.m.quiz;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.AlertMessage;
import com.zalvodor.core.tags.BreakFactory;
import com.zalvodor.core.tags.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.core.tags.image.ToggleRenderer;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.core.tags.node.LinkElement;
import com.zalvodor.formcontrols.ContainerItem;
import com.zalvodor.formcontrols.GridItem;
import com.zalvodor.formcontrols.MatchType;
import com.zalvodor.formcontrols.QuizSession;
import com.zalvodor.formcontrols.SpinnerView;
import com.zalvodor.m.util.AppUtils;
import com.zalvodor.m.util.IntHolder;
import com.zalvodor.m.util.Resources;
import com.zalvodor.m.state.AppState;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Checks the answers of a quiz session, builds the result page and shows it.
 * Wrong answers may first unlock hints of the session before the score is
 * shown; results are recorded through `QuizStore` the first time a quiz is
 * solved.
 */
public class QuizSolver {

	/** Resolves the element for question slot `i` of `session`. Slots with a
	 * sub-index are resolved through their container, which may write the
	 * slot's target index into `wiring`. */
	private static ElementHost getQuestion(int i, IntHolder wiring, QuizSession session, MainCanvas canvas) {
		// A non-negative sub-index means the slot points into a container, so the container's
		// resolver picks the element and may redirect the slot index through `wiring`.
		if (session.subIndexes[i] >= 0)
			return ((ContainerItem)canvas.engine.elements[session.itemIndexes[i]]).getResolver().resolve(canvas.engine.elements[session.itemIndexes[i]], wiring, session.subIndexes[i]);
		// Without a sub-index the item index names the question element itself.
		return (ElementHost)canvas.engine.elements[session.itemIndexes[i]];
	}

	public static void solve(MainCanvas canvas,final QuizSession session,BackgroundTask bgt)
	{
		AppState sf = AppState.ScreenFlags;
		try{
		Page engine= canvas.engine;
		String xml = "<ps t=\""+ Resources.getEscaped(Resources.PS_TYPE_PAGE) +"\"><pa>";

		String values = "";
		String contentStruct="";

		// Looking up the score also registers an unknown quiz key as unanswered, so `ok` is false
		// on the first solve and true only once a score was stored.
		int answered =QuizStore.getAnswered(session.quizKey, session.totalPoints, session.quizTitle, engine);
		boolean ok = answered>=0;

		int points = session.totalPoints;
		boolean complete = true;
		boolean vals[] = new boolean[session.itemIndexes.length];
		String answers[] = new String[session.itemIndexes.length];
		String labels[] = new String[session.itemIndexes.length];
		int[] kinds = new int[session.itemIndexes.length];

		// Results are written at the redirected index `idx`, while `c` stays the display number;
		// this relies on redirected indexes staying within the slot array.
		for (int c = 0; c < session.itemIndexes.length; c++) {
			IntHolder wiring = new IntHolder(-1);
			ElementHost child = getQuestion(c,wiring, session, canvas);
			int idx = c;
			if (wiring.value >= 0)
				idx = wiring.value;
			answers[idx] = child.getRenderer().getValue(false, child);
			labels[idx] = child.getRenderer().getLabel(false, child);
			kinds[idx] = child.getRenderer().getKind();
			// Every wrong answer costs that item's points, so `points` starts at the total and
			// only goes down.
			if (!matchesAnswer(kinds[idx], answers[idx], session.expected[idx], child, session)) {
				complete = false;
				points-=session.itemPoints[idx];

				// Hints are unlocked only for quizzes without a stored score; after the first hint
				// is collected, per-item result lines stop being built.
				if (!ok)
				{
					//not answered yet, unlock a hint for this item if there is one
					contentStruct=contentStruct+claimIndexedItem(session.itemIndexes[idx], wiring.value, session, child, engine);
				}
				vals[idx] = false;
			} else
				vals[idx] = true;

			// Answer lines are only kept while no hint was claimed, since a hint packet replaces
			// the whole result page.
			if (contentStruct.length()<=0)
				values = values+formatAnswerLine(kinds[idx],session.itemTexts[idx],session.expected[idx],vals[idx],child,session,c);

		}

		boolean positionCorrect = hasValidAnswerCount(session,canvas);

		// A wrong count of match answers costs a flat 5 points on top of the per-item deductions.
		if (!positionCorrect)
		{
			points-=5;
			complete = false;
		}

		if (contentStruct.length()<=0)
			values = values+buildPositionXml(positionCorrect,session,canvas);

		String packet;
		// A claimed item hint is shown instead of the score, so the score is not saved this round.
		if (contentStruct.length()>0)
		{
			packet = wrapPacket(contentStruct);
		}
		else
		{
			// When nothing item-specific was unlocked, a general hint may still be claimed before
			// the score is shown, but only for a failed, unanswered quiz.
			if (!complete && !ok)
				contentStruct=contentStruct+claimNextItem(session,engine);

			if (contentStruct.length()>0)
			{
				packet = wrapPacket(contentStruct);
			}
			else
			{
				// Points of every claimed hint are subtracted; for example a total of 10 with 3
				// wrong and 2 earned gives 10 - 3 - 2 = 5.
				points-= session.earned;

				// Deductions can exceed the total, so the score is clamped at 0.
				if (points<0)
					points=0;

				// Only the first completed solve is stored; later solves show the score without
				// saving it.
				if (!ok)
					QuizStore.saveResults(session.quizKey,labels,kinds,answers,vals,points,session.totalPoints,session.quizTitle,engine);

				// Both `|` markers in the score format are replaced in order: first the score,
				// then the total.
				char[] replacements = new char[] { '|', '|' };
				String[] valuess = new String[] { ""+points, ""+session.totalPoints };

				String header;
				String footer;
				if (complete)
				{
					//successfull
					header = xml + ImageTags.buildImageTagMarkup("302",'l') +" "+ Resources.getText(Resources.MSG_ALL_CORRECT);
					// A fully correct quiz shows no per-item lines.
					values = "";
				}
				else
				{
					//not successfull
					header = xml + ImageTags.buildImageTagMarkup("303",'l') +" "+ Resources.getText(Resources.MSG_RETRY);
				}

				footer = values+
					"<fo cl=\"std\">"+BreakFactory.lineBreak()+Resources.formatText(Resources.SCORE_FORMAT,replacements,valuess);

				// For a quiz answered before, the stored score is appended as well.
				if (ok)
					footer = footer+Resources.formatText(Resources.HINT_FORMAT,'0',""+answered);

				packet = header+footer+"</pa></ps>";
			}
		}

		PageListRenderer.show(sf.activeScreen, AlertMessage.create(packet.getBytes(), "#", null, sf.activeScreen, bgt,null), null);

		// The task may have been cancelled while the page was built; in that case the screen is
		// not switched.
		if (!bgt.isActive())
				return;

		sf.display(sf.activeScreen);

		bgt.screen = sf.activeScreen;
		sf.activeScreen.repaint();

		}catch (RecordStoreFullException e) {
			AppUtils.logError(e, "solve Question");
			Resources.reportError(Resources.getText(Resources.ERROR_TEXT), e, session, canvas);
		}

	}

	/** Returns true if `value` (the renderer's `getValue` output) matches
	 * `expected`:
	 *   - toggle kind: both are compared as boolean values.
	 *   - match kind: `value` is `|`-separated, a hit on any part matches.
	 *   - choice kind: `expected` is `|`-separated, compared case-insensitively.
	 *   - everything else: plain string compare. */
	public static boolean matchesAnswer(int kind, String value, String expected, ElementHost child, QuizSession session) {
		// Toggle answers are compared as booleans, so differing spellings of the same value still
		// match.
		if (kind == ToggleRenderer.kind)
			return AppUtils.toBoolean(value)==AppUtils.toBoolean(expected);
		else if (kind == MatchType.typeId) {
			// For match questions the given value holds several positions; any one equal to the
			// expected position counts as a hit.
			String[] expects = AppUtils.split(value, '|');
			for (int i=0;i<expects.length;i++)
				if (expects[i].compareTo(expected)==0)
					return true;
			return false;
		} else if (kind == ChoiceBase.typeId) {
			// For choice questions `expected` lists accepted answers; both sides are lowercased so
			// case does not matter.
			String[] expects = AppUtils.split(expected.toLowerCase(), '|');
			value=value.toLowerCase();
			for (int i=0;i<expects.length;i++)
				if (value.compareTo(expects[i])==0)
					return true;
			return false;
		} else
			return value.compareTo(expected)==0;
	}

	/** Formats one result line: `(N) ` followed by the expected answer where
	 * the kind can show one (first choice in quotes, a tick/cross image for
	 * toggles, the 1-based position pair for matches, the spinner value in
	 * quotes), then the item text unless the answer was correct. */
	public static String formatAnswerLine(int kind, String text, String expected, boolean correct, ElementHost child, QuizSession session, int c) {
		String line = "";
		if (kind == ChoiceBase.typeId) {
			String[] choices = AppUtils.split(expected, '|');
			// Only the first accepted choice is shown as the expected answer.
			line = line + '"' + choices[0] + "\" ";
		} else if (kind == ToggleRenderer.kind) {
			// The image depends both on the expected boolean and on whether the element has a
			// non-empty link target.
			line = line + (AppUtils.toBoolean(expected)
				?  (((LinkElement)child).target.length()>0?ImageTags.buildImageTagMarkup("20",'l'):ImageTags.buildImageTagMarkup("18",'l'))
				: (((LinkElement)child).target.length()>0?ImageTags.buildImageTagMarkup("19",'l'):ImageTags.buildImageTagMarkup("17",'l')))
				+ " ";
		} else if (kind == MatchType.typeId) {
			String[] pos = AppUtils.split(expected, ',');
			// Stored positions are 0-based; for example an expected `2,0` is shown as `3,1`. A
			// malformed part is treated as 0.
			if (pos.length > 1 && pos[0].length()>0 && pos[1].length()>0)
				line = line + " \"" + (AppUtils.parseIntOr(pos[0], 0) + 1) + "," + (AppUtils.parseIntOr(pos[1], 0) + 1) + "\" ";
		} else if (kind == SpinnerView.typeId) {
			line = line + '"' + expected + "\" ";
		}
		// The item text is shown only for wrong answers.
		if (correct)
			text="";
		// The number prefix is added only when something follows; a correct item with nothing to
		// show yields just a line break.
		if (line.length()>0 || text.length()>0) {
			line="("+(c+1)+") "+line;
		}
		line = line+text+BreakFactory.lineBreak();
		return line;
	}

	/** Checks that the number of values given by the first match question
	 * equals the number of slots referring to the same item. */
	private static boolean hasValidAnswerCount(QuizSession session, MainCanvas canvas) {
		String[] expected = new String[]{};
		int itemIdx = -1;
		for (int c=0;c<session.itemIndexes.length;c++){
			IntHolder wiring = new IntHolder(-1);
			ElementHost child = getQuestion(c,wiring, session, canvas);
			int idx = c;
			if (wiring.value >= 0)
				idx = wiring.value;
			if (child.getRenderer().getKind() == MatchType.typeId){
				expected = AppUtils.split(child.getRenderer().getValue(false, child), '|');
				itemIdx = session.itemIndexes[idx];
				break;
			}
		}
		// With no match question there is nothing to count, so the check passes.
		if(itemIdx<0)
			return true;
		int mCount = countAnswers(session,itemIdx);
		// The match question's answer must give one value per slot that refers to its item.
		if (expected.length != mCount)
			return false;
		return true;
	}

	/** Builds the `<positionma>` element holding one `<positionprema>` per
	 * expected match position. A cross image and a notice are put in front
	 * when the answer count was wrong. Empty string if no match question is
	 * in the session. */
	private static String buildPositionXml(boolean loadedAnswer, QuizSession session, MainCanvas canvas) {
		String[] pos = new String[]{};
		String tag=null;
		String content = "";
		for (int c=0;c<session.itemIndexes.length;c++){
				IntHolder wiring = new IntHolder(-1);
				ElementHost child = getQuestion(c,wiring, session, canvas);
				int idx = c;
				if (wiring.value >= 0)
					idx = wiring.value;
				if (child.getRenderer().getKind() == MatchType.typeId){
					// The opening tag is written once from the first match question; later match
					// slots only add their expected positions.
					if (tag==null)
					{
						GridItem e = (GridItem) child;
						tag = "positionma";
						// Grid size is written as last column index, last row index, taken from
						// `cells`.
						content = content+"<"+tag+" g=\"" + (e.cells[0].length - 1) +"," + (e.cells.length - 1) +
						 "\" i=\"" + child.getRenderer().getLabel(false, child) +
						 "\" s=\"" + e.gridLines +
						 "\" d=\"1\" ca=\""+e.columns+"\" sy=\""+e.rows+"\">";
					}
					pos = AppUtils.appendString(pos,session.expected[idx]);
				}
		}
		if (tag==null)
			return content;
		for (int i=0;i<pos.length;i++)
			content=content+"<positionprema g=\""+pos[i]+"\"/>";
		content=content+"</"+tag+">";
		if (!loadedAnswer) {
			content = ImageTags.buildImageTagMarkup("303",'l')+' '+ Resources.getText(Resources.POSITION_PREFIX)
				+ BreakFactory.lineBreak()
				+ content;
		}
		return content;
	}

	private static String wrapPacket(String inner) {
		return "<ps t=\""+ Resources.getEscaped(Resources.PS_TYPE_TEXT) +"\"><pa>"+
			inner+"</pa></ps>";
	}

	/** Claims the first unclaimed hint bound to the given item and sub-index,
	 * records the failure and returns the hint line — or empty string if
	 * none fits. */
	private static String claimIndexedItem(int neededIdx,int indexForIdx, QuizSession session, ElementHost oForIndex, Page engine) {
		// Each hint is claimed at most once, tracked by `claimed`; the first unclaimed fitting one
		// wins, so one call unlocks one hint.
		for (int i=0;i<session.claimTypes.length;i++)
		{
			if (session.claimTypes[i]==neededIdx && session.claimIndexes[i]==indexForIdx && session.claimed[i]==0)
			{
				session.claimed[i]=1;
				// A failure is counted per claimed hint, and the store ignores it once the quiz
				// has a score.
				QuizStore.countFailure(session.quizKey,oForIndex.getRenderer().getLabel(false, oForIndex),oForIndex.getRenderer().getKind(),engine);
				session.earned=session.earned+session.claimPoints[i];
				return ImageTags.buildImageTagMarkup("350",'l')+" "+session.claimLabels[i]+BreakFactory.lineBreak();
			}
		}
		return "";
	}

	/** Claims the first unclaimed hint not bound to an item, records the
	 * view and returns the hint line — or empty string if none is left. */
	private static String claimNextItem(QuizSession session,Page engine) {
		for (int i=0;i<session.claimTypes.length;i++)
		{
			// A negative claim type marks a hint not bound to an item.
			if (session.claimTypes[i]<0 && session.claimed[i]==0)
			{
				session.claimed[i]=1;
				QuizStore.countView(session.quizKey,engine, session.totalPoints, session.quizTitle);
				session.earned=session.earned+session.claimPoints[i];
				return ImageTags.buildImageTagMarkup("350",'l')+" "+session.claimLabels[i]+BreakFactory.lineBreak();
			}
		}
		return "";
	}

	/** Number of question slots referring to the given item index. */
	private static int countAnswers(QuizSession session,int itemIndex)
	{
		int count = 0;
		for (int i = 0;i<session.itemIndexes.length;i++)
		{
			if (session.itemIndexes[i]==itemIndex)
				count++;
		}
		return count;
	}


}
