/*
 * Lays out and paints a paged list screen on a MIDP canvas, with all layout held in shared static
 * fields. paintPage is the paint entry point: it draws the title bar (which also recomputes layout
 * through initLayout), then the visible elements with a scrollbar, then the previous/next buttons.
 * showPage installs a Page on the canvas and closes any previous one, picks the starting item,
 * optionally shuffles item order, and builds elements through reloadPage. handleNavigationTap
 * moves the offset and reloads. closePage detaches elements, stops the reload thread and saves the
 * offset to the page's store. initLayout must have run before contentTop, contentHeight and the
 * button fields are meaningful.
 */
package com.zalvodor.app.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.render.TextLayoutHandler;
import com.zalvodor.core.tags.image.ListSettings;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Panel;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so layout values and the reload thread are shared by every
 * canvas that uses this renderer.
 */
public class PageListRenderer {
	// main page font
	public static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * marginX and marginY inset the content inside its rounded box; gapWidth is also taken off the
	 * item width and the end-of-content line.
	 */
	public static int marginX = 3;
	public static int marginY = 3;
	public static int gapWidth = 3;
	public static TextLayoutHandler activeMenu;
	public static int flags = 2;
	/**
	 * Set by drawTitleBar and cleared by reloadPage, or by showPage when navigation is toggled;
	 * while it is true, paintPage skips the title bar and so also skips initLayout.
	 */
	public static boolean pendingRefresh = false;
	public static int disabledColor = 8764132;
	public static int buttonColor = 4683695;
	public static int accentColor = 8764132;
	public static int zeroColor = 0;
	public static int whiteColor = 16777215;
	public static int pageMargin = 4;
	/**
	 * These four values stay zero until initLayout computes them from the canvas size.
	 */
	public static int headerHeight;
	public static int contentWidth;
	public static int contentHeight;
	public static int contentTop;
	public static int headerColor = whiteColor;
	public static int separatorColor = buttonColor;
	public static int highlightColor = 15198183;
	public static int menuColor = 8764132;
	public static int shadowColor = zeroColor;
	public static int itemColor = 9221589;
	public static int itemBorderColor = 9221589;
	public static int progressColor = 8764132;
	public static int errorColor = 16711680;
	public static int textColor = 0;
	public static int lightColor = 16777215;
	public static int darkColor = zeroColor;
	public static int scrollColor = 4618922;
	public static int titleBackColor = whiteColor;
	public static int titleTextColor = zeroColor;
	public static int borderColor = zeroColor;
	public static int lineColor = 136;
	public static int scrollThumbColor = 255;
	public static int percentTextColor = zeroColor;
	/**
	 * Index 0 is the previous button and index 1 the next button; initLayout fills these arrays.
	 */
	public static Image[] arrowImages = new Image[] { null, null };
	public static int[] buttonWidths = new int[] { 0, 0 };
	/**
	 * initLayout sets this to -1 when no buttons are created, which makes paintPage and
	 * handleNavigationTap skip the button row.
	 */
	public static int buttonHeight = 0;
	public static int buttonGap = 0;
	public static String[] buttonLabels = new String[] { null, null };
	/**
	 * showPage sets this to whether the page has more than one item.
	 */
	public static boolean navigationEnabled = true;
	/**
	 * The one reload thread; stopPageLoader clears it.
	 */
	private static EvalHandler pageLoader = null;

	// Draws a loading bar with percentage display.
	public static void drawProgressBar(Graphics g, int posX,
			int posY, int width, int height, int currentPos,
			int maxSteps, boolean showPercent) {
		g.setColor(16777215);
		g.fillRect(posX, posY, width, height);
		int filledWidth = 0;
		int percent = 0;
		// A position past maxSteps fills the bar, and a zero or negative position or maxSteps
		// leaves it empty; e.g. width 100 at step 3 of 12 fills 25 px and shows 25%.
		if (maxSteps < currentPos)
			filledWidth = width;
		else if (currentPos > 0 && maxSteps > 0)
			filledWidth = width * currentPos / maxSteps;
		// The percentage comes from the filled pixel width, so it carries that division's
		// rounding.
		percent = filledWidth * 100 / width;
		g.setColor(progressColor);
		g.fillRect(posX, posY, filledWidth, height);
		g.setGrayScale(0);
		g.drawRect(posX, posY, width, height);
		
		if (showPercent) {
			Font tempFont = g.getFont();
			g.setFont(font);
			g.setColor(percentTextColor);
			// The label is centred on the bar and placed vertically by the font height.
			g.drawString((percent) + "%", posX + width / 2, posY + 2
					+ (height - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			// Restores the caller's font so the change does not leak into later drawing.
			g.setFont(tempFont);
		}
	}

	/**
	 * yOffset is how far the last element's bottom extends past total, which is the maximum scroll
	 * distance; e.g. a last bottom of 500 with total 300 gives 200, so a bar is drawn only when
	 * content overflows.
	 */
	public static void drawScrollbar(Graphics g,
			MainCanvas canvas, int right, int top, int height, int total) {
		// find the last element
		Element lastElement = null;
		int yOffset = 0;
		// An empty element array leaves lastElement null, so no scrollbar is drawn.
		if (canvas.page.elements.length > 0) {
			lastElement = canvas.page.elements[canvas.page.elements.length - 1];
		}
		if (lastElement != null)
			yOffset = lastElement.owner.getBottom(lastElement) - total;
		if (yOffset > 0) {
			// canvas.scrollOffset is zero or negative while scrolling down, so it is negated to give
			// a positive position along the track.
			drawScrollTrack(g, yOffset, canvas.scrollOffset * -1, right, top, height);
		}
	}

	/**
	 * Draws a vertical track line at x = right with a 3 px marker at each end and a 3 px wide
	 * thumb placed by currentOffset as a fraction of maxOffset.
	 */
	public static void drawScrollTrack(Graphics g, int maxOffset,
			int currentOffset, int right, int top, int height) {

		int trackHeight = height - marginY * 2;
		int adjustedTop = top + marginY;
		// Set minimum arrow size
		int arrowSize = 20;
		g.setColor(lineColor);
		g.drawLine(right, adjustedTop, right, adjustedTop + trackHeight);
		// The track line is drawn even when nothing can scroll; only the thumb and markers are
		// skipped.
		if (maxOffset <= 0)
			return;

		// Thumb travel is the track minus the thumb length and 6 px of padding; e.g. trackHeight
		// 200 gives 174, and offset 100 of 200 gives 50%, so the thumb starts 3 + 87 px below
		// adjustedTop.
		int usableHeight = trackHeight - arrowSize - 6;
		int percent = currentOffset * 100 / maxOffset;
		int xOffset = 3;
		int yOffset = xOffset + percent * usableHeight / 100;
		yOffset += adjustedTop;

		// Pulls the thumb back up when it would run past the bottom of the track.
		if ((yOffset + arrowSize) > (adjustedTop + height
				- marginY)) {
			yOffset = adjustedTop + height - arrowSize - 3 * 2;
		}
		int centerX = right - 1;
		// small markers at both ends of the track
		int centerY = adjustedTop;
		// The end markers use lineColor, which is still the current colour.
		g.fillRect(centerX, centerY, 3, 3);
		centerX = right - 1;
		centerY = adjustedTop + height - marginY * 2 - 3
				+ 1;
		g.fillRect(centerX, centerY, 3, 3);
		// draw the thumb
		centerX = right - 1;
		centerY = yOffset;

		// The thumb is three 1 px lines at right - 1, right and right + 1.
		g.setColor(scrollThumbColor);
		g.drawLine(centerX, centerY, centerX, centerY + arrowSize);
		centerX = right;
		g.drawLine(centerX, centerY, centerX, centerY + arrowSize);
		centerX = right + 1;
		g.drawLine(centerX, centerY, centerX, centerY + arrowSize);
	}

	public static void drawPageButtons(MainCanvas canvas,
			Graphics g) {
		if (!navigationEnabled)
			return;
		g.setFont(font);
		int startX = pageMargin;
		int startY = contentTop + contentHeight + pageMargin;
		int btnHeight = buttonHeight;
		// Centres the label text vertically in the button.
		int textYOffset = buttonHeight / 2 - font.getHeight() / 2;
		g.setClip(0, 0, canvas.getWidth(),
				canvas.getHeight());

		for (int i = 0; i < 2; i++) {
			int bgColor = buttonColor;
			// The previous button is greyed out on the first item and the next button on the last;
			// both are still drawn and still accept taps.
			if ((i == 0 && canvas.page.offset == 0)
					|| (i == 1 && canvas.page.offset == canvas.page
							.getCount() - 1)) {
				bgColor = disabledColor;
			}
			g.setColor(bgColor);
			int curX = startX;
			g.fillRoundRect(curX, startY, buttonWidths[i], btnHeight, 8, 8);
			g.setColor(borderColor);
			g.drawRoundRect(curX, startY, buttonWidths[i], btnHeight, 8, 8);

			// Content starts half the spare gap inside the button; arrow-only buttons get one
			// extra pixel.
			int textX = curX + buttonGap / 2;
			if (buttonLabels[i] == null) {
				textX++;
			}
			// The previous arrow goes before its label and the next arrow after its label.
			if (i == 0) {
				g.drawImage(arrowImages[i], textX - 1, startY + 1, Graphics.LEFT
						| Graphics.TOP);
				textX = textX + arrowImages[i].getWidth() + 1;
			}
			if (buttonLabels[i] != null) {
				g.drawString(buttonLabels[i], textX, startY + textYOffset,
						Graphics.LEFT | Graphics.TOP);
				textX = textX + 1
						+ font.charsWidth(
								buttonLabels[i].toCharArray(), 0,
								buttonLabels[i].length());
			}
			if (i == 1) {
				g.drawImage(arrowImages[i], textX - 1, startY + 1, Graphics.LEFT
						| Graphics.TOP);
			}
			// The next button starts 2 px after the previous one.
			startX = startX + buttonWidths[i] + 2;
		}
	}

	public static boolean handleNavigationTap(MainCanvas canvas, int x, int y) {
		// With no button row, no tap is handled and false is returned.
		if (buttonHeight <= 0)
			return false;
		int startY = contentTop + contentHeight + pageMargin;
		int startX = buttonWidths[0] + pageMargin;
		if (y < startY)
			return false;
		// Any tap at or below the button row counts: left of startX moves back, otherwise forward.
		// reloadPage then clamps the offset into range, so going back from 0 stays at 0.
		if (x < startX) {
			canvas.page.offset--;
		} else {
			canvas.page.offset++;
		}
		reloadPage(canvas);
		canvas.repaint();
		return true;
	}

	/**
	 * Returns {direction code, distance} for a drag from start to end, or {0, 0} when the drag is
	 * too short or the start is negative.
	 */
	public static int[] computeFlingVector(int minDistance, int startX,
			int startY, int endX, int endY) {
		int[] result = new int[] { 0, 0 };
		if (startX < 0 || startY < 0)
			return result;
		boolean positiveX = false;
		boolean positiveY = false;
		boolean hasX = true;
		boolean hasY = true;
		if (startX < endX)
			positiveX = true;
		if (startY < endY)
			positiveY = true;

		int deltaX = positiveX ? endX - startX : startX
				- endX;
		int deltaY = positiveY ? endY - startY : startY
				- endY;
		// Movement shorter than minDistance on both axes is not a fling.
		if (deltaX < minDistance && deltaY < minDistance)
			return result;
		// An axis is dropped when the other axis is more than twice as long; e.g. dx 50 and dy 20
		// gives 40 < 50, so the vertical part is dropped.
		if (deltaY * 2 < deltaX)
			hasY = false;
		if (deltaX * 2 < deltaY)
			hasX = false;
		// Diagonal codes: down-right 3, up-left -3, up-right 5, down-left -5.
		if (hasX && hasY) {
			if (positiveX == positiveY) {
				result[0] = 3;
			} else {
				result[0] = 5;
			}
			if (!positiveX)
				result[0] *= -1;
		} else if (hasX) {
			// Horizontal gives ±7 and vertical ±1, with the sign following the direction of
			// movement.
			result[0] = 7 * (positiveX ? 1 : -1);
		} else {
			result[0] = 1 * (positiveY ? 1 : -1);
		}
		// The distance is deltaX whenever the horizontal part is kept, diagonals included.
		if (hasX) {
			result[1] = deltaX;
		} else {
			result[1] = deltaY;
		}
		return result;
	}

	public static void paintPage(MainCanvas canvas,
			Graphics g) {
		// Clears the pending-repaint flag, since this pass paints everything.
		AppState.instance.repaintPending = false;
		if (canvas.page != null && canvas.page.elements != null) {
			canvas.selectedIndex = -1;
			if (!pendingRefresh) {
				drawTitleBar(
						canvas,
						g,
						canvas.page.encoding,
						canvas.page.offset + 1,
						canvas.page.getCount(),
						canvas.page);
			}
			drawItems(canvas,
					g,
					canvas.page.elements,
					pageMargin,
					contentTop,
					contentWidth,
					contentHeight);
			// The button row exists only when initLayout created it.
			if (buttonHeight <= 0)
				return;
			drawPageButtons(canvas, g);
		} else if (!canvas.dirty) {
			if (canvas.fullScreen) {
				AppState.instance.switchToNextForm();
			} else {
				new XmlPageTask('y', "index", false, null)
						.execute(canvas);
			}
		}
	}

	public static void initLayout(int canvasWidth, int canvasHeight, Image headerIcon) {
		// The header is at least font height + 4 and at least 20, and grows to icon height + 4;
		// e.g. font 14 gives 18, which is raised to 20, and a 24 px icon then raises it to 28.
		headerHeight = font.getHeight() + 4;
		if (headerHeight < 20)
			headerHeight = 20;
		if (headerIcon == null) {
			headerIcon = Resources.getImage(1);
		}
		if (headerIcon != null) {
			if (headerHeight < headerIcon.getHeight() + 4) {
				headerHeight = headerIcon.getHeight() + 4;
			}
		}
		// For a 240x320 canvas with a 20 px header: contentWidth 232, contentHeight 320 - 12 - 20
		// = 288, contentTop 28.
		contentWidth = canvasWidth - pageMargin * 2;
		contentHeight = canvasHeight - pageMargin * 3
				- headerHeight;
		contentTop = headerHeight + pageMargin * 2;
		// The list settings handler is created once and registered in slot 5; later calls keep it.
		if (PageLoader.lineHandler == null) {
			PageLoader.lineHandler = new ListSettings();
			PageLoader.handlers[5] = PageLoader.lineHandler;
		}
		// Reset on every layout pass so buttons exist only when the condition below holds.
		buttonHeight = -1;
		// page navigation buttons below the content
		if (KeyCodes.getInt(16) != 1 && navigationEnabled) {
			arrowImages[0] = Resources.getImage(5);
			arrowImages[1] = Resources.getImage(27);
			int extraGap = 0;
			// Width left for labels after both arrows and 4 px of spacing.
			int naviWidth = contentWidth
					- arrowImages[0].getWidth() * 2 - 4;
			buttonLabels[0] = Resources
					.getString(Resources.LABEL_PREVIOUS);
			buttonLabels[1] = Resources
					.getString(Resources.LABEL_NEXT);
			buttonWidths[0] = font.stringWidth(buttonLabels[0]);
			buttonWidths[1] = font.stringWidth(buttonLabels[1]);
			// If both labels do not fit, the buttons show arrows only.
			if (buttonWidths[0] + buttonWidths[1] + 2 >= naviWidth) {
				buttonLabels[0] = null;
				buttonLabels[1] = null;
				buttonWidths[0] = 0;
				buttonWidths[1] = 0;
			}
			// The leftover width is split between the two buttons; e.g. naviWidth 200 with labels
			// of 60 and 40 gives a gap of 50.
			buttonGap = (naviWidth - (buttonWidths[0] + buttonWidths[1]))
					/ 2;
			buttonHeight = arrowImages[0].getHeight();
			if (buttonHeight < 18)
				buttonHeight = 18;
			if (buttonHeight < font.getHeight())
				buttonHeight = font.getHeight();
			// Each final width is label + arrow + 1 + gap, with both using the width of the first
			// arrow.
			buttonWidths[0] += arrowImages[0].getWidth() + 1 + buttonGap;
			buttonWidths[1] += arrowImages[0].getWidth() + 1 + buttonGap;
			// The content area shrinks to make room for the button row plus a margin.
			contentHeight -= buttonHeight + pageMargin;
			return;
		}
	}

	public static void drawTitleBar(Canvas canvas,
			Graphics g, String title, int current, int total, Page activePage) {
		Image iconImage = null;
		String pageLabel = "";
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		Font font = PageListRenderer.font;
		g.setFont(font);
		// The icon is decoded from page data when iconBlobIndex is 0 or more, and otherwise loaded
		// by resource id.
		if (activePage != null) {
			if (activePage.iconBlobIndex >= 0) {
				iconImage = ImageTags.createImageFromBytes(
						activePage.getData(activePage.iconBlobIndex),
						1);
			} else {
				iconImage = Resources.getImage(activePage.iconId);
			}
			// The "current/total" label is shown only for multi-item pages, and "?" is appended
			// when the page has a listener.
			if (total > 1) {
				pageLabel = current + "/" + total;
			}
			if (activePage.listener != null)
				pageLabel = pageLabel + "?";
		}
		// Layout is recomputed with this icon so the header is tall enough for it.
		initLayout(canvasWidth, canvasHeight, iconImage);
		int pageLabelWidth = font.stringWidth(pageLabel)
				+ 6;
		int titleRight = 0;
		int titleLeft = 0;
		titleLeft += pageMargin + 2;
		// titleRight is where the page label area begins.
		titleRight = canvasWidth - pageMargin
				- pageLabelWidth;
		int textY = pageMargin + headerHeight / 2
				- font.getHeight() / 2;
		g.setColor(disabledColor);
		// Fills the whole canvas, so painting the title bar also clears the screen behind the
		// content.
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(headerColor);
		g.fillRoundRect(pageMargin, pageMargin, canvasWidth
				- pageMargin * 2, headerHeight, 10, 10);
		// without a title the icon is centered
		if (title.length() <= 0 && iconImage != null) {
			titleLeft = titleRight / 2 + pageMargin
					- iconImage.getWidth() / 2;
		}
		if (iconImage != null) {
			g.drawImage(iconImage, titleLeft, pageMargin
					+ headerHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		g.setColor(borderColor);
		g.drawRoundRect(pageMargin, pageMargin, canvasWidth
				- pageMargin * 2, headerHeight, 10, 10);
		// After the icon is drawn, the title text starts 4 px to its right.
		if (iconImage != null) {
			titleLeft += iconImage.getWidth() + 4;
		}
		g.setColor(titleTextColor);
		if (pageLabel.length() > 0)
			g.drawString(pageLabel, canvasWidth - pageMargin
					- pageLabelWidth + 3, textY,
					Graphics.LEFT | Graphics.TOP);
		// Clips the title to the space left of the page label; drawItems later resets the clip.
		g.setClip(titleLeft,
				0,
				titleRight - titleLeft - 4,
				headerHeight);
		g.drawString(title, titleLeft, textY, Graphics.LEFT
				| Graphics.TOP);
		// Marks the title as drawn, so paintPage skips it until a reload clears the flag.
		pendingRefresh = true;
	}

	private static void drawItems(MainCanvas canvas,
			Graphics graphics, Element[] elements, int left, int top, int width,
			int height) {
		Page page = canvas.page;
		int scrollOffset = canvas.scrollOffset;
		// The drawing origin is shifted by scrollOffset, which is zero or negative as the user
		// scrolls down.
		int[] contentOffset = new int[] { left + marginX,
				top + marginY + scrollOffset };
		int startY = contentOffset[1];
		graphics.setClip(0, 0, canvas.getWidth(),
				canvas.getHeight());

		graphics.setColor(page.style.backgroundColor);
		graphics.fillRoundRect(left, top, width, height, 10, 10);
		graphics.setColor(borderColor);
		graphics.drawRoundRect(left, top, width, height, 10, 10);
		// Element drawing is clipped inside the rounded border.
		graphics.setClip(left + 1, top + 1, width - 1, height - 1);
		graphics.setColor(page.style.fontColor);
		graphics.setFont(page.pageFont);
		int curX = contentOffset[0];
		int curY = contentOffset[1];
		canvas.selectedIndex = -1;
		int clipHeight = height;
		// viewTop is the scroll position, as a positive top of the view in content
		// coordinates.
		int viewTop = -(startY) + top;
		int endVisible = 0;
		for (int i = 0; i < elements.length; i++) {
			try {
				int elementBottom = 0;
				int elementTop = 0;
				Element element = elements[i];
				// Reset for every element, including null ones, so after the loop it reflects only
				// the last element.
				endVisible = 0;
				if (element == null)
					continue;
				elementBottom = element.owner.getBottom(element);
				elementTop = element.owner.getTop(element);
				// An element is rendered when its bottom or its top lies inside the view, when it
				// spans the whole view, or when it is focusable and starts above the view. Every
				// element gets the same origin because positions come from its owner.
				if ((elementBottom < viewTop + clipHeight && elementBottom > viewTop)
						|| (elementTop > viewTop && elementTop < viewTop
								+ clipHeight)
						|| (element.owner.isFocusable() && elementTop < viewTop)
						|| (elementTop < viewTop && viewTop
								+ clipHeight < elementBottom)) {
					element.owner.render(element, graphics, curX, curY,
							canvas);
					if (elementBottom < clipHeight + viewTop) {
						endVisible = 1;
					}
				}
			} catch (Exception e) {
				ArrayUtils.logError(e, "DC paint element");
			}
		}
		// The end-of-content line near the canvas bottom appears only when the last element ends
		// inside the view.
		if (endVisible != 0) {
			graphics.setGrayScale(0);
			int lineY = canvas.getHeight() - pageMargin - 3;
			graphics.drawLine(contentOffset[0],
					lineY,
					contentOffset[0] + contentWidth
							- marginX * 2 - gapWidth,
					lineY);
		}
		// The border is redrawn over anything elements painted across it.
		graphics.setColor(borderColor);
		graphics.drawRoundRect(left, top, width, height, 10, 10);
		// The scrollbar starts below itemHeight when the style is visible, and 10 px down
		// otherwise.
		int scrollTop = (page.style.visible) ? PageLoader.lineHandler.itemHeight
				: 10;
		drawScrollbar(graphics,
				canvas,
				left + width - 3,
				top + scrollTop,
				height - scrollTop - 10,
				height);
	}

	public static void showPage(MainCanvas canvas, Page page, String id) throws Exception {
		int index;
		// Stops any previous reload thread before anything else.
		stopPageLoader();
		// An empty or null page throws before the canvas is touched.
		if (page == null || page.getCount() <= 0)
			throw new Exception(
					Resources.getString(Resources.MSG_EMPTY_PAGE));
		// dirty stays true during setup so paintPage does not start a fetch meanwhile.
		canvas.dirty = true;
		if (canvas.page != null) {
			closePage(canvas);
		}
		canvas.setFullScreenMode(true);
		canvas.page = page;
		// The starting offset defaults to the page's stored line.
		page.offset = page.line;
		if (page.store != null) {
			page.store.open();
		}
		// id is looked up first as an anchor name, mapped to a page index through anchorPages, and
		// otherwise read as a number; a negative result keeps the stored line.
		if (id != null) {
			index = ArrayUtils.indexOf(page.anchorNames,
					id);
			int targetValue;
			if (index >= 0) {
				targetValue = page.anchorPages[index];
			} else {
				targetValue = ArrayUtils.parseInt(id, -1);
			}
			if (targetValue >= 0)
				page.offset = targetValue;
		}
		// When the page gains or loses multiple items, navigation is toggled and pendingRefresh
		// cleared, so the next paint reruns initLayout and rebuilds or drops the buttons.
		if (page.getCount() > 1 != navigationEnabled) {
			pendingRefresh = false;
			navigationEnabled = page.getCount() > 1;
		}
		// Shuffling happens before reloadPage so the offset is mapped through the new order.
		shuffleItems(page);
		reloadPage(canvas);

		canvas.dirty = false;
		if (canvas.fullScreen) {
			page.selectedIndex = 0;
			// In full-screen mode the first element is expected to be a Panel; any other
			// type throws a ClassCastException here.
			Panel firstPanel = (Panel) page.elements[0];
			firstPanel.state = 1;
			firstPanel.selected = true;
		}
		// A reload thread runs only with a positive interval, a url and a non-empty action.
		if (page.reloadSeconds > 0 && page.url != null
				&& !ArrayUtils.isEmpty(page.action)) {
			pageLoader = new EvalHandler(page.label,
					canvas, page.reloadSeconds);
			pageLoader.start();
		}
	}

	// Shuffles the item order inside each configured [start, end) range.
	public static void shuffleItems(Page page) {
		// borders is read as flat [start, end) pairs.
		int[] pairs = page.style.borders;
		// With fewer than two entries, selectedIds is left untouched and no shuffle happens.
		if (pairs == null || pairs == null || pairs.length <= 1)
			return;
		// Starts from the identity order; ranges outside any pair keep it.
		page.selectedIds = new int[page.getCount()];
		for (int i = 0; i < page.selectedIds.length; i++) {
			page.selectedIds[i] = i;
		}
		for (int i = 0; i < pairs.length; i += 2) {
			// Empty or inverted ranges are skipped.
			if (pairs[i + 1] <= pairs[i])
				continue;
			int[] rangeIds = new int[pairs[i + 1] - pairs[i]];
			Random rand = new Random();
			System.arraycopy(page.selectedIds, pairs[i], rangeIds,
					0, rangeIds.length);
			int[] chosenSlots = new int[rangeIds.length];
			int[] shuffled = new int[rangeIds.length];
			for (int j = 0; j < chosenSlots.length; j++) {
				chosenSlots[j] = -1;
			}
			// Each slot comes from the first two digits of a random int, or from its first digit
			// when that number is larger than the range. It then steps down, wrapping to the last
			// slot, until it reaches an unused slot inside the range; e.g. length 5 with digits
			// "73" gives 7, then 6 and 5 are out of range, and 4 is taken if free.
			for (int offset = 0; offset < chosenSlots.length; offset++) {
				String digits = "" + Math.abs(rand.nextInt());
				if (digits.length() > 2) {
					digits = digits.substring(0, 2);
				}
				int slot = Integer.parseInt(digits);
				if (slot > chosenSlots.length) {
					slot = Integer.parseInt(digits.substring(0, 1));
				}
				while (true) {
					int usedAt = ArrayUtils.indexOf(chosenSlots, slot);
					if (usedAt >= 0 || slot >= chosenSlots.length) {
						slot--;
						if (slot < 0) {
							slot = chosenSlots.length - 1;
						}
					} else
						break;
				}
				chosenSlots[offset] = slot;
				shuffled[offset] = rangeIds[slot];
			}
			// The permuted ids replace the range in the identity order.
			System.arraycopy(shuffled, 0, page.selectedIds,
					pairs[i], shuffled.length);
		}
	}

	/**
	 * Only asks the thread to stop by clearing running; it does not wait for the thread.
	 */
	public static void stopPageLoader() {
		if (pageLoader != null) {
			pageLoader.running = false;
		}
		pageLoader = null;
	}

	public static void closePage(MainCanvas canvas) {
		stopPageLoader();
		Page page = canvas.page;
		if (page == null)
			return;
		// Listener stop and element detach share one try, so a failure is logged and the rest of
		// the cleanup continues.
		try {
			if (page.listener != null) {
				page.listener.stop();
			}
			closeElements(page, canvas);
		} catch (Exception e) {
			ArrayUtils.logException(e);
		}
		if (page.lineBreaks != null)
			KeyCodes.release(page);
		// The current offset is written at 8 in the store, then the store is committed, closed and
		// dropped.
		if (page.store != null) {
			RecordPageStore.writeInt(8,
					page.offset, page.store);
			page.store.commit();
			page.store.close();
			page.store = null;
		}
		// The backing is detached and its recordId removed from KeyCodes.activeEntries.
		if (page.backing != null) {
			try {
				page.backing.setOwner(null);
				int index = ArrayUtils.indexOf(
						KeyCodes.activeEntries,
						page.backing.recordId);
				KeyCodes.activeEntries = ArrayUtils
						.removeLongAt(KeyCodes.activeEntries, index);
			} catch (Exception ex) {
				ArrayUtils.logException(ex);
			}
			page.backing = null;
		}
		canvas.page = null;
	}

	public static void reloadPage(MainCanvas canvas) {
		// Clears the flag so the next paint redraws the title bar.
		pendingRefresh = false;
		Page page = canvas.page;
		// Old elements are detached before new ones are built.
		closeElements(page, canvas);
		// Clamps the offset into range; e.g. with 5 items, 7 becomes 4 and -1 becomes 0.
		if (page.offset >= page.getCount()) {
			page.offset = page.getCount() - 1;
		}
		if (page.offset < 0)
			page.offset = 0;
		int targetIndex = page.offset;
		// The offset is mapped through the shuffle order, falling back to the raw offset when the
		// mapped value is out of range.
		if (page.selectedIds != null && targetIndex < page.selectedIds.length) {
			targetIndex = page.selectedIds[targetIndex];
		}
		if (targetIndex < 0 || targetIndex >= page.getCount()) {
			targetIndex = page.offset;
		}
		page.elements = page.getElements(targetIndex,
				canvas.fullScreen);
		KeyHandler.collectVisible(page, canvas);
		if (page.store != null) {
			// Records the displayed index in the page's store.
			RecordPageStore.addIndexEntry(page.store, targetIndex);
		}
		page.selectedIndex = -1;
		// Each reload starts scrolled to the top.
		canvas.scrollOffset = 0;
		PageLoader.attachElements(canvas, page.elements);
	}

	public static void closeElements(Page page, MainCanvas canvas) {
		if (page == null || page.elements == null)
			return;
		// Each element is detached on its own so one failure does not stop the rest.
		for (int i = 0; i < page.elements.length; i++) {
			try {
				if (page.elements[i] != null) {
					page.elements[i].owner.onDetach(
							page.elements[i], canvas);
				}
			} catch (Exception e) {
				ArrayUtils.logError(e, "DC closing element");
			}
		}
	}

	public static int getItemWidth(MainCanvas canvas) {
		// e.g. contentWidth 232 gives 232 - 6 - 3 - 1 = 222.
		return contentWidth - marginX * 2 - gapWidth
				- 1;
	}

	public static void enterFullScreen(Canvas canvas) {
		canvas.setFullScreenMode(true);
	}

	public static void paintOverlay(Canvas canvas, Graphics g) {

	}
}
