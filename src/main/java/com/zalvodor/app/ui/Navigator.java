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
	 * returned by addItem. Slots A and B go in group 2, C to E in group 3, F to J in group 1, and
	 * K in group 4.
	 */
	public static int[] slotA = new int[] { -2, 0 };
	public static int[] slotB = new int[] { -2, 0 };
	public static int[] slotC = new int[] { -3, 0 };
	public static int[] slotD = new int[] { -3, 0 };
	public static int[] slotE = new int[] { -3, 0 };
	public static int[] slotF = new int[] { -1, 0 };
	public static int[] slotG = new int[] { -1, 0 };
	public static int[] slotH = new int[] { -1, 0 };
	public static int[] slotI = new int[] { -1, 0 };
	public static int[] slotJ = new int[] { -1, 0 };
	public static int[] slotK = new int[] { -4, 0 };
	/**
	 * Set once the page and dimming are drawn. show() clears it so the next paint redraws them and
	 * resets the selection.
	 */
	public static boolean painted = false;
	/**
	 * Number of neighbouring groups drawn on each side of the selected icon.
	 */
	public static int visibleCount = 2;
	public static int gap = 5;
	public static int padding = 3;

	 static AppState current;

	public static void init() {
		current = AppState.instance;

		MenuCanvas menu = current.settings;
		MainCanvas mainForm = current.mainForm;
		int numItems = 5;
		menu.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL); // small bold system font

		// add the tasks

		// add mainform entry
		addItem(Resources.getString(Resources.STR_HOME), null, 24, null, -1,
				null, null, 0);

		// Group 0 holds only the home item, and groups 1 to 4 are filled here. The order of the
		// if-blocks sets item order inside a group, which is the order the within-group keys step
		// through.
		for (int i = 1; i < numItems; i++) {
			int i1 = -1 * i;
			if (i1 == slotG[0]) {
				slotG[1] = addItem(
						Resources.getString(Resources.STR_START),
						null,
						4,
						null,
						-1,
						new XmlPageTask("y", // state
								"index.xml"), // URL
						mainForm, i);
			}
			if (i1 == slotF[0]) {
				slotF[1] = addItem(Resources.getString(Resources.STR_PAGE_0),
						null, 21, null, -1, new XmlPageTask("0",
								"0"), mainForm, i);
			}

			if (i1 == slotH[0]) {
				slotH[1] = addItem(Resources.getString(Resources.STR_SETTINGS),
						null, 13, null, -1, new XmlPageTask("y", // state
								"einstellungen.xml"), // URL
						mainForm, i);
			}

			if (i1 == slotI[0]) {
				slotI[1] = addItem(Resources.getString(Resources.STR_HELP),
						null, 10, null, -1, new XmlPageTask("y", // state
								"help.xml"), // URL
						mainForm, i);
			}

			if (i1 == slotJ[0]) {
				slotJ[1] = addItem(Resources.getString(Resources.STR_CONTACT),
						null, 16, null, -1, new XmlPageTask("y", // state
								"kontakt.xml"), // URL
						mainForm, i);
			}

			if (i1 == slotA[0]) {
				slotA[1] = addItem(
						Resources.getString(Resources.STR_BACK),
						null,
						7, // zurück
						null,
						-1,
						new XmlPageTask("n", // state
								"-1"), // URL
						null, i);
			}
			if (i1 == slotB[0]) {
				slotB[1] = addItem(
						Resources.getString(Resources.STR_POPUP),
						null,
						9, // popup
						null,
						-1,
						new XmlPageTask("n", // state
								"popup"), // POPUP
						null, i);
			}
			if (i1 == slotC[0]) {
				slotC[1] = addItem(Resources.getString(Resources.STR_REPORT),
						null, 8, null, -1, new ReportTask(), // anzeigen
						null, i);
			}

			if (i1 == slotD[0]) {
				slotD[1] = addItem(Resources.getString(Resources.STR_SAVE),
						null, 11, null, -1, new SaveTask(), null, i);
			}

			if (i1 == slotE[0]) {
				slotE[1] = addItem(Resources.getString(Resources.STR_TOGGLE),
						null, 22, null, -1, new ToggleTask(true), null, i);
			}

			if (i1 == slotK[0]) {
				slotK[1] = addItem(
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

		// Runs after every item is added so all labels count. The width of image 4 is the floor.
		menu.maxLabelWidth = Resources.getImage(4)
				.getWidth();
		for (int i = 0; i < menu.labels.length; i++) {
			menu.maxLabelWidth = Math.max(menu.maxLabelWidth, menu.font
					.stringWidth(menu.labels[i]));
		}

	}

	// update which items are enabled for the given page
	private static void showItem(MainCanvas page, int x) {
		MenuCanvas menu = current.settings;

		try {
			menu.page = page;

			// Only slots A to E depend on the page. The others keep the enabled state addItem gave
			// them.
			menu.enabled[slotA[1]] = false;
			menu.enabled[slotB[1]] = false;
			menu.enabled[slotC[1]] = false;
			menu.enabled[slotD[1]] = false;
			menu.enabled[slotE[1]] = false;
			if (page == null)
				return;

			if (page.engine == null)
				return;

			Page module = page.engine;
			if (module.getCount() > 1) {
				menu.enabled[slotA[1]] = true;
				menu.enabled[slotB[1]] = true;
			}
			// EXTENDED takes precedence: with it set, slotD stays disabled even if PAGED is also
			// set.
			if ((module.depth & PageLoader.FLAG_MAP) == PageLoader.FLAG_MAP) {
				menu.enabled[slotE[1]] = true;
				menu.enabled[slotC[1]] = true;
			} else if ((module.depth & PageLoader.FLAG_HIDDEN) == PageLoader.FLAG_HIDDEN)
				menu.enabled[slotD[1]] = true;
			// CLOSABLE enables slotC regardless of the other flags.
			if ((module.depth & PageLoader.FLAG_FOOTER) == PageLoader.FLAG_FOOTER) {
				menu.enabled[slotC[1]] = true;
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			// if this is not resolved after one retry, just give up
			if (x > 10) {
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
			// Rebuilds all item arrays and slot indices. The retry passes 99, so a second failure
			// stops at the check above instead of recursing.
			init();
			showItem(page, 99);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void show(MainCanvas page) {
		showItem(page, 0);
		painted = false;
	}

	public static void showAndDisplay(MainCanvas page) {
		show(page);
		current.display.setCurrent(current.settings);

	}

	public static void navigate(MainCanvas page) {
		showAndDisplay(page);
	}

	public static void paintMenu(Graphics g) {
		MenuCanvas m = current.settings;

		int width = m.getWidth();
		int height = m.getHeight();
		int centerX = width / 2;
		int centerY = 0; // this is later on recalculated

		// paint the background only the first time.
		if (!painted) {
			// paint the underlying page.
			if (m.page != null) {
				PageListRenderer.pendingRefresh = false;
				PageListRenderer.paintPage(m.page, g);
				PageListRenderer.pendingRefresh = false;
			}

			g.setGrayScale(128);
			g.setClip(0, 0, m.getWidth(), m.getHeight());
			for (int i = 5; i < width; i += 8) {
				for (int j = 5; j < height; j += 8) {
					g.fillRect(i, j, 2, 2);
				}
			}

			painted = true;
			// Selection falls back to the first item, and -2 invalidates the cached selected image
			// so getItemImage reloads it.
			m.selected = -1;
			m.cachedIndex = -2;
		}

		if (m.selected < 0)
			m.selected = 0;

		int index = m.selected;

		m.cachedImage = getItemImage(index, m, true);
		m.cachedIndex = index;

		int w = m.cachedImage.getWidth();
		int h = m.cachedImage.getHeight();
		Font font = m.font;

		int n = visibleCount;

		Image[] l = new Image[n];
		Image[] r = new Image[n];
		int i1 = index;
		int i2 = index;

		// Each slot is {left, top, right, bottom, item index}, hit-tested by handlePointer. An
		// index of -1 marks a position with no enabled group.
		m.leftSlots = new int[n][];
		m.rightSlots = new int[n][];

		// look visibleCount groups to either side
		for (int i = 0; i < n; i++) {
			// 0=left
			if (i1 >= 0)
				i1 = findNextItem(0, i1, m);
			if (i1 >= 0)
				l[i] = getItemImage(i1, m, false);

			// 1=right
			if (i2 >= 0)
				i2 = findNextItem(1, i2, m);
			if (i2 >= 0)
				r[i] = getItemImage(i2, m, false);

			m.leftSlots[i] = new int[5];
			m.rightSlots[i] = new int[5];

			m.leftSlots[i][4] = i1;
			m.rightSlots[i][4] = i2;
		}

		// fix collision
		if (n > 1 && l[0].equals(r[n - 1])) {
			n = n - 1;
		}
		// with four groups the outermost one is reached from both sides
		if (n > 1 && l[n - 1].equals(r[n - 1])) {
			n = n - 1;
		}

		// the other enabled items of the current group, shown below
		Image[] bottom = new Image[findNextItem(-2, index, m) - 1];
		// Length is the group's enabled count minus the selected item itself.
		m.bottomSlots = new int[bottom.length][];

		int bottomHeight = 0;
		i1 = index;

		for (int i = 0; i < bottom.length; i++) {
			if (i1 >= 0)
				i1 = findNextItem(3, i1, m);
			if (i1 >= 0) {
				bottom[i] = getItemImage(i1, m, false);
				if (bottom[i] != null)
					bottomHeight += bottom[i].getWidth() + gap;
			}
			m.bottomSlots[i] = new int[5];
			m.bottomSlots[i][4] = i1;
		}

		// Widest label plus 20, at least 150, cut to screen width minus 10 only when wider than
		// the screen. A 100-pixel label gives 120, raised to 150; on a 140-wide screen that
		// becomes 130.
		int cmdWidth = m.maxLabelWidth + 20;
		int cmdHeight = 120;
		if (cmdWidth < 150)
			cmdWidth = 150;
		if (cmdWidth > m.getWidth())
			cmdWidth = m.getWidth() - 10;

		// Centres the fixed 120-pixel height, so a 320-high screen puts the top at 100.
		centerY = (height - cmdHeight) / 2; // center

		// Big icon plus 2 pixels of border and one gap per side, e.g. 32 + 4 + 10 = 46.
		int totalWidth = w + 4 + gap * 2;
		int totalHeigth = font.getHeight() + h + 4 + gap * 3;

		// draw background
		g.setColor(0xffffff);
		// A wide strip for label and big icon plus a narrow tall column for the items below form a
		// T shape.
		g.fillRoundRect((width - cmdWidth) / 2, centerY, cmdWidth, totalHeigth,
				15, 15);

		g.fillRoundRect(width / 2 - totalWidth / 2, centerY, totalWidth,
				cmdHeight, 15, 15);
		g.setGrayScale(0);
		g.drawRoundRect(width / 2 - totalWidth / 2, centerY, totalWidth,
				cmdHeight, 15, 15);
		g.drawRoundRect((width - cmdWidth) / 2, centerY, cmdWidth, totalHeigth,
				15, 15);

		// clear the overlapping border lines
		g.setColor(0xffffff);
		// Painting white over the overlap erases the border each rectangle drew across the other.
		g.fillRect(width / 2 - totalWidth / 2 + 1, centerY + 5, totalWidth - 1,
				totalHeigth);
		g.fillRect(width / 2 - totalWidth / 2, centerY + 1, totalWidth + 5,
				totalHeigth - 1);

		g.setClip((width - cmdWidth) / 2, centerY, cmdWidth, cmdHeight);
		g.setGrayScale(0);
		int r1, r2;
		int y2 = centerY;

		y2 = y2 + gap;
		// draw label
		g.setFont(font);
		g.drawString(m.labels[index], width / 2, y2, Graphics.TOP
				| Graphics.HCENTER);
		// draw big icon
		y2 = y2 + font.getHeight() + gap;
		g.drawImage(m.cachedImage, centerX, y2 + h / 2, Graphics.VCENTER
				| Graphics.HCENTER);
		// {left, top, right, bottom} of the big icon. A tap inside it runs the selected task.
		m.selectionRect = new int[] { centerX - w / 2, y2, centerX + w / 2,
				y2 + h };

		y2 = y2 + h / 2; // switch to center

		// Distance from the centre to the inner edge of the next side icon. Each drawn icon pushes
		// it out by its width plus gap, so w 32 and gap 5 start the first icons 21 pixels out.
		r1 = w / 2 + gap;
		r2 = w / 2 + gap;

		// paint left and right items
		for (int i = 0; i < n; i++) {
			if (l[i] != null) {

				int lh = l[i].getHeight();
				int lw = l[i].getWidth();
				m.leftSlots[i][2] = centerX - r1;
				m.leftSlots[i][0] = m.leftSlots[i][2] - lw;
				m.leftSlots[i][1] = y2 - lh / 2;
				m.leftSlots[i][3] = y2 + lh / 2;
				g.drawImage(l[i], centerX - r1 - lw / 2, y2, Graphics.VCENTER
						| Graphics.HCENTER);
				r1 += lw + gap;

			}

			if (r[i] != null) {

				int rh = r[i].getHeight();
				int rw = r[i].getWidth();
				m.rightSlots[i][0] = centerX + r2;
				m.rightSlots[i][2] = m.rightSlots[i][0] + rw;
				m.rightSlots[i][1] = y2 - rh / 2;
				m.rightSlots[i][3] = y2 + rh / 2;
				g.drawImage(r[i], centerX + r2 + rw / 2, y2, Graphics.VCENTER
						| Graphics.HCENTER);
				r2 += rw + gap;

			}

		}

		// down icons
		y2 += h / 2 + gap;
		// y2 moves from the big icon's centre to one gap below it, and bottom items stack downward
		// from there.
		for (int i = 0; i < bottom.length; i++) {
			if (bottom[i] != null) {

				int lh = bottom[i].getHeight();
				int lw = bottom[i].getWidth();
				m.bottomSlots[i][2] = centerX + lw / 2;
				m.bottomSlots[i][0] = centerX - lw / 2;
				m.bottomSlots[i][1] = y2;
				m.bottomSlots[i][3] = y2 + lh;
				g.drawImage(bottom[i], centerX, y2 + lh / 2, Graphics.VCENTER
						| Graphics.HCENTER);
				y2 += lh + gap;

			}
		}

	}

	/**
	 * With cmmTrue, the selected item prefers its alternate image and reuses the cached image when
	 * index equals cachedIndex. Other items use their stored image or the default for their id.
	 */
	private static Image getItemImage(int index, MenuCanvas menu,
			boolean cmmTrue) {
		if (cmmTrue) // image for the selected item
		{
			if (menu.cachedIndex == index)
				return menu.cachedImage;

			if (menu.altImages[index] != null)
				return menu.altImages[index];

			if (menu.altImageIds[index] > 0)
				return Resources.getImage(menu.altImageIds[index]);
			else
				Resources.getImage(menu.imageIds[index]);
		}

		if (menu.images[index] != null)
			return menu.images[index];

		return Resources.getDefaultImage(menu.imageIds[index]);
	}

	/**
	 * -2 counts enabled items in index's group. 0 and 1 move to the previous or next group with
	 * wrap-around, landing on its first enabled item. 2 and 3 step within the group. Returns -1
	 * when nothing enabled is found.
	 */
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
			// Stops after a full cycle back to the start, so an exhausted search yields -1 instead
			// of looping.
			if (i == index || i == -1)
				return -1;
		}

		return i;
	}

	/**
	 * A negative direction returns the group index holding index, or -1 if absent, while other
	 * directions return an item index. All moves wrap, and a single-item group has no within-group
	 * neighbour.
	 */
	private static int findNeighbour(int direction, int index, int[][] groups) {
		int groupIndex = -1;
		int itemIndex = -1;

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

	/**
	 * Appends one item to the parallel arrays enabled, imageIds, altImageIds, images, altImages,
	 * labels and tasks. These must stay equal in length because an item's position is its index.
	 * New items start enabled, and the index is returned.
	 */
	public static int addItem(String label, Image image, int imageId,
			Image altImage, int altImageId, ItemHandler task, MainCanvas page,
			int groupIndex) {
		MenuCanvas menu = current.settings;

		ForwardingTask realTask = new ForwardingTask(task, page);
		// fill in empty image with standard
		if (label == null)
			label = "";
		if (image == null)
			image = Resources.getDefaultImage(imageId);
		if (altImage == null && altImageId < 0)
			altImageId = imageId;
		if (altImageId < 0 && altImage == null)
			altImage = image;
		// A negative group index opens a new group at the end.
		if (groupIndex < 0)
			groupIndex = menu.groups.length;

		// Pads with null rows so groups can be filled out of order.
		while (groupIndex >= menu.groups.length)
			menu.groups = ArrayUtils.appendRow(menu.groups, null);

		menu.enabled = ArrayUtils.appendFlag(menu.enabled, true);
		menu.imageIds = ArrayUtils.appendInt(menu.imageIds, imageId);
		menu.altImageIds = ArrayUtils.appendInt(menu.altImageIds, altImageId);
		menu.images = ArrayUtils.appendImage(menu.images, image);
		menu.altImages = ArrayUtils.appendImage(menu.altImages, altImage);
		menu.labels = ArrayUtils.appendString(menu.labels, label);
		if (menu.tasks != null) {
			// Sized from labels, which already holds the new entry, leaving room for exactly one
			// more task.
			ForwardingTask[] newTasks = new ForwardingTask[menu.labels.length];
			System.arraycopy(menu.tasks, 0, newTasks, 0, menu.tasks.length);
			newTasks[menu.tasks.length] = realTask;
			menu.tasks = newTasks;
		} else {
			menu.tasks = new ForwardingTask[] { realTask };
		}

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

		int[] keys = KeyCodes.keys;

		int selected = menu.selected;
		// Fire runs the selected task and leaves the selection unchanged.
		if (key == keys[0] || key == handlerKeys[0]) // fire
		{
			if (selected >= 0 && selected < menu.tasks.length)
				menu.tasks[selected].execute(menu);
			return;
		} else if (key == keys[1] || key == handlerKeys[1])
		{
			// Keys 1 and 2 step within the current group, drawn below. Keys 3 and 4 switch groups,
			// drawn left and right.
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

		// -1 means no enabled target, so the selection and screen stay as they are.
		if (selected >= 0) {
			menu.selected = selected;
			menu.repaint();
		}
	}

	/**
	 * Relies on selectionRect and the slot arrays set by the last paintMenu. Tapping the big icon
	 * runs its task, while tapping a side or bottom icon only selects it.
	 */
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
				// Skips positions where no item was found.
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
