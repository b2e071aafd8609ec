/*
 * Turns a tag-based markup stream into a Page made of serialized chunks. readTag tokenizes the
 * characters read through a Flow into Params objects, each either a tag with lowercased name and
 * attributes or a run of text. parsePage walks those tokens: it skips to the page-suite tag and
 * applies its attributes, opens a chunk at each tag starting with "pa", lays out text and
 * factory-built elements into the Flow, and flushes each chunk into the Page as payloads plus type
 * ids. The class shares static state among its callers: the renderer arrays, a reused tag object,
 * the owner of the running parse, and two cached Flow objects handed out by getState. initHandlers
 * must run before parsing, because the parse path uses TextLayouter.layouter and findHandler.
 */
package com.zalvodor.m.layout;

import com.zalvodor.app.AppState;
import com.zalvodor.app.AppContext;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.gui.render.ElementRenderer;
import com.zalvodor.gui.render.ImageHandler;
import com.zalvodor.core.tags.image.ListSettings;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.core.tags.image.TextBlockItem;
import com.zalvodor.gui.render.TextHandler;
import com.zalvodor.m.layout.render.TextLayoutHandler;
import com.zalvodor.gui.render.TextRenderer;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.media.util.Callback;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.media.util.TextUtil;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

public class PageLoader {

	/**
	 * Horizontal space that addElement leaves after each placed element, except elements of the
	 * TextHandler type.
	 */
	public static int LINE_GAP = 1;

	/**
	 * Bit values kept in page.flags; applyTagAttributes sets FLAG_HIDDEN from the 's' attribute
	 * and FLAG_MAP from the 'm' attribute.
	 */
	public static int FLAG_HIDDEN = 2;
	public static int FLAG_MAP = 4;
	public static int FLAG_FOOTER = 8;
	public static int setFlags = 0, toggleFlags = 0; // flags set and flipped on a page saved to the record store

	public static ListSettings lineHandler;
	public static TextLayoutHandler textHandler;
	public static ImageHandler imageHandler;
	public static TextRenderer textRenderer;
	/**
	 * Searched first by findHandler, which also appends the handlers that AppContext creates on
	 * demand.
	 */
	public static ElementRenderer[] handlers;
	public static ElementRenderer[] extraHandlers = new ElementRenderer[0]; // handlers created on demand by PageFactory

	/**
	 * A single Params reused by readTag when no parse owns the reader or the caller's flow belongs
	 * to that owner, so each readTag call overwrites the tag returned before; callers keep a tag
	 * past the next read only through copyTag.
	 */
	private static Params tagCache;

	public static BackgroundTask currentSource = null; // source of the page that is being parsed

	/**
	 * Wrapped "page:" label lines whose last entry holds the shown page number; showPageNumber
	 * creates them on first use, and parsePage resets the number to "0" at the start of each
	 * parse.
	 */
	private static String[] pageNumberLabels = null;

	private static Flow primaryState; // parse state reused by getState(false, ...)
	private static Flow secondaryState; // parse state reused by getState(true, ...)

	/**
	 * Builds the built-in renderers and installs textHandler as both the shared text layouter and
	 * the active list menu; the TextRenderer instance is shared with the TextBlockItem that wraps
	 * it.
	 */
	public static void initHandlers() {
		textHandler = new TextLayoutHandler();
		imageHandler = new ImageHandler();
		textRenderer = new TextRenderer();
		handlers = new ElementRenderer[]{textHandler, imageHandler, new TextHandler(),
				textRenderer, new TextBlockItem(textRenderer), null
			};
		TextLayouter.layouter = textHandler;
		PageListRenderer.activeMenu = textHandler;
	}

	/**
	 * Parses into a new Page using the primary cached Flow, or a fresh one if that flow is busy.
	 */
	public static Page loadPage(byte[] content, String mime, String url, MainCanvas display, BackgroundTask source, String encoding) {
		Page page = new Page();

		Flow state = getState(false, page, source);
		return loadFromStream(new StreamHolder(content), mime, url, display, source, page, state, encoding);
	}

	/**
	 * Lets the caller supply both the target Page and the Flow, so a parse can continue an
	 * existing page.
	 */
	public static Page loadPageWithState(byte[] content, String mime, String url, MainCanvas display, BackgroundTask source, Page page, Flow state, String encoding) {
		return loadFromStream(new StreamHolder(content), mime, url, display, source, page, state, encoding);
	}

	/**
	 * Takes an already opened reader, so no encoding handling happens here.
	 */
	public static Page loadFromReader(InputStreamReader reader, String mime, String url, MainCanvas display, BackgroundTask source) {
		Page page = new Page();
		Flow state = getState(false, page, source);
		return initParse(reader, mime, url, display, source, page, state);
	}

	/**
	 * A holder with null data is read from its stream; otherwise the byte array is decoded. The
	 * flow's previous reader is passed along to the helpers that open the new one.
	 */
	public static Page loadFromStream(StreamHolder holder, String mime, String url, MainCanvas display, BackgroundTask source, Page page, Flow state, String encoding) {
		if (holder.data == null) {
			state.reader = TextUtil.createReader(holder.stream, holder, encoding, state.reader, true);
		} else {
			state.reader = TextUtil.openReader(holder.data, encoding, state.reader);
		}
		return initParse(state.reader, mime, url, display, source, page, state);
	}

	/**
	 * The layout width comes from the display, and full-screen displays switch the flow to wrapped
	 * mode. The mime string is stored as the page action; the single-letter mime "m" also gets "|"
	 * and the current profile appended, chosen from AppState.profiles by the retries index.
	 */
	public static Page initParse(InputStreamReader reader, String mime, String url, MainCanvas display, BackgroundTask source, Page page, Flow state) {
		state.width = PageListRenderer.getItemWidth(display);
		if (display.fullScreen) {
			state.wrapped = true;
		}

		state.reader = reader;
		page.url = url;
		page.action = mime;
		if (mime.length() == 1 && mime.charAt(0) == 'm') {
			page.action += "|" + AppState.instance.profiles[AppState.instance.retries];
		}
		finishPage(page, state, null);

		state = null;
		reader = null;
		return page;
	}

	/**
	 * AppContext hooks run before and after the parse. Afterwards the primary flow is released
	 * when it was the one used, so the next getState creates a new one, and the secondary flow is
	 * dropped when it is not marked ready.
	 */
	public static void finishPage(Page page, Flow state, String charset) {
		state.bind(page, charset);
		AppContext.beforePage(page, state);
		parsePage(page, state);
		AppContext.afterPage(page, state);

		if (primaryState != null && state.equals(primaryState)) {
			primaryState = null;
		}
		if (secondaryState != null && secondaryState.ready == false) {
			secondaryState = null;
		}
	}

	/**
	 * Recursive for included sub-documents: an included stream is parsed with this same method and
	 * flow, so it must also contain its own suite and page tags, because the same skipping rules
	 * apply to it.
	 */
	private static void parsePage(Page page, Flow state) {
		try {
			System.currentTimeMillis();
			try {
				// The outermost parse claims ownership; a nested include finds it already set and
				// keeps the outer owner, which decides whether readTag reuses tagCache.
				if (currentSource == null) {
					currentSource = state.task;
				}

				Params tag = null;
				tag = readTag(state);
				if (tag == null) {
					tag = new Params();
				}

				// Progress is shown only for parses driven by a task, starting at index 0 with the
				// page-number header reset.
				if (state.task != null) {
					final ProgressCanvas progress = AppState.instance.progress;
					progress.start(true, state.task);
					progress.setScrollMode(true);
					if (pageNumberLabels != null) {
						pageNumberLabels[pageNumberLabels.length - 1] = "0";
						progress.setHeaders(pageNumberLabels);
					}
					progress.setIndex(0);
					progress.refreshText = true;
				}

				// skip everything up to the page suite tag
				while ((tag.isTag == false || ((tag.name.length() <= 1 || tag.name.charAt(0) != 'p' || tag.name.charAt(1) != 's')
							&& tag.name.compareTo("pagesuite") != 0))
						&& state.nextChar >= 0) {
					// The loop stops at a tag whose name starts with "ps" or equals "pagesuite".
					// parseTagName strips the slash from "</ps>", leaving the name "ps", so an end
					// tag also stops the scan.
					tag = readTag(state);
					if (tag == null) {
						break;
					}
				}
				// Input without a suite tag leaves the page empty; the finally block still clears
				// ready and currentSource.
				if (tag == null) {
					return;
				}

				applyTagAttributes(tag, page, state);

				// Stays false until the first page tag; text and tags before it are discarded.
				boolean started = false;
				while (state.nextChar >= 0) {
					if (started == false) {
						// skip everything up to the first page tag
						tag = readTag(state);
						if (tag == null) {
							return;
						}
						// Any tag whose name begins with "pa" ends this scan, whether it is a
						// start tag or an end tag.
						while (!((tag.isTag) && (tag.name.length() > 1) && (tag.name.charAt(0) == 'p') && (tag.name.charAt(1) == 'a'))) {
							if (state.nextChar < 0) {
								return;
							}
							tag = readTag(state);
							if (tag == null) {
								return;
							}
						}
						// Opens the first chunk and points the layouter at index 0.
						beginPage(tag, page, state);
						started = true;
						TextLayouter.layouter.currentIndex = 0;
						if (state.nextChar < 0) {
							return;
						}
					}
					tag = readTag(state);
					if (tag == null) {
						break;
					}
					// A token with neither a name nor text ends the body loop.
					if ((tag.name != null || tag.text != null) == false) {
						break;
					}
					// Text runs are HTML-unescaped and laid out; a null result means nothing is
					// placed.
					if (!tag.isTag) {
						Glyphs line = TextLayouter.layoutText(TextUtil.unescapeHtmlChars(tag.text), state);
						if (line != null) {
							addElement(state, line);
						}
					} else if (tag.endTag == false && (tag.name.length() > 1) && (tag.name.charAt(0) == 'p') && (tag.name.charAt(1) == 'a')) {
						// Each further start tag beginning with "pa" flushes the current chunk and
						// opens the next one.
						beginPage(tag, page, state);
					} else if ((tag.endTag) && (tag.name.length() > 1) && (tag.name.charAt(0) == 'p') && (tag.name.charAt(1) == 'a')) {
						// A page end tag named "pa" or with four letters can include another
						// document through its first key starting with 'i'. A value starting with
						// '/' is read as a resource; any other value is looked up in the page data
						// at the index of the label "l" plus the value. After the nested parse,
						// the reader and character position are restored, and finished is set so
						// the next beginPage does not flush the chunk again.
						if (tag.name.length() == 2 || tag.name.length() == 4) {
							for (int j = 0; j < tag.keys.length; j++) {
								if ((tag.keys[j].charAt(0) == 'i')) {
									byte[] sub = null;
									if (tag.values[j].charAt(0) == '/') {
										sub = Resources.readResource(tag.values[j]);
									} else {
										sub = page.getData(TextUtil.indexOfString(state.labels, "l" + tag.values[j]));
									}
									if (sub != null) {
										InputStreamReader saved = state.reader;
										int savedPos = state.nextChar;
										state.reader = TextUtil.openReader(sub, null, null);
										parsePage(page, state);
										state.reader = saved;
										state.nextChar = savedPos;
										state.finished = true;
									}
									break;
								}
							}
						} else if (tag.name.compareTo("pagesuite") == 0) {
							// The closing pagesuite tag, whose name also starts with "pa", ends
							// the body.
							break;
						}
					} else if (tag.endTag && tag.name.compareTo("ps") == 0) {
						// A closing "ps" tag ends the body as well.
						break;
					} else {
						// Any other tag goes to PageFactory. A start tag uses the tag overload,
						// and an end or self-closing tag uses the name overload, so a self-closing
						// tag can yield two elements. A failure here is printed and parsing goes
						// on with the next token.
						try {
							if (!tag.endTag) {
								Element next = PageFactory.createElement(tag, state, page);
								if (next != null) {
									addElement(state, next);
								}
							}
							// also end tag is found, try to create second element
							if (tag.endTag || tag.selfClosing) {
								Element next = PageFactory.createElement(tag.name, tag, state, page);
								if (next != null) {
									addElement(state, next);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Cancelling the task aborts through an exception. The outer catch rethrows
					// it, and the finally block still clears ready and currentSource.
					if ((state.task != null) && (state.task.isRunning() == false)) {
						tag = null;
						throw new Exception("abort");
					}
				}

				// Wrapped pages end with two empty lines at the page font height, then a menu item
				// built from a resource image, the note string and an XmlPageTask, drawn by the
				// handler with type id 7.
				if (state.wrapped) {
					state.alignStyle = 0;
					state.startLine(page.pageFont.getHeight());
					state.startLine(page.pageFont.getHeight());
					final Image icon = Resources.getImage(15);
					final String tip = Resources.getString(Resources.noteKey);
					state.alignStyle = 1;
					MenuBuilder.layoutMenuItem(state, ItemUtils.createImageItem(state, icon, 15, -1, tip, new XmlPageTask('x', "cnote", false, null), page.pageFont, -1, -1, state.x, state.y, state.width, false, true, (TextRenderer) findHandler(7)));
				}
				// flush the last part
				state.pageCount++;
				state.flush();
				page.addChunk(collectData(state.items, state.itemCount), collectTypes(state.items, state.itemCount));
				// Resets the flow after the last chunk the same way beginPage does, leaving it
				// ready for reuse.
				state.items = new Element[0];
				state.itemCount = 0;
				state.x = 0;
				state.y = 0;
				state.leftMargin = 0;
				state.font = page.pageFont;
				state.height = 1;
				state.alignStyle = 0;

				// page.count is the total number of chunks flushed, counting both the ones flushed
				// by checkProgress and the final one.
				page.count = state.pageCount;
				// Clears the shared layouter caches and the tag cache, so nothing from this parse
				// remains in static state.
				TextLayouter.layouter.lastLine = null;
				TextLayouter.layouter.cachedWords = null;
				TextLayouter.layouter.cachedSpans = null;
				TextLayouter.layouter.currentIndex = -1;
				tagCache = null;
				page.userData = null;

				// Clearing dirty stops beginPage's early-display path for later operations on this
				// page.
				page.dirty = false;

				if (page.store != null) {
					RecordPageStore.flushRecords(page.store);
				}
			} finally {
				// Runs on success, on an abort and on any other failure, so getState can reuse
				// this flow and readTag stops treating this task as the owner.
				state.ready = false;
				currentSource = null;
			}
		} catch (Throwable t) {
			// Passes any Throwable on unchanged without wrapping it, including the "abort"
			// exception thrown on cancellation.
			throw rethrow(t);
		}
	}

	/**
	 * x becomes the position after the element plus LINE_GAP, and y becomes its top.
	 */
	public static void addElement(Flow state, Element line) {
		// A null element is ignored entirely.
		if (line == null) {
			return;
		}
		appendElement(state, line);

		// Elements without an owning renderer are stored but do not move the cursor.
		if (line.owner == null) {
			return;
		}

		state.x = line.owner.getRight(line) + LINE_GAP;
		state.y = line.owner.getBottom(line) - line.owner.getHeight(line);

		if (line.owner.getTypeId() == TextHandler.TYPE_ID) {
			// no gap after this element type
			state.x -= LINE_GAP;
		}
		// Once the cursor reaches the line width a new line starts, its height being the current
		// line height capped at font height plus Flow.gap; for example, height 30 with font height
		// 12 and gap 2 gives a line height of 14.
		if (state.x >= state.width) {
			int newLine = state.height;
			if (newLine > state.getFontHeight() + Flow.gap) {
				newLine = state.getFontHeight() + Flow.gap;
			}
			state.startLine(newLine);
		}
	}

	/**
	 * Grows the array one slot at a time only when it is full; beginPage allocates 5 slots, so the
	 * sixth element triggers the first copy.
	 */
	public static void appendElement(Flow state, Element line) {
		if (state.itemCount >= state.items.length) {
			state.items = appendElementArray(state.items, line);
		} else {
			state.items[state.itemCount] = line;
		}
		state.itemCount++;
	}

	/**
	 * Flushes the pending chunk through checkProgress when either the flow or the page holds
	 * anything, then resets the cursor and font for the new chunk. A tag attribute starting with
	 * 'i' registers an anchor; the last such attribute wins. Because checkProgress has already
	 * incremented pageCount, the anchor records the zero-based index of the chunk being opened:
	 * the first page tag maps to 0 and the second to 1.
	 */
	public static void beginPage(Params tag, Page page, Flow state) {
		try {
			if ((state.itemCount > 0) || (page.getLength() > 0)) {
				checkProgress(page, state);
			}

			state.finished = false;
			state.items = new Element[5];
			state.itemCount = 0;
			state.x = 0;
			state.y = 0;
			state.leftMargin = 0;
			state.font = page.pageFont;
			state.alignStyle = 0;
			state.textColor = page.style.fontColor;

			page.compact();

			String pageUri = null;
			for (int j = 0; j < tag.keys.length; j++) {
				if (tag.keys[j].charAt(0) == 'i') {
					pageUri = tag.values[j];
				}
			}
			if (pageUri != null) {
				page.anchorNames = TextUtil.appendString(page.anchorNames, pageUri);
				page.anchorPages = TextUtil.appendInt(page.anchorPages, state.pageCount);
			}

			TextLayouter.layouter.reset();

			// A visible page style starts each chunk with a line element deserialized from null
			// data, using the list item height.
			if (page.style.visible) {
				state.height = ListSettings.itemHeight;
				addElement(state, lineHandler.deserialize((byte[]) null, (Page) null));
			} else {
				state.height = 0;
			}

			// For a dirty page, display starts early once 5 chunks exist. pageName comes from
			// userData[1] and parses to 99999 when it is not a number. The page is shown when the
			// name is null, the name is a known anchor, or the number is below the chunk count:
			// "3" with 5 chunks shows the page at once. Setting listener marks the page as shown,
			// so later chunks only trigger a repaint.
			if (page.dirty) {
				if ((state.task != null) && (state.task.isRunning() == false)) {
					throw new Exception("canceled");
				}
				if ((page.count >= 5) || (page.getCount() >= 5)) {
					MainCanvas d = (MainCanvas) page.userData[0];
					if (page.listener == null) {
						String pageName = (String) page.userData[1];
						int pageSize = TextUtil.parseIntOr(pageName, 99999);
						if ((pageName == null) || (TextUtil.indexOfString(page.anchorNames, pageName) >= 0) || (pageSize < page.count) || (pageSize < page.getCount())) {
							PageListRenderer.showPage(d, page, pageName);
							page.listener = state.task;
							AppState.instance.progress.dismiss(d);
							d.repaint();
						}
					} else {
						PageListRenderer.pendingRefresh = false;
						d.repaint();
					}
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Skips tasks that have no progress screen and pages that are already on screen.
	 */
	public static void showProgress(Flow state, Page page) {
		if (state.task == null || page.listener != null) {
			return;
		}
		showPageNumber(state.pageCount, AppState.instance.progress);
	}

	/**
	 * Checks for cancellation first, then updates the progress display, then flushes the pending
	 * items as a new chunk.
	 */
	public static void checkProgress(Page page, Flow state) {
		try {
			if ((state.task != null) && (state.task.isRunning() == false)) {
				throw new Exception("canceled");
			}

			if (page.listener == null) {
				// The progress display updates only every progressInterval chunks. progressInterval
				// must not be zero; resetState sets it to 3.
				if ((state.pageCount % (state.progressInterval) == 0)) {
					showProgress(state, page);
				}
			}
			// The update interval widens as pages accumulate. It becomes 10 at page count 50, 24
			// for page counts 51 to 99, and 33 for page counts 100 to 299.
			if (state.pageCount > 49) {
				if ((state.pageCount <= 50) && (state.progressInterval < 10)) {
					state.progressInterval = 10;
				} else if ((state.pageCount < 100) && (state.progressInterval < 24)) {
					state.progressInterval = 24;
				} else if ((state.pageCount < 300) && (state.progressInterval < 33)) {
					state.progressInterval = 33;
				}
			}

			// finished means the pending chunk was already flushed, by an earlier call or by an
			// include.
			if (state.finished) {
				return;
			}
			// Once the page already holds data, a chunk is added even when no items are pending.
			if ((page.getLength() > 0) || ((state.items != null) && (state.itemCount > 0))) {
				state.pageCount++;
				state.flush();
				page.addChunk(collectData(state.items, state.itemCount), collectTypes(state.items, state.itemCount));
				// beginPage allocates a new array before the next element is added.
				state.items = null;
				// The image cache is cleared on every 10th chunk and trimmed on the other even
				// ones. For example, page count 20 clears and page count 22 trims.
				if (state.pageCount % 10 == 0) {
					Resources.reset();
				} else if (state.pageCount % 2 == 0) {
					Resources.reset();
				}
			}
			// Marks the flush as done, so a second call before the next beginPage adds nothing.
			state.finished = true;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Each key is dispatched on its first character, and on its second where that matters: "ic" is
	 * tested before the plain 'i', 'b' alone or "bg" is the background and "ba" the header, "re"
	 * and "rn" split the 'r' keys. Unknown keys are ignored. readTag replaces an empty key with a
	 * space, so charAt(0) always has a character.
	 */
	private static void applyTagAttributes(Params tag, Page page, Flow flow) {
		for (int i = 0; i < tag.keys.length; i++) {
			char name = tag.keys[i].charAt(0);
			char secondary = '\0';
			if (tag.keys[i].length() > 1) {
				secondary = (tag.keys[i].charAt(1));
			}
			if (name == 't') {
				page.encoding = tag.values[i];
				continue;
			}
			if (name == 'k') {
				page.hint = tag.values[i];
				continue;
			}
			if (name == 'm') {
				page.style.values = TextUtil.splitString(tag.values[i], '|');
				page.flags |= FLAG_MAP;
				continue;
			}
			if (name == 'i' && secondary == 'c') {
				// The value has the form "name|path"; the path defaults to "l", and its first
				// character is passed as a separate argument. The icon ids are kept only when an
				// image actually loads.
				String[] parts = TextUtil.splitString(tag.values[i], '|');
				Image icon = null;
				if (TextUtil.isBlank(parts[0]) == false) {
					try {
						String path = "l";
						if (parts.length > 1 && (parts[1].length() > 0)) {
							path = parts[1];
						}
						IntHolder iconId = new IntHolder(-1);
						IntHolder iconBlobIndex = new IntHolder(-1);
						icon = ImageTags.loadImage(parts[0], path.charAt(0), path, page, flow, iconId, iconBlobIndex, 0);
						if (icon != null) {
							page.iconId = iconId.value;
							page.iconBlobIndex = iconBlobIndex.value;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				continue;
			}
			if (name == 'i') {
				// A key of just 'i' holds the initial scroll offset; non-numeric values give 0.
				page.scrollY = TextUtil.parseIntOr(tag.values[i], 0);
				continue;
			}
			if ((name == 's')) {
				// Sets or clears the hidden bit; the XOR runs only when the bit is set, so a false
				// value never turns it on.
				final boolean flag = TextUtil.isTrueString(tag.values[i]);
				if (flag && ((page.flags & FLAG_HIDDEN) != FLAG_HIDDEN)) {
					page.flags |= FLAG_HIDDEN;
				} else if (!flag && ((page.flags & FLAG_HIDDEN) == FLAG_HIDDEN)) {
					page.flags ^= FLAG_HIDDEN;
				}
				continue;
			}
			if (name == 'c') {
				page.line = TextUtil.parseIntOr(tag.values[i], 0);
				continue;
			}
			if (name == 'b' && (secondary == '\0' || secondary == 'g')) {
				// A negative result from parseHex means the value was not usable, and the current
				// color is kept.
				int parsed = FontTags.parseHex(tag.values[i]);
				if (parsed >= 0) {
					page.style.backgroundColor = parsed;
				}
				continue;
			}
			if (name == 'b' && secondary == 'a') {
				page.header = tag.values[i];
				// A header without '|' gets the page action appended: "home" with action "x"
				// becomes "home|x".
				if (TextUtil.isBlank(page.header) == false && page.header.indexOf('|') < 0) {
					page.header = page.header + "|" + page.action;
				}
				continue;
			}
			if (name == 'f') {
				int parsed = FontTags.parseHex(tag.values[i]);
				if (parsed >= 0) {
					page.style.fontColor = parsed;
				}
				continue;
			}
			if (name == 'r' && secondary == 'e') {
				page.reloadSeconds = TextUtil.parseIntOr(tag.values[i], -1);
				continue;
			}
			if (name == 'r' && secondary == 'n') {
				// Borders such as "1-2-3-4" are split into integers after each '-' is turned into
				// ','.
				String values = tag.values[i].replace('-', ',');
				page.style.borders = TextUtil.splitInts(values, ',');
				continue;
			}
			if (name == 'p' && secondary == 'b') {
				// The page stays visible unless the value parses to a number other than 1; a
				// missing or invalid value counts as 1.
				page.style.visible = TextUtil.parseIntOr(tag.values[i], 1) == 1;
				continue;
			}
		}

		// When no icon set the positions, anchor defaults to 1, or to 21 when the page has
		// storage.
		if (page.iconId < 0 && page.iconBlobIndex < 0) {
			page.iconId = 1;
			if (page.store != null) {
				page.iconId = 21;
			}
		}

		// A blank header is filled in: wrapped pages get "cnote|x", and otherwise it points back
		// to the main form's page, so url "a.xml", offset 2 and action "x" give "a.xml#2|x".
		if (TextUtil.isBlank(page.header)) {
			MainCanvas parent = flow.wrapped ? AppState.instance.nextForm : AppState.instance.mainForm;
			if (flow.wrapped && TextUtil.isBlank(page.header)) {
				page.header = "cnote|x";
			} else if (parent != null && parent.page != null && parent.page.url != null
					&& TextUtil.isBlank(parent.page.action) == false
					&& parent.page.action.charAt(0) != '#') {
				// parents whose mime type starts with '#' are not referenced
				page.header = parent.page.url + "#" + parent.page.offset
						+ "|" + parent.page.action;
			}
		}

		// Wrapped pages always use icon 8 with no blob, overriding any icon loaded above.
		if (flow.wrapped) {
			page.iconId = 8;
			page.iconBlobIndex = -1;
		}
	}

	/**
	 * The label lines are wrapped to the progress width only once; later calls just replace the
	 * last line with the one-based number, so offset 4 shows "5".
	 */
	public static void showPageNumber(int offset, ProgressCanvas progress) {
		progress.setIndex(offset);
		if (pageNumberLabels == null) {
			// create label lines. The actual page number will be replaced by each call later
			pageNumberLabels = TextUtil.wrapText(Resources.getString(Resources.pageKey) + ":", progress.getWidth(), progress.font);
			pageNumberLabels = TextUtil.appendString(pageNumberLabels, "0");
			progress.setHeaders(pageNumberLabels);
			progress.refreshText = true;
		}
		pageNumberLabels[pageNumberLabels.length - 1] = new Integer(offset + 1).toString();

		// refresh screen
		progress.text = pageNumberLabels;
		progress.refresh = true;
		progress.refresh();
	}

	/**
	 * A character state machine over state.nextChar and state.advance. A first '<' starts a tag,
	 * and any other first character starts a text run. A text run ends at the next '<', which is
	 * left unread for the following call. The tag name ends at a space or '>', and attributes are
	 * key=value pairs with keys lowercased. Line breaks inside a tag are dropped rather than
	 * treated as separators, so attributes need spaces between them.
	 */
	public static Params readTag(Flow state) {
		Params tag = null;
		StringBuffer part = new StringBuffer();
		boolean inValue = false;
		char[] value = null;
		int valueLen = 0;
		boolean firstBlank = false;
		boolean started = false;
		try {
			// Reuses tagCache for the owning parse and resets every field, so nothing from the
			// previous token leaks into this one.
			if ((currentSource == null) || (currentSource.equals(state.task))) {
				if (tagCache == null) {
					tagCache = new Params();
				} else {
					tagCache.keys = new String[0];
					tagCache.values = new String[0];
					tagCache.selfClosing = false;
					tagCache.endTag = false;
					tagCache.isTag = false;
					tagCache.shortName = null;
					tagCache.name = null;
					tagCache.text = null;
				}
				tag = tagCache;
			} else {
				tag = new Params();
			}

			while (state.nextChar >= 0) {
				char ch = (char) state.nextChar;

				// Control characters are always skipped inside tags and before text starts. Inside
				// text every one is skipped except tab.
				if (!tag.isTag && ch != '\t' && ch < ' ' && valueLen > 0 || ch < ' ' && (tag.isTag || valueLen == 0)) {
					// skip control characters
					state.advance();
					continue;
				}

				if (started && ch != '<') {
					if (!tag.isTag) {
						// A run of tabs inside text collapses to a single space: the first tab
						// becomes ' ', and the following ones stay below ' ' and are dropped, so
						// "a\t\tb" becomes "a b".
						if (ch == '\t' && (firstBlank == false)) {
							ch = ' ';
							firstBlank = true;
						}

						if (ch > '\u001f') {
							if (valueLen >= value.length) {
								value = TextUtil.appendChar(value, ch);
							} else {
								value[valueLen] = ch;
							}
							valueLen++;
							firstBlank = false;
						}
					} else if (ch == '>') {
						if (tag.name != null || part.length() > 0) {
							state.advance();
							if (tag.name == null) {
								parseTagName(tag, part);
							} else if (inValue) {
								tag.values = TextUtil.appendString(tag.values, part.toString());
							}
							// Drops trailing keys that never received a value, keeping keys and
							// values the same length.
							while (tag.keys.length > tag.values.length && tag.keys.length > 0) {
								tag.keys = TextUtil.removeLastString(tag.keys);
							}
							tag.name = tag.name.toLowerCase();
							int limit = 3;
							if (tag.name.length() < 3) {
								limit = tag.name.length();
							}
							// shortName holds the first three letters of the name, or the whole
							// name when it is shorter: "page" becomes "pag" and "p" stays "p".
							tag.shortName = tag.name.substring(0, limit);

							// finish tag parsing loop
							state.previousTagName = state.tagName;
							state.tagName = tag.name;
							return tag;
						}
						tag = null;
					} else if (ch == ' ' && (tag.isTag) && (!inValue)) {
						if (tag.name == null) {
							parseTagName(tag, part);
						}
						part = new StringBuffer();
						if (tag.name.compareTo("!--") == 0) {
							int matched = 0;
							// matched counts consecutive dashes up to two; a '>' directly after
							// two dashes ends the comment, and any other character resets the
							// count. The token then restarts, and the advance at the bottom of the
							// loop consumes that '>'.
							while (matched <= 2) {
								state.advance();
								if (state.nextChar < 0) {
									break;
								}
								final char what = (char) state.nextChar;
								if (what == '-' && (matched == 0 || matched == 1)) {
									matched++;
								} else if (matched == 2 && what == '>') {
									matched = 3;
								} else {
									matched = 0;
								}
							}
							started = false;
							tag.name = null;
							tag.isTag = false;
						}
					} else if (ch == '=' && (tag.isTag) && (inValue == false)) {
						// An empty key is stored as a single space, so later charAt(0) calls never
						// fail.
						if (part.length() <= 0) {
							part.append(" ");
						}
						tag.keys = TextUtil.appendString(tag.keys, part.toString().toLowerCase());
						part = new StringBuffer();
						inValue = true;
					} else if ((ch == '"') && (tag.isTag) && (inValue)) {
						if ((part.length() > 0) || ((char) state.prevChar == '"')) {
							tag.values = TextUtil.appendString(tag.values, TextUtil.unescapeHtml(part.toString()));

							part = new StringBuffer();
							inValue = false;
						}
					} else {
						part.append(ch);
					}
				} else if (ch == '<') {
					// Only the first '<' of a token is taken as a tag start.
					if (started == false) {
						started = true;
						tag.isTag = true;
					} else if (tag.isTag == false) {
						// the text is finished here
						return createTextTag(tag, value, valueLen, state);
					}
				} else if (started == false) {
					// we found text
					started = true;
					tag.isTag = false;
					// Text begins with room for 150 characters and grows one character at a time
					// after that.
					value = new char[150];
					value[valueLen] = ch;
					valueLen++;
				}
				state.advance();
			}

			// Returns null only when input ended before any token began, which ends the callers'
			// loops.
			if (started == false) {
				return null;
			}
			return createTextTag(tag, value, valueLen, state);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A token with no text is skipped by reading the next one. An unterminated tag at end of input
	 * reaches here with length 0, and the recursive read then returns null.
	 */
	private static Params createTextTag(Params tag, char[] value, int valueLen, Flow state) {
		if (valueLen <= 0) {
			return readTag(state); //ignore empty values
		}
		// A buffer filled exactly is used as-is; otherwise it is trimmed to its length.
		if (valueLen >= value.length) {
			tag.text = value;
		} else {
			tag.text = new char[valueLen];
			System.arraycopy(value, 0, tag.text, 0, valueLen);
		}
		state.previousTagName = state.tagName;
		state.tagName = "txt";
		return tag;
	}

	/**
	 * Hands every token to the collector with code 0, then null to mark the end. Tokens may come
	 * from tagCache, so a collector that keeps one must copy it.
	 */
	public static void parseString(String markup, Callback collector, Flow state) {
		state.reader = TextUtil.openReader(markup.getBytes(), AppState.instance.encoding, state.reader);
		Params tag = readTag(state);
		while (tag != null) {
			collector.onResult(0, tag);
			tag = readTag(state);
		}
		collector.onResult(0, null);
	}

	/**
	 * A trailing '/' marks a self-closing tag only when the name is longer than two characters, so
	 * "br/" becomes "br" but "a/" is kept. A leading '/' marks an end tag unless the name is only
	 * "/".
	 */
	private static void parseTagName(Params tag, StringBuffer part) {
		if (part.length() > 2 && part.charAt(part.length() - 1) == '/') {
			part.delete(part.length() - 1, part.length());
			tag.selfClosing = true;
		}
		if (part.length() > 1 && part.charAt(0) == '/') {
			part.delete(0, 1);
			tag.endTag = true;
		}
		tag.name = part.toString();
	}

	/**
	 * Treats null as empty and returns a copy that is one slot longer, with the new element last.
	 */
	public static Element[] appendElementArray(Element[] source, Element line) {
		if (source == null) {
			source = new Element[0];
		}
		Element[] result = new Element[source.length + 1];
		System.arraycopy(source, 0, result, 0, source.length);
		result[source.length] = line;
		return result;
	}

	public static ElementRenderer[] appendHandlerArray(ElementRenderer[] source, ElementRenderer handler) {
		if (source == null) {
			source = new ElementRenderer[0];
		}
		ElementRenderer[] result = new ElementRenderer[source.length + 1];
		System.arraycopy(source, 0, result, 0, source.length);
		result[source.length] = handler;
		return result;
	}

	/**
	 * Moves every entry into the longer array and nulls the source slots, then adds an empty last
	 * entry.
	 */
	public static byte[][][] growByteArray(byte[][][] source) {
		if (source == null) {
			source = new byte[0][][];
		}
		byte[][][] result = new byte[source.length + 1][][];
		for (int i = 0; i < source.length; i++) {
			result[i] = source[i];
			source[i] = null;
		}
		result[source.length] = new byte[0][];
		return result;
	}

	/**
	 * A null or ownerless element gives an empty payload; collectTypes gives it type -1, so
	 * decodeElements leaves that slot null.
	 */
	public static byte[][] collectData(Element[] source, int rows) {
		byte[][] payloads = new byte[rows][];
		for (int i = 0; i < rows; i++) {
			if (source[i] == null || source[i].owner == null) {
				payloads[i] = new byte[0];
			} else {
				payloads[i] = source[i].owner.serialize(source[i]);
			}
		}
		return payloads;
	}

	public static int[] collectTypes(Element[] source, int rows) {
		int[] ids = new int[rows];
		for (int i = 0; i < rows; i++) {
			if (source[i] == null || source[i].owner == null) {
				ids[i] = -1;
			} else {
				ids[i] = source[i].owner.getTypeId();
			}
		}
		return ids;
	}

	/**
	 * types and payloads are parallel arrays; the result length follows payloads, and slots with
	 * negative types or unknown handlers stay null.
	 */
	public static Element[] decodeElements(int[] types, byte[][] payloads, Page page, boolean compact) {
		Element[] elements = new Element[payloads.length];
		for (int i = 0; i < elements.length; i++) {
			if (types[i] >= 0) {
				ElementRenderer handler = findHandler(types[i]);
				if (handler != null) {
					elements[i] = handler.deserialize(payloads[i], page);
				}
			}
		}
		return elements;
	}

	/**
	 * A failure in one element's onAttach is printed, and the remaining elements are still
	 * attached.
	 */
	public static void attachElements(MainCanvas parent, Element[] lines) {
		for (int i = 0; i < lines.length; i++) {
			try {
				if (lines[i] != null) {
					lines[i].owner.onAttach(lines[i], parent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The returned box holds left, top, right and bottom in the flow's coordinates, and the flow's
	 * cursor advances when the element wraps to a new line.
	 */
	public static int[] computeBounds(int width, int height, Flow state) {
		int[] box = new int[]{state.x, state.y, state.x + width, state.y + height};
		// Wrapping happens only if the element is not already at the line start (x >
		// leftMargin). An element wider than the line then stays on its line instead of wrapping
		// repeatedly.
		if ((box[2] >= state.width) && (state.x > state.leftMargin)) {
			state.startLine(height);
			box[0] = state.x;
			box[1] = state.y;
			box[2] = box[0] + width;
			box[3] = box[1] + height;
		}

		if (box[2] > state.width) {
			box[2] = state.width - box[0];
		}

		// The bottom edge uses the height granted by reserveSpace rather than the requested
		// height.
		box[3] = box[1] + state.reserveSpace(box[1], height);
		return box;
	}

	/**
	 * Lookup order is built-in handlers, then on-demand extras, then AppContext, then
	 * PageFactory. A handler created here is appended so later lookups find it without creating it
	 * again.
	 */
	public static ElementRenderer findHandler(int typeId) {
		// Negative ids, such as the -1 written for ownerless elements, have no handler.
		if (typeId < 0) {
			return null;
		}
		for (int i = 0; i < handlers.length; i++) {
			if ((handlers[i].getTypeId() == typeId)) {
				return handlers[i];
			}
		}
		for (int i = 0; i < extraHandlers.length; i++) {
			if ((extraHandlers[i].getTypeId() == typeId)) {
				return extraHandlers[i];
			}
		}

		// Handlers from AppContext join the built-in array, while factory handlers go to
		// extraHandlers, so clearExtraHandlers discards only the factory ones.
		ElementRenderer contextHandler = AppContext.createUnusedActivity(typeId);
		if (contextHandler != null) {
			handlers = appendHandlerArray(handlers, contextHandler);
			return contextHandler;
		}
		ElementRenderer handler = PageFactory.createByType(typeId);
		if (handler != null) {
			extraHandlers = appendHandlerArray(extraHandlers, handler);
			return handler;
		}
		return null;
	}

	/**
	 * Nulls the slots before replacing the array; later lookups create factory handlers again.
	 */
	public static void clearExtraHandlers() {
		for (int i = 0; i < extraHandlers.length; i++) {
			extraHandlers[i] = null;
		}
		extraHandlers = new ElementRenderer[0];
	}

	/**
	 * Returns the raw text before the first tag whose text after '<', lowercased, starts with
	 * endTag, so endTag must be lowercase. With splashEndTag, "script" matches "</script>". Other
	 * tags are copied into the text unchanged, skipBlanks drops \n, \r and \t outside tags, and
	 * the closing '>' of the matched tag is consumed. End of input returns the collected text
	 * without an error.
	 */
	public static String readUntilEndTag(String endTag, Flow state, boolean skipBlanks, boolean splashEndTag) throws IOException {
		int count = 0;
		boolean inTag = false;
		StringBuffer text = new StringBuffer();
		StringBuffer tag = new StringBuffer();
		char c;
		if (splashEndTag) {
			endTag = "/" + endTag;
		}
		while (state.nextChar >= 0) {
			c = (char) state.nextChar;
			if (c == '<') {
				inTag = true;
				tag.append(c);
			} else if (inTag == false) {
				if (skipBlanks == false || ((c != '\n') && (c != '\r') && (c != '\t'))) {
					text.append(c);
				}
			} else {
				if (c == '>') {
					String currentTag = "";
					if (tag.length() > 1) {
						currentTag = tag.toString().substring(1).toLowerCase();
					}
					if (currentTag.indexOf(endTag) == 0) {
						state.advance();
						return text.toString();
					} else if (currentTag.indexOf("</pa") == 0) {
						// a page end tag was reached before the wanted end tag
						throw new IOException("end tag was not found on page! " + endTag);
					}
					text.append(tag);
					text.append(c);
					inTag = false;
					tag = new StringBuffer();
				} else {
					tag.append(c);
				}
			}

			state.advance();
			count++;
			// A scan longer than 102400 characters fails with an IOException.
			if (count > 102400) {
				// give up when the end tag does not show up
				tag = null;
				throw new IOException("end tag was not found!" + endTag);
			}
		}
		return text.toString();
	}

	/**
	 * A shallow copy that shares the key and value arrays. It survives later reads, because
	 * readTag resets tagCache by assigning new arrays.
	 */
	public static Params copyTag(Params source) {
		Params tag = new Params();
		tag.keys = source.keys;
		tag.values = source.values;
		tag.selfClosing = source.selfClosing;
		tag.endTag = source.endTag;
		tag.isTag = source.isTag;
		tag.name = source.name;
		tag.text = source.text;
		tag.shortName = source.shortName;
		return tag;
	}

	/**
	 * main=true asks for the secondary cached flow, false for the primary. If either cached flow
	 * is marked ready, a fresh Flow is used, whichever one was asked for. A cached flow is reset
	 * only when it is the one requested and it is not ready. prepare then binds the page and task.
	 */
	public static Flow getState(boolean main, Page page, BackgroundTask task) {
		Flow state = null;
		if (primaryState == null) {
			primaryState = new Flow();
		} else {
			if (primaryState.ready) {
				state = new Flow();
			} else if (main == false) {
				resetState(primaryState);
			}
		}

		if (secondaryState == null) {
			secondaryState = new Flow();
		} else {
			if (secondaryState.ready) {
				state = new Flow();
			} else if (main) {
				resetState(secondaryState);
			}
		}

		if (state == null) {
			state = primaryState;
			if (main) {
				state = secondaryState;
			}
		}
		state.prepare(page, task);
		return state;
	}

	/**
	 * progressInterval must stay nonzero because checkProgress uses it as a modulus. nextChar 0 is
	 * a non-negative start value, since reading loops stop once it turns negative.
	 */
	public static void resetState(Flow state) {
		state.alignStyle = 0;
		state.labels = new String[0];
		state.width = 0;
		state.pageCount = 0;
		state.textColor = PageListRenderer.textColor;
		state.x = 0;
		state.y = 0;
		state.font = null;
		state.scope = -1;
		state.height = 0;
		state.items = new Element[0];
		state.itemCount = 0;
		state.nextChar = 0;
		state.encoding = null;
		state.names = new String[0];
		state.keys = new String[0];
		state.leftMargin = 0;
		state.spans = new int[0];
		state.values = new Object[0];
		state.finished = false;
		state.wrapped = false;
		state.progressInterval = 3;
		state.prevChar = -1;
		state.verticalAlign = 1;
		state.chunkData = null;
		state.chunkNumbers = null;
		state.reader = null;
		state.chunkRecordIds = null;
		state.page = null;
		state.ready = false;
		state.tagName = "";
		state.previousTagName = "";
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets the original Throwable propagate unchanged, and the
		// RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
