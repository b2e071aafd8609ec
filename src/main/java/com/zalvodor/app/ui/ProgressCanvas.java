package com.zalvodor.app.ui;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.command.Task;
import com.zalvodor.app.AppState;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen progress/message overlay: a bold heading, a progress bar, optional body text, an
 * optional bottom image and an optional close button, scrollable vertically through scrollOffset.
 */
public class ProgressCanvas extends Canvas implements CommandListener {

	// Formatierung
	private static int h = 15;
	private static int p = 2;

	private int heightBold = 0;
	private int heightContent = 0;

	private String[] boldTxt;

	public String[] text;
	public String[] extraLines;
	private String[] topTxt;

	// zwischengespeicherte, umgebrochene Texte
	private String[] defaultTxt;
	private String[] helpTxt;
	private String[] menuTxt;
	private String[] infoTxt;
	private String[] loadingTxt;

	private int heightText = 0;
	private int heightTitle = 0;
	private int heightSep = 0;
	private int heightSep2 = 0;

	private int heightImage = 0;

	private Image bottomImage;

	private Image topImage;

	public Font font = Font.getDefaultFont();

	private Font fontBold = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());

	private int separator = 0; // default Separator

	private int w = 0;
	private int height = 0; // Bildschirm-Breite und -Höhe

	/**
	 * True from open until dismiss or confirm. requestRepaint does nothing while it is false.
	 */
	private boolean active = false;

	public boolean refresh = false;

	public boolean refreshText = false;

	// Navigator
	AppState state;

	public int step = 0; // Physikalische Umdrehung

	public int scrollOffset = 0; // scrollOffset wird direkt durch Scroll verändert

	// frühester Zeitpunkt (ms), zu dem das Fenster geschlossen werden darf
	public long wait = 0;

	// Anzahl der bereits erzwungenen Anzeigen
	private int refreshes = 0;

	private int selectedOkButton = -1; // -1: nicht ausgewählt, 0: ausgewählt
	/**
	 * Maximum of the bar in manual mode. Auto mode always uses 10.
	 */
	private int maxSteps = 0;

	private boolean autoMode = true;

	private boolean okButton = false;

	public Task followUpTask;

	/**
	 * Width and height are read after the switch to full screen, so they cover the whole display.
	 */
	public ProgressCanvas() {
		state = AppState.instance;
		setCommandListener(this);

		PageListRenderer.enterFullScreen(this);

		w = getWidth();
		height = getHeight();

		int fontHeight = PageListRenderer.font.getHeight();
		// h is static, so once a larger font raises it every later instance keeps the larger bar
		// height; e.g. font height 16 gives h = 16 + 2*2 = 20.
		if (fontHeight > h) h = fontHeight + p * 2;

	}

	/**
	 * The confirm command either hands over to followUpTask's screen and refreshes the task, or
	 * goes back to the index.
	 */
	public void commandAction(Command cmd, Displayable d) {

		// Only the confirm command is handled; any other command is ignored.
		if (cmd.equals(state.confirmCommand)) {

			if (followUpTask != null) {

				Task task = followUpTask;

				// With a follow-up task, its screen is restored first and its refresh runs after
				// navigation, so the task redraws on a visible screen.
				if (task.displayable != null) {
					dismiss(task.displayable);

					// if current screen, go one further back...
					if (task.displayable.equals(this)) {
						state.showIndex();
					}
				} else {
					state.showIndex();
				}

				task.refresh();
			} else {
				// History is pushed before back() so that back() returns to the screen that was
				// current.
				active = false;
				state.pushHistory();
				state.showIndex();
			}

		}
	}

	/**
	 * When already active, only the flags are reset and the screen is shown again. The texts, the
	 * progress and the current follow-up task are kept, and the new task is ignored.
	 */
	public void open(boolean ok, Task followUpTask) {
		okButton = ok;
		refreshes = 0;
		selectedOkButton = -1; // ok Button nicht ausgewählt
		refresh = true;

		// continue/back - procedure
		state.showDisplayable(this);
		// Showing this overlay must not create a history entry.
		state.historyEnabled = false;

		// if active, skip everything
		if (active) {
			return;
		}
		reset();

		// Removing first keeps the confirm command from being added twice across repeated opens.
		removeCommand(state.confirmCommand);
		// Ok-Button??
		if (okButton) {
			addCommand(state.confirmCommand);
			if (defaultTxt == null) {
				defaultTxt = ArrayUtils.wrapText(Resources
						.getString(Resources.defaultItemsText), getWidth(), font);
			}

		}

		w = getWidth();
		height = getHeight();

		this.followUpTask = followUpTask;

		showList(0);
		// showList(0) sets only the bold heading; the body falls back to the default text only
		// when the close button is shown.
		if (text == null && okButton) setItems(defaultTxt);

		// Init
		active = true;
		refresh = true;

		state.showDisplayable(this);

		repaint();

		try {
			// The short sleep gives the display a chance to paint before the caller continues with
			// blocking work.
			Thread.sleep(25);
		} catch (Exception err) {
		}

	}

	/**
	 * resettet Texte, Task und Fortschritt
	 * 
	 */
	public void reset() {

		// Task löschen
		followUpTask = null;

		step = 0;

		autoMode = true;

		// 10 matches the full range of the progress bar used in auto mode.
		maxSteps = 10;
		boldTxt = null;
		text = null;
		heightBold = 0;
		heightText = 0;
		heightSep2 = 0;
		extraLines = null;
		scrollOffset = 0;
		wait = 0;
	}

	/**
	 * entfernt Fenster und zeigt d wieder an
	 * 
	 * @param d
	 */
	public void dismiss(Displayable d) {

		active = false;

		try {

			// warten, bis das Fenster geschlossen werden darf
			while (wait > System.currentTimeMillis()) {
				Thread.sleep(500);
			}

			// A null target or this canvas itself means there is no other screen to show, so
			// navigation goes back instead.
			if (d != null && !d.equals(this)) {
				state.showDisplayable(d);
			} else {
				state.showIndex();
			}

			// reset() runs after navigation, so the canvas is cleared only once it is no longer
			// shown.
			reset();

			Thread.sleep(250);

		} catch (Exception err) {
		}
	}

	/**
	 * type 0 help, 1 menu, 2 info, 3 loading; any other value leaves the heading unchanged. Each
	 * wrapped text is cached at first use with the width at that time.
	 */
	public void showList(int type) {

		if (type == 0) {

			if (helpTxt == null) {
				helpTxt = ArrayUtils.wrapText(Resources
						.getString(Resources.helpItemsText), getWidth(), font);
			}

			setBoldLines(helpTxt);
		} else if (type == 1) {
			if (menuTxt == null) {
				menuTxt = ArrayUtils.wrapText(Resources
						.getString(Resources.menuItemsText), getWidth(), font);
			}
			setBoldLines(menuTxt);
		} else if (type == 2) {
			if (infoTxt == null) {
				infoTxt = ArrayUtils.wrapText(Resources
						.getString(Resources.infoItemsText), getWidth(), font);
			}
			setBoldLines(infoTxt);
		} else if (type == 3) {
			if (loadingTxt == null) {
				loadingTxt = ArrayUtils.wrapText(Resources
						.getString(Resources.loadingTitle), getWidth(), font);
			}
			setBoldLines(loadingTxt);
		}

	}

	/**
	 * A null array throws when the height is computed.
	 */
	private void setBoldLines(String[] txt) {

		this.boldTxt = txt;

		// Line height includes the padding p, matching the spacing used by drawLines.
		heightBold = (font.getHeight() + p) * boldTxt.length;

		setSize();

	}

	public void setItems(String[] text) {

		this.text = text;
		// A null array throws here; pass an empty array to clear the body.
		heightText = (font.getHeight() + p) * this.text.length;
		setSize();

	}

	public void setBoldText(String text) {

		setBoldLines(ArrayUtils.wrapText(text, w, fontBold));

	}

	public void setText(String text) {

		setItems(ArrayUtils.wrapText(text, w, font));

	}

	// Height neu berechnen
	private void setSize() {

		// Example: height 320, heightText 40, heightBold 30, h 15 and p 2 give a totalHeight of
		// 110, a separator of 10 and a heightContent of 150. The close button would add 20 plus
		// the font height.
		int totalHeight = heightText + heightTitle + heightSep2 + heightImage;

		// Kompletter Bildschirm benötigt?
		{

			// totalHeight sums the content, two bar heights and five paddings.
			totalHeight += heightBold + h * 2 + p * 5;
			if (topImage != null) {
				totalHeight += topImage.getHeight();
			}

			// Free vertical space is split into five gaps, clamped to 1..10 px; e.g. 60 px left
			// gives 12, clamped to 10.
			separator = (height - totalHeight) / 5;

			if (separator > 10) {
				separator = 10;
			} else if (separator <= 0) {
				separator = 1;
			}

			//  Separator hinzufügen
			heightContent = totalHeight + separator * 4;

			if (okButton) {
				heightContent += separator * 2 + font.getHeight();
			}

			// When everything fits, scrolling is reset so the content is not left shifted off the
			// top.
			if (heightContent <= height) {
				scrollOffset = 0; // Auto-scroll ausstellen
			}

		}

		refresh = true;

	}

	public void setBottomImage(Image img) {

		bottomImage = img;
		if (bottomImage == null) {
			heightImage = 0;
		} else {
			heightImage = bottomImage.getHeight();
		}

		setSize();
	}

	public void forwardStep(int atStep) {

		setStep(atStep);
		requestRepaint();

	}

	/**
	 * Setzt den Fortschritt
	 * 
	 * @param atStep
	 *            - physikalische Umdrehung (im Auto-Modus ignoriert)
	 */
	public void setStep(int atStep) {

		// In auto mode atStep is ignored and step cycles 0..10, wrapping to 0 after 10.
		if (autoMode) {
			this.step++;
			if (this.step > 10) {
				this.step = 0;
			}
		} else {
			this.step = atStep;
		}
	}

	/**
	 * In auto mode the argument is ignored and the step advances by one in the cycle.
	 */
	public void nextStep() { // Umdrehung
		setStep(step + 1);
	}

	// set ScrollBar - Position deaktiviert auomatische Bewegung
	public void setScroll(int position) {
		// A positive position switches to manual mode and also becomes the bar's maximum; zero or
		// less returns to auto mode.
		maxSteps = position;
		if (maxSteps > 0) {
			autoMode = false;
		} // step wird direkt gesetzt (durch andere Klasse)
		else {
			autoMode = true;
		} // step selber durchgeführt
	}

	// Auto-Bewegung ein- bzw. ausstellen
	public void setScrollMode(boolean auto) {
		autoMode = auto;
	}

	/**
	 * The methods from here down only forward to the methods above. increment ignores its
	 * argument.
	 */
	public void setAutoCycle(boolean auto) {
		setScrollMode(auto);
	}

	public void setCursorPosition(int position) {
		setScroll(position);
	}

	public void setStatus(String text) {
		setText(text);
	}

	public void setProgress(int atStep) {
		forwardStep(atStep);
	}

	public void setIndex(int atStep) {
		setStep(atStep);
	}

	public void step(int atStep) {
		forwardStep(atStep);
	}

	public void setActive(boolean auto) {
		setScrollMode(auto);
	}

	public void start(boolean ok, Task followUpTask) {
		open(ok, followUpTask);
	}

	public void setHeaders(String[] text) {
		setItems(text);
	}

	public void refresh() {
		requestRepaint();
	}

	public void setIndeterminate(boolean auto) {
		setScrollMode(auto);
	}

	public void setMaximum(int position) {
		setScroll(position);
	}

	public void increment(int state) {
		nextStep();
	}

	public void setTotal(int position) {
		setScroll(position);
	}

	public void setLabels(String[] text) {
		setItems(text);
	}

	/**
	 * Erzwingt eine Aktualisierung der Canvas, falls das Menü aktiv ist.
	 * 
	 */
	public void requestRepaint() {
		if (!active) return;

		// The screen is re-shown at most three times per open, which limits the number of display
		// switches during progress updates.
		if (refreshes < 3) {
			// continue/back - display
			state.showDisplayable(this);
			refreshes++;
		}
		// repaint runs even after the three re-shows are used up.
		repaint();
	}

	/**
	 * A full paint draws everything. Otherwise only the progress bar strip and, when refreshText
	 * is set, the body text are redrawn.
	 */
	protected void paint(Graphics g) {

		PageListRenderer.paintOverlay(this, g);

		// refresh is cleared before drawing, so a request made during paint triggers the next full
		// repaint instead of being lost.
		boolean refreshAll = refresh;

		refresh = false;

		// HG weiß
		g.setColor(0xffffff);

		// Bessere Visuelle Darstellung mit Scroll-Bar (Seite komplett bewegbar)
		int y = scrollOffset + separator;

		if (refreshAll) {
			g.fillRect(0, 0, w, height);
		}

		else {
			// On a partial repaint the title and top image are skipped, so y must be advanced past
			// them by hand to clear only the progress bar strip.
			if (heightTitle > 0) {
				y += heightTitle + 4;
			}
			if (topImage != null) {
				y += topImage.getHeight();
			}

			// The cleared strip starts exactly where the bar is drawn below, and it is h + p high.
			g.fillRect(0, y + separator + heightBold, w, h + p);
		}
		g.setGrayScale(0);

		// TopImage
		if (refreshAll && topImage != null) {
			// The top image is drawn 2 pixels up and followed by a 2 pixel rule.
			g.drawImage(topImage, w / 2, y - 2, Graphics.TOP | Graphics.HCENTER);
			y += topImage.getHeight() + 2;
			g.fillRect(2, y - 4, w - 4, 2);
		}
		// Zwischen-Titel
		if (refreshAll && heightTitle > 0) {

			g.setFont(font);

			this.drawLines(topTxt, g, y);

			y += heightTitle + 2;

			g.fillRect(2, y - 4, w - 4, 2);
		}

		if (refreshAll && heightBold > 0) {

			g.setFont(fontBold);
			this.drawLines(boldTxt, g, y);
		}
		// y advances even when the heading is not redrawn, because later sections are positioned
		// below it.
		y += heightBold + separator;

		//Progress bar
		PageListRenderer.drawProgressBar(g, 2, y, w - 4, h, step, autoMode ? 10
				: maxSteps,true);
		y += h + p + separator;

		// subtitle
		if ((refreshAll || refreshText) && (heightText > 0 || heightSep2 > 0)) {

			// The old body is cleared first, because a text-only repaint does not clear the
			// screen.
			if (refreshText) {
				g.setColor(0xffffff);
				g.fillRect(0, y, w, heightText + heightSep2);
				g.setGrayScale(0);

				refreshText = false;
			}

			g.setFont(font);

			if (text != null) {
				this.drawLines(text, g, y);
			}

			if (extraLines != null) {
				// extraLines is drawn below text with a gap of two separators, or at the top of the
				// body when text is null.
				this.drawLines(extraLines, g, y + (text != null ? heightText + separator * 2 : 0));
			}

		}
		y += heightText + heightSep2 + separator;

		if (refreshAll) {

			// Bild unten
			if (bottomImage != null) {
				g.drawImage(bottomImage, w / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += bottomImage.getHeight() + separator;
			}

			// Menu ausgewählt?
			if (okButton) {
				if (selectedOkButton == 0) {
					g.setColor(PageListRenderer.separatorColor);
					g.fillRect(0, y, w, font.getHeight() + 2);
					g.setColor(PageListRenderer.lightColor);
				}
				// The button frame is drawn in the current color, which is lightColor while the
				// button is selected.
				g.drawRect(1, y - 1, w - 3, font.getHeight() + 2);

				g.drawString(Resources.getString(Resources.closeLabel), w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
			}
		}

	}

	/**
	 * Draws Strings from an array line by line, horizontally centered
	 * 
	 * @param lines
	 *            - Array
	 * @param g
	 *            - Graphics
	 * @param y
	 *            - y-value of the first line
	 */
	private void drawLines(String[] lines, Graphics g, int y) {
		// A null array throws.
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight() + p;
		}
	}

	/**
	 * Select, down and up keys are matched against both the KeyCodes and the KeyHandler tables.
	 */
	protected void keyPressed(int keyCode) {
		// pruefen, ob aktion gedrückt wurde

		if ((selectedOkButton == 0 && keyCode == KeyCodes.codes[0])
				|| keyCode == KeyHandler.keyCodes[0]) {

			if (okButton) {
				commandAction(state.confirmCommand, this);
			}

		}
		// nach unten gehen
		else if (keyCode == KeyCodes.codes[2] || keyCode == KeyHandler.keyCodes[2]) {

			refresh = true;

			// alles passt auf den Screen
			if (this.heightContent < this.height) {

				// Button darf ausgewählt werden
				if (okButton) {
					selectedOkButton = 0;
				}
				this.requestRepaint();
				return;
			}
			// verändere scrollOffset wert und zum menu scrollen
			scrollOffset -= 10;
			// Scrolling stops at the bottom edge: scrollOffset is clamped to
			// -(heightContent - height), which also selects the button.
			if (this.heightContent + scrollOffset < this.height) {

				if (okButton) {
					selectedOkButton = 0;
				}
				scrollOffset = (heightContent - height) * -1;
			}
			this.requestRepaint();

		}
		// nach oben gehen (2 moeglichkeiten)
		else if (keyCode == KeyCodes.codes[1]
				|| keyCode == KeyHandler.keyCodes[1]) {

			scrollOffset += 10;
			// scrollOffset never goes positive; reaching the top also deselects the button.
			if (scrollOffset > 0) {
				selectedOkButton = -1; // default
				scrollOffset = 0;
			}
			refresh = true;
			this.requestRepaint();

		}
	}

	/**
	 * A tap counts only in the band of two separators at the bottom of the content. Example:
	 * heightContent 150, separator 10 and scrollOffset 0 accept y from 131 to 149.
	 */
	protected void pointerPressed(int x, int y) {

		// Overflow=oben 0 ... unten >scrollOffset
		int contentY = y - scrollOffset;

		// pruefen, ob aktion gedrückt wurde
		if (okButton && contentY < heightContent && contentY > heightContent - separator * 2) {
			commandAction(state.confirmCommand, this);
		}
	}

}
