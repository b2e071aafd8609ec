/*
 * Builds and drives an icon menu on the shared MenuCanvas. addItem appends each item to parallel
 * arrays (enabled flag, image ids, images, labels, tasks) and to one of the int arrays in groups.
 * init fills these from the static slot arrays and records each item index. show calls
 * updateEnabledItems, which switches the page-dependent items on or off. paintMenu draws the
 * selected item large in the centre, neighbouring groups to the left and right, and the rest of
 * its group below, storing each hit rectangle. handleKey and handlePointer move the selection
 * through findNextItem and findNeighbour or run the selected task.
 */
package com.zalvodor.app.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.core.source.impl.ForwardingTask;
import com.zalvodor.core.source.impl.ReportTask;
import com.zalvodor.core.source.impl.SaveTask;
import com.zalvodor.core.source.impl.ToggleTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Navigator {

	/**
	 * Each slot holds [0], the negated group index that init matches, and [1], the item index
	 * returned by addItem. The back and popup slots go in group 2, report, save and toggle in
	 * group 3, page zero, start, settings, help and contact in group 1, and exit in group 4.
	 */
	public static int[] backSlot = new int[] { -2, 0 };
	public static int[] popupSlot = new int[] { -2, 0 };
	public static int[] reportSlot = new int[] { -3, 0 };
	public static int[] saveSlot = new int[] { -3, 0 };
	public static int[] toggleSlot = new int[] { -3, 0 };
	public static int[] pageZeroSlot = new int[] { -1, 0 };
	public static int[] startSlot = new int[] { -1, 0 };
	public static int[] settingsSlot = new int[] { -1, 0 };
	public static int[] helpSlot = new int[] { -1, 0 };
	public static int[] contactSlot = new int[] { -1, 0 };
	public static int[] exitSlot = new int[] { -4, 0 };
	/**
	 * Cleared by show. While it is false, the next paintMenu redraws the page and dotted backdrop
	 * and resets the selection to item 0.
	 */
	public static boolean painted = false;
	/**
	 * Number of groups looked up on each side of the selected item. paintMenu may show one fewer
	 * when the two sides meet.
	 */
	public static int visibleCount = 2;
	public static int gap = 5;
	public static int padding = 3;

	 /**
	  * Set by init from AppState.instance and read by every other method, so init must run first.
	  */
	 static AppState current;

	public static void init() {
		current = AppState.instance;

		MenuCanvas menu = current.menu;
		MainCanvas mainForm = current.mainForm;
		// Group 0 holds only the home entry added first, and the loop fills groups 1 to 4. With
		// this order the items get indices home 0, start 1, page zero 2, settings 3, help 4,
		// contact 5, back 6, popup 7, report 8, save 9, toggle 10, exit 11.
		int groupCount = 5;
		menu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL); // small bold system font

		// add the tasks

		// add mainform entry
		addItem(Resources.getString(Resources.STR_HOME), null, 24, null, -1,
				null, null, 0);

		// An item joins group i when its slot's first entry equals -i. The order of these checks
		// fixes the order of items inside a group.
		for (int i = 1; i < groupCount; i++) {
			int negatedGroup = -1 * i;
			if (negatedGroup == startSlot[0]) {
				startSlot[1] = addItem(
						Resources.getString(Resources.STR_START),
						null,
						4,
						null,
						-1,
						new XmlPageTask("y", // state
								"index.xml"), // URL
						mainForm, i);
			}
			if (negatedGroup == pageZeroSlot[0]) {
				pageZeroSlot[1] = addItem(Resources.getString(Resources.STR_PAGE_0),
						null, 21, null, -1, new XmlPageTask("0",
								"0"), mainForm, i);
			}

			if (negatedGroup == settingsSlot[0]) {
				settingsSlot[1] = addItem(Resources.getString(Resources.STR_SETTINGS),
						null, 13, null, -1, new XmlPageTask("y", // state
								"einstellungen.xml"), // URL
						mainForm, i);
			}

			if (negatedGroup == helpSlot[0]) {
				helpSlot[1] = addItem(Resources.getString(Resources.STR_HELP),
						null, 10, null, -1, new XmlPageTask("y", // state
								"help.xml"), // URL
						mainForm, i);
			}

			if (negatedGroup == contactSlot[0]) {
				contactSlot[1] = addItem(Resources.getString(Resources.STR_CONTACT),
						null, 16, null, -1, new XmlPageTask("y", // state
								"kontakt.xml"), // URL
						mainForm, i);
			}

			if (negatedGroup == backSlot[0]) {
				backSlot[1] = addItem(
						Resources.getString(Resources.STR_BACK),
						null,
						7, // zurück
						null,
						-1,
						new XmlPageTask("n", // state
								"-1"), // URL
						null, i);
			}
			if (negatedGroup == popupSlot[0]) {
				popupSlot[1] = addItem(
						Resources.getString(Resources.STR_POPUP),
						null,
						9, // popup
						null,
						-1,
						new XmlPageTask("n", // state
								"popup"), // POPUP
						null, i);
			}
			if (negatedGroup == reportSlot[0]) {
				reportSlot[1] = addItem(Resources.getString(Resources.STR_REPORT),
						null, 8, null, -1, new ReportTask(), // anzeigen
						null, i);
			}

			if (negatedGroup == saveSlot[0]) {
				saveSlot[1] = addItem(Resources.getString(Resources.STR_SAVE),
						null, 11, null, -1, new SaveTask(), null, i);
			}

			if (negatedGroup == toggleSlot[0]) {
				toggleSlot[1] = addItem(Resources.getString(Resources.STR_TOGGLE),
						null, 22, null, -1, new ToggleTask(true), null, i);
			}

			if (negatedGroup == exitSlot[0]) {
				exitSlot[1] = addItem(
						Resources.getString(Resources.STR_EXIT),
						null,
						14, // exit
						null,
						-1,
						new XmlPageTask("y", // state
								"exit"), // URL
						null, i);
			}
		}

		// The label width starts at the width of image 4 and grows to the widest label in the menu
		// font. paintMenu sizes the label box from it.
		menu.maxLabelWidth = Resources.getImage(4)
				.getWidth();
		for (int i = 0; i < menu.labels.length; i++) {
			menu.maxLabelWidth = Math.max(menu.maxLabelWidth, menu.font
					.stringWidth(menu.labels[i]));
		}

	}

	// update which items are enabled for the given page
	private static void updateEnabledItems(MainCanvas pageCanvas, int attempt) {
		MenuCanvas menu = current.menu;

		try {
			menu.pageCanvas = pageCanvas;

			// Only the back, popup, report, save and toggle slots depend on the page. The others keep
			// the enabled state addItem gave them.
			menu.enabled[backSlot[1]] = false;
			menu.enabled[popupSlot[1]] = false;
			menu.enabled[reportSlot[1]] = false;
			menu.enabled[saveSlot[1]] = false;
			menu.enabled[toggleSlot[1]] = false;
			// A null canvas or a canvas without a page leaves all five page-dependent items off.
			if (pageCanvas == null)
				return;

			if (pageCanvas.page == null)
				return;

			Page shownPage = pageCanvas.page;
			// Back and popup need a page count above 1.
			if (shownPage.getCount() > 1) {
				menu.enabled[backSlot[1]] = true;
				menu.enabled[popupSlot[1]] = true;
			}
			// FLAG_MAP takes precedence: with it set, saveSlot stays disabled even if FLAG_HIDDEN is
			// also set.
			if ((shownPage.flags & PageLoader.FLAG_MAP) == PageLoader.FLAG_MAP) {
				menu.enabled[toggleSlot[1]] = true;
				menu.enabled[reportSlot[1]] = true;
			} else if ((shownPage.flags & PageLoader.FLAG_HIDDEN) == PageLoader.FLAG_HIDDEN)
				menu.enabled[saveSlot[1]] = true;
			// FLAG_FOOTER enables reportSlot regardless of the other flags.
			if ((shownPage.flags & PageLoader.FLAG_FOOTER) == PageLoader.FLAG_FOOTER) {
				// Example: FLAG_HIDDEN with FLAG_FOOTER enables save and report and leaves toggle
				// off.
				menu.enabled[reportSlot[1]] = true;
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			// if this is not resolved after one retry, just give up
			if (attempt > 10) {
				e.printStackTrace();
				return;
			}

			// remove everything
			menu.groups = new int[][] {};
			menu.enabled = null;
			menu.imageIds = null;
			menu.altImageIds = null;
			menu.images = null;
			menu.altImages = null;
			menu.labels = null;
			menu.tasks = null;
			// Rebuilds every array from scratch and retries with attempt 99, so a second
			// out-of-range index takes the give-up branch instead of recursing again.
			init();
			updateEnabledItems(pageCanvas, 99);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void show(MainCanvas pageCanvas) {
		// Attempt 0 allows one rebuild. Clearing painted makes the next paint redraw the backdrop
		// and reset the selection.
		updateEnabledItems(pageCanvas, 0);
		painted = false;
	}

	public static void showAndDisplay(MainCanvas pageCanvas) {
		show(pageCanvas);
		// The menu canvas is shown only after its enabled items match the page.
		current.display.setCurrent(current.menu);

	}

	public static void navigate(MainCanvas pageCanvas) {
		showAndDisplay(pageCanvas);
	}

	public static void paintMenu(Graphics g) {
		MenuCanvas m = current.menu;

		int width = m.getWidth();
		int height = m.getHeight();
		int centerX = width / 2;
		int centerY = 0; // this is later on recalculated

		// paint the background only the first time.
		if (!painted) {
			// paint the underlying page.
			if (m.pageCanvas != null) {
				PageListRenderer.pendingRefresh = false;
				PageListRenderer.paintPage(m.pageCanvas, g);
				PageListRenderer.pendingRefresh = false;
			}

			g.setGrayScale(128);
			g.setClip(0, 0, m.getWidth(), m.getHeight());
			// Dims the page with 2-by-2 grey dots every 8 pixels, starting 5 pixels in.
			for (int i = 5; i < width; i += 8) {
				for (int j = 5; j < height; j += 8) {
					g.fillRect(i, j, 2, 2);
				}
			}

			painted = true;
			// cachedIndex -2 matches no item, so the selected image below is looked up fresh. The
			// selection then falls to item 0.
			m.selected = -1;
			m.cachedIndex = -2;
		}

		if (m.selected < 0)
			m.selected = 0;

		int index = m.selected;

		// The selected item uses its alternate image. cachedImage and cachedIndex let a later call
		// for the same index reuse it.
		m.cachedImage = getItemImage(index, m, true);
		m.cachedIndex = index;

		int w = m.cachedImage.getWidth();
		int h = m.cachedImage.getHeight();
		Font font = m.font;

		int n = visibleCount;

		Image[] leftImages = new Image[n];
		Image[] rightImages = new Image[n];
		// Example with init's groups and home selected: the left walk reaches group 4, then group
		// 3; the right walk reaches group 1, then group 2. Each step takes the group's first
		// enabled item and skips groups that have none.
		int item = index;
		int rightItem = index;

		// Each slot holds left, top, right, bottom and the item index. The rectangle is filled in
		// when the image is drawn, and handlePointer reads it.
		m.leftSlots = new int[n][];
		m.rightSlots = new int[n][];

		// look visibleCount groups to either side
		for (int i = 0; i < n; i++) {
			// 0=left
			if (item >= 0)
				item = findNextItem(0, item, m);
			if (item >= 0)
				leftImages[i] = getItemImage(item, m, false);

			// 1=right
			if (rightItem >= 0)
				rightItem = findNextItem(1, rightItem, m);
			if (rightItem >= 0)
				rightImages[i] = getItemImage(rightItem, m, false);

			// Once findNextItem returns -1 on a side, that side stops walking, so its later images
			// stay null and its slots keep item -1.
			m.leftSlots[i] = new int[5];
			m.rightSlots[i] = new int[5];

			m.leftSlots[i][4] = item;
			m.rightSlots[i][4] = rightItem;
		}

		// fix collision
		if (n > 1 && leftImages[0].equals(rightImages[n - 1])) {
			// Dropping n hides the outermost pair when both sides have reached the same image.
			n = n - 1;
		}
		// with four groups the outermost one is reached from both sides
		if (n > 1 && leftImages[n - 1].equals(rightImages[n - 1])) {
			n = n - 1;
		}

		// the other enabled items of the current group, shown below
		Image[] bottom = new Image[findNextItem(-2, index, m) - 1];
		// The count is one fewer than the enabled items in the selected item's group, since the
		// selected item sits in the centre. Example: with home selected, group 0 has one item, so
		// nothing goes below. With settings selected, four items go below.
		m.bottomSlots = new int[bottom.length][];

		int bottomHeight = 0;
		item = index;

		for (int i = 0; i < bottom.length; i++) {
			if (item >= 0)
				item = findNextItem(3, item, m);
			// Direction 3 steps to the next enabled item in the group and wraps past the end. From
			// settings (3) this gives help, contact, start, page zero.
			if (item >= 0) {
				bottom[i] = getItemImage(item, m, false);
				if (bottom[i] != null)
					bottomHeight += bottom[i].getWidth() + gap;
			}
			m.bottomSlots[i] = new int[5];
			m.bottomSlots[i][4] = item;
		}

		// The label box is 20 pixels wider than the widest label, at least 150 pixels and at most
		// 10 less than the canvas width. The icon column is a fixed 120 pixels tall.
		int cmdWidth = m.maxLabelWidth + 20;
		int cmdHeight = 120;
		if (cmdWidth < 150)
			cmdWidth = 150;
		if (cmdWidth > m.getWidth())
			cmdWidth = m.getWidth() - 10;

		centerY = (height - cmdHeight) / 2; // center

		// totalWidth wraps the big icon with 2 pixels and one gap per side. totalHeight fits the
		// label, the icon, 4 pixels and three gaps. Example: a 40-pixel icon with gap 5 gives
		// totalWidth 54.
		int totalWidth = w + 4 + gap * 2;
		int totalHeight = font.getHeight() + h + 4 + gap * 3;

		// draw background
		g.setColor(0xffffff);
		// The wide label box and the narrow column overlap at the top and form a T. Both are
		// filled, outlined, and then refilled white inside the overlap.
		g.fillRoundRect((width - cmdWidth) / 2, centerY, cmdWidth, totalHeight,
				15, 15);

		g.fillRoundRect(width / 2 - totalWidth / 2, centerY, totalWidth,
				cmdHeight, 15, 15);
		g.setGrayScale(0);
		g.drawRoundRect(width / 2 - totalWidth / 2, centerY, totalWidth,
				cmdHeight, 15, 15);
		g.drawRoundRect((width - cmdWidth) / 2, centerY, cmdWidth, totalHeight,
				15, 15);

		// clear the overlapping border lines
		g.setColor(0xffffff);
		g.fillRect(width / 2 - totalWidth / 2 + 1, centerY + 5, totalWidth - 1,
				totalHeight);
		g.fillRect(width / 2 - totalWidth / 2, centerY + 1, totalWidth + 5,
				totalHeight - 1);

		// Everything drawn after this is clipped to the label box width and the column height.
		g.setClip((width - cmdWidth) / 2, centerY, cmdWidth, cmdHeight);
		g.setGrayScale(0);
		int leftOffset, rightOffset;
		int y = centerY;

		y = y + gap;
		// draw label
		g.setFont(font);
		g.drawString(m.labels[index], width / 2, y, Graphics.TOP
				| Graphics.HCENTER);
		// draw big icon
		y = y + font.getHeight() + gap;
		g.drawImage(m.cachedImage, centerX, y + h / 2, Graphics.VCENTER
				| Graphics.HCENTER);
		// selectionRect holds left, top, right and bottom of the big icon. handlePointer runs the
		// selected task when a touch lands inside it.
		m.selectionRect = new int[] { centerX - w / 2, y, centerX + w / 2,
				y + h };

		y = y + h / 2; // switch to center

		// Side items are laid out outward from the big icon. Example: with a 40-pixel icon and gap
		// 5, a first left image 30 pixels wide spans centerX-55 to centerX-25, and leftOffset
		// becomes 60 for the next image.
		leftOffset = w / 2 + gap;
		rightOffset = w / 2 + gap;

		// paint left and right items
		for (int i = 0; i < n; i++) {
			if (leftImages[i] != null) {

				int lh = leftImages[i].getHeight();
				int lw = leftImages[i].getWidth();
				m.leftSlots[i][2] = centerX - leftOffset;
				m.leftSlots[i][0] = m.leftSlots[i][2] - lw;
				m.leftSlots[i][1] = y - lh / 2;
				m.leftSlots[i][3] = y + lh / 2;
				g.drawImage(leftImages[i], centerX - leftOffset - lw / 2, y, Graphics.VCENTER
						| Graphics.HCENTER);
				leftOffset += lw + gap;

			}

			if (rightImages[i] != null) {

				int rh = rightImages[i].getHeight();
				int rw = rightImages[i].getWidth();
				m.rightSlots[i][0] = centerX + rightOffset;
				m.rightSlots[i][2] = m.rightSlots[i][0] + rw;
				m.rightSlots[i][1] = y - rh / 2;
				m.rightSlots[i][3] = y + rh / 2;
				g.drawImage(rightImages[i], centerX + rightOffset + rw / 2, y, Graphics.VCENTER
						| Graphics.HCENTER);
				rightOffset += rw + gap;

			}

		}

		// down icons
		y += h / 2 + gap;
		// y moves from the big icon's centre to one gap below it, and bottom items stack downward
		// from there.
		for (int i = 0; i < bottom.length; i++) {
			if (bottom[i] != null) {

				int lh = bottom[i].getHeight();
				int lw = bottom[i].getWidth();
				m.bottomSlots[i][2] = centerX + lw / 2;
				m.bottomSlots[i][0] = centerX - lw / 2;
				m.bottomSlots[i][1] = y;
				m.bottomSlots[i][3] = y + lh;
				g.drawImage(bottom[i], centerX, y + lh / 2, Graphics.VCENTER
						| Graphics.HCENTER);
				y += lh + gap;

			}
		}

	}

	/**
	 * When selected is set, the item prefers its alternate image and reuses the cached image when
	 * index equals cachedIndex. Other items use their stored image or the default for their id.
	 */
	private static Image getItemImage(int index, MenuCanvas menu,
			boolean selected) {
		if (selected) // image for the selected item
		{
			if (menu.cachedIndex == index)
				return menu.cachedImage;

			if (menu.altImages[index] != null)
				return menu.altImages[index];

			// Items added by init have no alternate Image and an alternate id equal to their image
			// id, so the selected look loads that same id from Resources.
			if (menu.altImageIds[index] > 0)
				return Resources.getImage(menu.altImageIds[index]);
			else
				Resources.getImage(menu.imageIds[index]);
		}

		// Reached for unselected items and for a selected item with neither an alternate image nor
		// a positive alternate id. index must address an existing item.
		if (menu.images[index] != null)
			return menu.images[index];

		return Resources.getImage(menu.imageIds[index]);
	}

	private static int findNextItem(int direction, int index, MenuCanvas menu) {
		final int[][] groups = menu.groups;

		if (direction == -2) // return number of enabled items in the group
		{
			int group = findNeighbour(-1, index, groups);
			int c = 0;
			for (int i = 0; i < groups[group].length; i++) {
				if (menu.enabled[groups[group][i]])
					c++;
			}
			return c;
		}

		// Directions 0 and 1 land on a group's first item. If that item is disabled, the first
		// enabled item of the same group is returned, and the walk moves on only past a group with
		// no enabled item.
		boolean wrap = (direction >= 0 && direction <= 1);
		int i = findNeighbour(direction, index, groups);
		if (i == -1)
			return -1;

		while (!menu.enabled[i]) {
			if (wrap) {
				int first = findNeighbour(-1, i, groups);
				for (int j = 0; j < groups[first].length; j++) {
					if (menu.enabled[groups[first][j]])
						return groups[first][j];
				}
			}

			i = findNeighbour(direction, i, groups);
			// The walk returns -1 when it gets back to the starting index, or when findNeighbour
			// finds nothing, such as a single-item group for directions 2 and 3.
			if (i == index || i == -1)
				return -1;
		}

		return i;
	}

	private static int findNeighbour(int direction, int index, int[][] groups) {
		int groupIndex = -1;
		int itemIndex = -1;

		// A linear search finds the group holding index. An index that is in no group yields -1
		// for every direction.
		for (int i = 0; i < groups.length; i++) {
			itemIndex = ArrayUtils.indexOf(groups[i], index);
			if (itemIndex >= 0) {
				groupIndex = i;
				break;
			}
		}

		if (direction < 0 || groupIndex < 0) {
			return groupIndex;
		}

		if (direction == 0) // previous group
		{
			// Group moves wrap at both ends and return the target group's first item. Example with
			// init's groups: previous from home gives exit (11), and next from exit gives home
			// (0).
			if (groupIndex > 0)
				return groups[groupIndex - 1][0];
			else
				return groups[groups.length - 1][0];
		} else if (direction == 1) // next group
		{
			if (groupIndex < groups.length - 1)
				return groups[groupIndex + 1][0];
			else
				return groups[0][0];
		} else if (direction == 2) { // neighbour (previous)
			// Moves within a group also wrap, so next from popup (7) gives back (6). A one-item
			// group has no neighbour and yields -1.
			if (groups[groupIndex].length == 1)
				return -1;

			if (itemIndex == 0)
				return groups[groupIndex][groups[groupIndex].length - 1];
			else
				return groups[groupIndex][itemIndex - 1];
		} else if (direction == 3) { // neighbour (next)
			if (groups[groupIndex].length == 1)
				return -1;

			if (itemIndex >= groups[groupIndex].length - 1)
				return groups[groupIndex][0];
			else
				return groups[groupIndex][itemIndex + 1];
		}

		// unknown direction
		return -1;
	}

	public static int addItem(String label, Image image, int imageId,
			Image altImage, int altImageId, ItemHandler task, MainCanvas display,
			int groupIndex) {
		MenuCanvas menu = current.menu;

		ForwardingTask forwardingTask = new ForwardingTask(task, display);
		// fill in empty image with standard
		if (label == null)
			label = "";
		if (image == null)
			image = Resources.getImage(imageId);
		// With neither alternate given, altImageId takes imageId, so the next test sets altImage
		// to image only when imageId is negative. Example: home's id 24 becomes its altImageId,
		// and altImage stays null.
		if (altImage == null && altImageId < 0)
			altImageId = imageId;
		if (altImageId < 0 && altImage == null)
			altImage = image;
		// A negative group index opens a new group at the end. The loop pads groups with null
		// entries up to the requested index, and a null entry is replaced below by a one-element
		// array.
		if (groupIndex < 0)
			groupIndex = menu.groups.length;

		while (groupIndex >= menu.groups.length)
			menu.groups = ArrayUtils.appendIntArray(menu.groups, null);

		// Every parallel array grows by one in step, so a single index addresses the same item in
		// each. New items start enabled.
		menu.enabled = ArrayUtils.appendBoolean(menu.enabled, true);
		menu.imageIds = ArrayUtils.appendInt(menu.imageIds, imageId);
		menu.altImageIds = ArrayUtils.appendInt(menu.altImageIds, altImageId);
		menu.images = ArrayUtils.appendImage(menu.images, image);
		menu.altImages = ArrayUtils.appendImage(menu.altImages, altImage);
		menu.labels = ArrayUtils.appendString(menu.labels, label);
		if (menu.tasks != null) {
			// tasks is grown by hand to the new label count, which keeps it aligned with labels.
			ForwardingTask[] newTasks = new ForwardingTask[menu.labels.length];
			System.arraycopy(menu.tasks, 0, newTasks, 0, menu.tasks.length);
			newTasks[menu.tasks.length] = forwardingTask;
			menu.tasks = newTasks;
		} else {
			menu.tasks = new ForwardingTask[] { forwardingTask };
		}

		// The new item takes the last position. init stores this index in the slot's second entry.
		int index = menu.enabled.length - 1;

		if (menu.groups[groupIndex] == null) {
			menu.groups[groupIndex] = new int[] { index };
		} else {
			menu.groups[groupIndex] = ArrayUtils.appendInt(
					menu.groups[groupIndex], index);
		}

		return index;
	}

	public static void handleKey(int key, MenuCanvas menu) {
		// two key code tables: index 0 is fire, 1 to 4 are navigation keys
		int[] handlerKeys = KeyHandler.keyCodes;

		int[] keys = KeyCodes.codes;

		int selected = menu.selected;
		if (key == keys[0] || key == handlerKeys[0]) // fire
		{
			// Fire runs the selected item's task only when selected lies within tasks.
			if (selected >= 0 && selected < menu.tasks.length)
				menu.tasks[selected].execute(menu);
			return;
		} else if (key == keys[1] || key == handlerKeys[1])
		{
			// Keys 1 and 2 step to the previous or next enabled item in the same group. Keys 3 and
			// 4 move to the previous or next group.
			selected = findNextItem(2, selected, menu);
		} else if (key == keys[2] || key == handlerKeys[2])
		{
			selected = findNextItem(3, selected, menu);
		} else if (key == keys[3] || key == handlerKeys[3])
		{
			selected = findNextItem(0, selected, menu);
		} else if (key == keys[4] || key == handlerKeys[4])
		{
			selected = findNextItem(1, selected, menu);
		}

		// A -1 from findNextItem leaves the selection and the screen as they were.
		if (selected >= 0) {
			menu.selected = selected;
			menu.repaint();
		}
	}

	public static void handlePointer(int x, int y, MenuCanvas menu) {
		// touch-based
		// first check whether the selected item itself was touched
		if (x >= menu.selectionRect[0] && x <= menu.selectionRect[2]
				&& y >= menu.selectionRect[1] && y <= menu.selectionRect[3]) {
			// execute this selection

			int selected = menu.selected;
			if (selected >= 0 && selected < menu.tasks.length)
				menu.tasks[selected].execute(menu);
			return;
		}

		// Left, right and bottom slots are checked in that order, and the first rectangle
		// containing the point wins. Edges count as inside.
		for (int i = 0; i < 3; i++) {
			int[][] slots = null;

			if (i == 0) // left
				slots = menu.leftSlots;
			else if (i == 1) // right
				slots = menu.rightSlots;
			else
				// bottom
				slots = menu.bottomSlots;

			for (int j = 0; j < slots.length; j++) {
				// Slots with a negative left edge or no item (-1) are skipped.
				if (slots[j][0] < 0 || slots[j][4] < 0)
					continue;

				if (x >= slots[j][0] && x <= slots[j][2] && y >= slots[j][1]
						&& y <= slots[j][3]) {
					// change to it
					menu.selected = slots[j][4];
					menu.repaint();
					return;
				}
			}

		}
	}

}
