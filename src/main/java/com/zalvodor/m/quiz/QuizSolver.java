package com.zalvodor.m.quiz;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.LayoutTags;
import com.zalvodor.core.tags.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.core.tags.image.ToggleRenderer;
import com.zalvodor.elements.Linked;
import com.zalvodor.elements.LabelItem;
import com.zalvodor.cache.ui.CellGroup;
import com.zalvodor.cache.ui.BaseItem;
import com.zalvodor.cache.ui.PolylineElement;
import com.zalvodor.cache.ui.QuestionData;
import com.zalvodor.formcontrols.SpinnerView;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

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
	private static Linked getQuestion(int i, IntHolder wiring, QuestionData session, MainCanvas canvas) {
		// A non-negative sub-index means the slot points into a container, so the container's
		// resolver picks the element and may redirect the slot index through `wiring`.
		if (session.selectionIndexes[i] >= 0)
			return ((CellGroup)canvas.page.elements[session.answerIndexes[i]]).getOwner().getItemAt(canvas.page.elements[session.answerIndexes[i]], wiring, session.selectionIndexes[i]);
		// Without a sub-index the item index names the question element itself.
		return (Linked)canvas.page.elements[session.answerIndexes[i]];
	}

	public static void solve(MainCanvas canvas,final QuestionData session,BackgroundTask bgt)
	{
		AppState app = AppState.instance;
		try{
		Page engine= canvas.page;
		String xml = "<ps t=\""+ Resources.getEscaped(Resources.PS_TYPE_PAGE) +"\"><pa>";

		String answerLines = "";
		String hints="";

		// Looking up the score also registers an unknown quiz key as unanswered, so `scoreStored` is
		// false on the first solve and true only once a score was stored.
		int answered =QuizStore.getAnswered(session.questionId, session.points, session.label, engine);
		boolean scoreStored = answered>=0;

		int points = session.points;
		boolean complete = true;
		boolean correct[] = new boolean[session.answerIndexes.length];
		String answers[] = new String[session.answerIndexes.length];
		String labels[] = new String[session.answerIndexes.length];
		int[] kinds = new int[session.answerIndexes.length];

		// Results are written at the redirected index `idx`, while `c` stays the display number;
		// this relies on redirected indexes staying within the slot array.
		for (int c = 0; c < session.answerIndexes.length; c++) {
			IntHolder wiring = new IntHolder(-1);
			Linked child = getQuestion(c,wiring, session, canvas);
			int idx = c;
			if (wiring.value >= 0)
				idx = wiring.value;
			answers[idx] = child.getLink().getValue(false, child);
			labels[idx] = child.getLink().getText(false, child);
			kinds[idx] = child.getLink().getTypeId();
			// Every wrong answer costs that item's points, so `points` starts at the total and
			// only goes down.
			if (!matchesAnswer(kinds[idx], answers[idx], session.answerTexts[idx], child, session)) {
				complete = false;
				points-=session.answerPoints[idx];

				// Hints are unlocked only for quizzes without a stored score; after the first hint
				// is collected, per-item result lines stop being built.
				if (!scoreStored)
				{
					//not answered yet, unlock a hint for this item if there is one
					hints=hints+claimIndexedItem(session.answerIndexes[idx], wiring.value, session, child, engine);
				}
				correct[idx] = false;
			} else
				correct[idx] = true;

			// Answer lines are only kept while no hint was claimed, since a hint packet replaces
			// the whole result page.
			if (hints.length()<=0)
				answerLines = answerLines+formatAnswerLine(kinds[idx],session.sourceTexts[idx],session.answerTexts[idx],correct[idx],child,session,c);

		}

		boolean positionCorrect = hasValidAnswerCount(session,canvas);

		// A wrong count of match answers costs a flat 5 points on top of the per-item deductions.
		if (!positionCorrect)
		{
			points-=5;
			complete = false;
		}

		if (hints.length()<=0)
			answerLines = answerLines+buildPositionXml(positionCorrect,session,canvas);

		String packet;
		// A claimed item hint is shown instead of the score, so the score is not saved this round.
		if (hints.length()>0)
		{
			packet = wrapPacket(hints);
		}
		else
		{
			// When nothing item-specific was unlocked, a general hint may still be claimed before
			// the score is shown, but only for a failed, unanswered quiz.
			if (!complete && !scoreStored)
				hints=hints+claimNextItem(session,engine);

			if (hints.length()>0)
			{
				packet = wrapPacket(hints);
			}
			else
			{
				// Points of every claimed hint are subtracted; for example a total of 10 with 3
				// wrong and 2 earned gives 10 - 3 - 2 = 5.
				points-= session.claimedHintPoints;

				// Deductions can exceed the total, so the score is clamped at 0.
				if (points<0)
					points=0;

				// Only the first completed solve is stored; later solves show the score without
				// saving it.
				if (!scoreStored)
					QuizStore.saveResults(session.questionId,labels,kinds,answers,correct,points,session.points,session.label,engine);

				// Both `|` markers in the score format are replaced in order: first the score,
				// then the total.
				char[] replacements = new char[] { '|', '|' };
				String[] scoreValues = new String[] { ""+points, ""+session.points };

				String header;
				String footer;
				if (complete)
				{
					//successfull
					header = xml + ImageTags.buildImageTagMarkup("302",'l') +" "+ Resources.getString(Resources.MSG_ALL_CORRECT);
					// A fully correct quiz shows no per-item lines.
					answerLines = "";
				}
				else
				{
					//not successfull
					header = xml + ImageTags.buildImageTagMarkup("303",'l') +" "+ Resources.getString(Resources.MSG_RETRY);
				}

				footer = answerLines+
					"<fo cl=\"std\">"+LayoutTags.brTag()+Resources.formatText(Resources.SCORE_FORMAT,replacements,scoreValues);

				// For a quiz answered before, the stored score is appended as well.
				if (scoreStored)
					footer = footer+Resources.formatText(Resources.HINT_FORMAT,'0',""+answered);

				packet = header+footer+"</pa></ps>";
			}
		}

		PageListRenderer.showPage(app.mainForm, PageLoader.loadPage(packet.getBytes(), "#", null, app.mainForm, bgt,null), null);

		// The task may have been cancelled while the page was built; in that case the screen is
		// not switched.
		if (!bgt.isActive())
				return;

		app.showDisplayable(app.mainForm);

		bgt.screen = app.mainForm;
		app.mainForm.repaint();

		}catch (Exception e) {
			TextUtil.logError(e, "solve Question");
			Resources.showError(Resources.getString(Resources.ERROR_TEXT), e, session, canvas);
		}

	}

	/** Returns true if `value` (the renderer's `getValue` output) matches
	 * `expected`:
	 *   - toggle kind: both are compared as boolean values.
	 *   - match kind: `value` is `|`-separated, a hit on any part matches.
	 *   - choice kind: `expected` is `|`-separated, compared case-insensitively.
	 *   - everything else: plain string compare. */
	public static boolean matchesAnswer(int kind, String value, String expected, Linked child, QuestionData session) {
		// Toggle answers are compared as booleans, so differing spellings of the same value still
		// match.
		if (kind == ToggleRenderer.kind)
			return TextUtil.isTrueString(value)==TextUtil.isTrueString(expected);
		else if (kind == PolylineElement.typeId) {
			// For match questions the given value holds several positions; any one equal to the
			// expected position counts as a hit.
			String[] positions = TextUtil.splitString(value, '|');
			for (int i=0;i<positions.length;i++)
				if (positions[i].compareTo(expected)==0)
					return true;
			return false;
		} else if (kind == ChoiceBase.TYPE_ID) {
			// For choice questions `expected` lists accepted answers; both sides are lowercased so
			// case does not matter.
			String[] accepted = TextUtil.splitString(expected.toLowerCase(), '|');
			value=value.toLowerCase();
			for (int i=0;i<accepted.length;i++)
				if (value.compareTo(accepted[i])==0)
					return true;
			return false;
		} else
			return value.compareTo(expected)==0;
	}

	/** Formats one result line: `(N) ` followed by the expected answer where
	 * the kind can show one (first choice in quotes, a tick/cross image for
	 * toggles, the 1-based position pair for matches, the spinner value in
	 * quotes), then the item text unless the answer was correct. */
	public static String formatAnswerLine(int kind, String text, String expected, boolean correct, Linked child, QuestionData session, int slot) {
		String line = "";
		if (kind == ChoiceBase.TYPE_ID) {
			String[] choices = TextUtil.splitString(expected, '|');
			// Only the first accepted choice is shown as the expected answer.
			line = line + '"' + choices[0] + "\" ";
		} else if (kind == ToggleRenderer.kind) {
			// The image depends both on the expected boolean and on whether the element has a
			// non-empty link target.
			line = line + (TextUtil.isTrueString(expected)
				?  (((LabelItem)child).group.length()>0?ImageTags.buildImageTagMarkup("20",'l'):ImageTags.buildImageTagMarkup("18",'l'))
				: (((LabelItem)child).group.length()>0?ImageTags.buildImageTagMarkup("19",'l'):ImageTags.buildImageTagMarkup("17",'l')))
				+ " ";
		} else if (kind == PolylineElement.typeId) {
			String[] pos = TextUtil.splitString(expected, ',');
			// Stored positions are 0-based; for example an expected `2,0` is shown as `3,1`. A
			// malformed part is treated as 0.
			if (pos.length > 1 && pos[0].length()>0 && pos[1].length()>0)
				line = line + " \"" + (TextUtil.parseIntOr(pos[0], 0) + 1) + "," + (TextUtil.parseIntOr(pos[1], 0) + 1) + "\" ";
		} else if (kind == SpinnerView.typeId) {
			line = line + '"' + expected + "\" ";
		}
		// The item text is shown only for wrong answers.
		if (correct)
			text="";
		// The number prefix is added only when something follows; a correct item with nothing to
		// show yields just a line break.
		if (line.length()>0 || text.length()>0) {
			line="("+(slot+1)+") "+line;
		}
		line = line+text+LayoutTags.brTag();
		return line;
	}

	/** Checks that the number of values given by the first match question
	 * equals the number of slots referring to the same item. */
	private static boolean hasValidAnswerCount(QuestionData session, MainCanvas canvas) {
		String[] expected = new String[]{};
		int itemIdx = -1;
		for (int c=0;c<session.answerIndexes.length;c++){
			IntHolder wiring = new IntHolder(-1);
			Linked child = getQuestion(c,wiring, session, canvas);
			int idx = c;
			if (wiring.value >= 0)
				idx = wiring.value;
			if (child.getLink().getTypeId() == PolylineElement.typeId){
				expected = TextUtil.splitString(child.getLink().getValue(false, child), '|');
				itemIdx = session.answerIndexes[idx];
				break;
			}
		}
		// With no match question there is nothing to count, so the check passes.
		if(itemIdx<0)
			return true;
		int slotCount = countAnswers(session,itemIdx);
		// The match question's answer must give one value per slot that refers to its item.
		if (expected.length != slotCount)
			return false;
		return true;
	}

	/** Builds the `<positionma>` element holding one `<positionprema>` per
	 * expected match position. A cross image and a notice are put in front
	 * when the answer count was wrong. Empty string if no match question is
	 * in the session. */
	private static String buildPositionXml(boolean countCorrect, QuestionData session, MainCanvas canvas) {
		String[] pos = new String[]{};
		String tag=null;
		String content = "";
		for (int c=0;c<session.answerIndexes.length;c++){
				IntHolder wiring = new IntHolder(-1);
				Linked child = getQuestion(c,wiring, session, canvas);
				int idx = c;
				if (wiring.value >= 0)
					idx = wiring.value;
				if (child.getLink().getTypeId() == PolylineElement.typeId){
					// The opening tag is written once from the first match question; later match
					// slots only add their expected positions.
					if (tag==null)
					{
						BaseItem item = (BaseItem) child;
						tag = "positionma";
						// Grid size is written as last column index, last row index, taken from
						// `regions`.
						content = content+"<"+tag+" g=\"" + (item.regions[0].length - 1) +"," + (item.regions.length - 1) +
						 "\" i=\"" + child.getLink().getText(false, child) +
						 "\" s=\"" + item.visible +
						 "\" d=\"1\" ca=\""+item.imageBlobIndex+"\" sy=\""+item.imageId+"\">";
					}
					pos = TextUtil.appendString(pos,session.answerTexts[idx]);
				}
		}
		if (tag==null)
			return content;
		for (int i=0;i<pos.length;i++)
			content=content+"<positionprema g=\""+pos[i]+"\"/>";
		content=content+"</"+tag+">";
		if (!countCorrect) {
			content = ImageTags.buildImageTagMarkup("303",'l')+' '+ Resources.getString(Resources.POSITION_PREFIX)
				+ LayoutTags.brTag()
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
	private static String claimIndexedItem(int itemIndex,int subIndex, QuestionData session, Linked question, Page engine) {
		// Each hint is claimed at most once, tracked by `flags`; the first unclaimed fitting one
		// wins, so one call unlocks one hint.
		for (int i=0;i<session.slotIndex.length;i++)
		{
			if (session.slotIndex[i]==itemIndex && session.secondaryIndex[i]==subIndex && session.claimed[i]==0)
			{
				session.claimed[i]=1;
				// A failure is counted per claimed hint, and the store ignores it once the quiz
				// has a score.
				QuizStore.countFailure(session.questionId,question.getLink().getText(false, question),question.getLink().getTypeId(),engine);
				session.claimedHintPoints=session.claimedHintPoints+session.hintPoints[i];
				return ImageTags.buildImageTagMarkup("350",'l')+" "+session.hintTexts[i]+LayoutTags.brTag();
			}
		}
		return "";
	}

	/** Claims the first unclaimed hint not bound to an item, records the
	 * view and returns the hint line — or empty string if none is left. */
	private static String claimNextItem(QuestionData session,Page engine) throws RecordStoreFullException {
		for (int i=0;i<session.slotIndex.length;i++)
		{
			// A negative claim type marks a hint not bound to an item.
			if (session.slotIndex[i]<0 && session.claimed[i]==0)
			{
				session.claimed[i]=1;
				QuizStore.countView(session.questionId,engine, session.points, session.label);
				session.claimedHintPoints=session.claimedHintPoints+session.hintPoints[i];
				return ImageTags.buildImageTagMarkup("350",'l')+" "+session.hintTexts[i]+LayoutTags.brTag();
			}
		}
		return "";
	}

	/** Number of question slots referring to the given item index. */
	private static int countAnswers(QuestionData session,int itemIndex)
	{
		int count = 0;
		for (int i = 0;i<session.answerIndexes.length;i++)
		{
			if (session.answerIndexes[i]==itemIndex)
				count++;
		}
		return count;
	}


}
