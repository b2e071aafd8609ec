/*
 * Receives parsed markup items one at a time and turns them into elements placed into the left
 * flow, switching to the right flow for the rest of the run after a name starting with _rndstart
 * or the first playable element. Text items are laid out as text, while start tags, and then end
 * or self-closing tags, are built through PageFactory.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageFactory;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.TextLayouter;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.media.util.Callback;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

public class ResultListener implements Callback {

	Page context;
	Flow rightScreen;
	Flow leftScreen;
	boolean leftActive = true;

	public ResultListener(Page context, Flow rightScreen,
			Flow leftScreen) {
		this.context = context;
		this.rightScreen = rightScreen;
		this.leftScreen = leftScreen;
	}

	public void onResult(int count, Object result) {
		if (result == null) {
			return;
		}
		Params p = (Params) result;
		Element elem = null;
		Flow screen = leftActive? leftScreen:rightScreen;
		if (!p.isTag && p.text != null && p.text.length > 0) {
			elem = TextLayouter.layoutText(TextUtil.unescapeHtmlChars(p.text), screen);
		} else if (p.name.indexOf("_rndstart") == 0) {
			leftActive = false;
		} else if(!p.endTag) {
			elem = PageFactory.createElement(p, screen, context);
		}
		if (elem != null) {
			if(leftActive && ItemUtils.isPlayable(elem))
			{
				leftActive = false;
				// The first playable element switches to the right flow, and the same item is
				// handled again so it is rebuilt there; the element made for the left flow is
				// dropped.
				onResult(count, p);
				return;
			}
			else
			{
				PageLoader.addElement(screen, elem);
			}
		}
		if(p.endTag || p.selfClosing)
		{
			elem = PageFactory.createElement(p.name, p, screen, context);
			if (elem != null) {
				PageLoader.addElement(screen, elem);
			}
		}
	}
}
