/*
 * Routes navigation commands for the two page canvases held by the shared application state.
 * dispatchCommand is the entry point: it resolves the action string against the current page,
 * picks the source or the next canvas, then branches on the command type to load XML, raw
 * resources, stored records, anchors, page numbers, platform requests or item handlers. Loaded
 * content flows through loadFromReader or loadResource, the latter calling buildPage, and ends in
 * PageListRenderer.showPage plus a repaint. Every load checks the BackgroundTask's isActive flag
 * before and after parsing, so a cancelled task leaves the screen unchanged. Helper methods map
 * keys to ItemHandler objects and read or write the values of choice and toggle elements on a
 * page.
 */
package com.zalvodor.app.command;

import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;
import com.zalvodor.m.archive.ContentPackageImporter;
import com.zalvodor.m.command.impl.InputSubmitTask;
import com.zalvodor.core.source.impl.LinkItem;
import com.zalvodor.core.source.impl.MatchTask;
import com.zalvodor.core.source.impl.RenderTask;
import com.zalvodor.core.source.impl.ReportTask;
import com.zalvodor.core.source.impl.SaveTask;
import com.zalvodor.core.source.impl.SetupWizard;
import com.zalvodor.core.source.impl.ToggleTask;
import com.zalvodor.core.source.impl.UploadTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.m.g.audio.MediaPlayerForm;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.TagFactory;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.core.tags.image.ChoiceItem;
import com.zalvodor.core.tags.image.ListSettings;
import com.zalvodor.core.tags.image.ToggleRenderer;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.MediaPreviewCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.ui.task.DisplayController;
import com.zalvodor.m.util.Resources;

import java.io.InputStreamReader;
import java.util.Date;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class CommandDispatcher {
   /**
    * Shared application state that every static method reads for mainForm, nextForm, the queued
    * form and the commands; it must be assigned before any method here is called.
    */
   public static AppState midlet;

   /**
    * commandType picks the branch, while the lowercased commandName carries the sub-command and
    * its suffixes such as "#cn" or "|type". When commandName is null it becomes the type character
    * alone. A null sourceCanvas falls back to the main form.
    */
   public static void dispatchCommand(char commandType, String action, MainCanvas sourceCanvas, BackgroundTask activeTask, XmlPageTask originTask, boolean openFull, String commandName) throws Exception {
      PageListRenderer.stopPageLoader();
      if (commandName == null) {
         commandName = "" + commandType;
      }

      if (sourceCanvas == null) {
         sourceCanvas = midlet.mainForm;
      }

      try {
         // Listeners on both canvases are refreshed and given 250 ms each before navigation
         // starts; any failure here, including a missing back canvas page, is swallowed so
         // navigation still runs.
         if (midlet.mainForm.page != null
            && midlet.mainForm.page.listener != null) {
            midlet.mainForm.page.listener.refresh();
            Thread.sleep(250L);
         }

         if (midlet.nextForm != null
            && midlet.nextForm.page != null
            && midlet.nextForm.page.listener != null) {
            midlet.nextForm.page.listener.refresh();
            Thread.sleep(250L);
         }
      } catch (Exception ignored) {
      }

      // All sub-command comparisons below use this lowercased copy; the action keeps its original
      // case.
      String command = commandName.toLowerCase();
      // resolve a relative link against the address of the current page
      if (command.charAt(0) == 'h' && action.indexOf("http") != 0 && action.charAt(0) != '{') {
         String baseUrl;
         if (sourceCanvas.page.target != null) {
            baseUrl = sourceCanvas.page.target;
         } else {
            baseUrl = sourceCanvas.page.url;
         }

         if (baseUrl != null) {
            int end;
            if (action.charAt(0) == '/') {
               int hostStart = baseUrl.indexOf("://") + 4;
               end = baseUrl.indexOf('/', hostStart);
               if (end < 0) {
                  end = baseUrl.length();
               }
            } else {
               end = baseUrl.lastIndexOf('?');
               if (end <= 0) {
                  end = baseUrl.length();
               }

               end = baseUrl.lastIndexOf('/', end) + 1;
            }

            action = baseUrl.substring(0, end) + action;
         }
      }

      // "#cn" closes a full screen canvas and continues on the current one
      int closeMarker = command.indexOf("#cn");
      // The marker must follow at least one character, so a command starting with "#cn" is left
      // unchanged.
      if (closeMarker > 0) {
         if (sourceCanvas.fullScreen) {
            if (originTask != null && originTask.displayable != null && originTask.displayable.equals(sourceCanvas)) {
               originTask.displayable = midlet.mainForm;
            }

            if (activeTask != null && activeTask.displayable != null && activeTask.displayable.equals(sourceCanvas)) {
               activeTask.displayable = midlet.mainForm;
            }

            PageListRenderer.closePage(sourceCanvas);
         }

         sourceCanvas = midlet.mainForm;
         command = command.substring(0, closeMarker);
         openFull = false;
      }

      // Only a '#' after the first character splits off an anchor, so "page.xml#top" loads
      // "page.xml" and later scrolls to "top".
      int anchorPos = action.lastIndexOf('#');
      String anchor = null;
      if (anchorPos > 0) {
         anchor = action.substring(anchorPos + 1);
         action = action.substring(0, anchorPos);
      }

      Resources.reset();
      MainCanvas targetCanvas = sourceCanvas;
      // A command issued from a full screen canvas always stays full screen, and it keeps drawing
      // on that same canvas because the next branch only switches for non full screen sources.
      if (sourceCanvas.fullScreen) {
         openFull = true;
      }

      if (openFull && !sourceCanvas.fullScreen) {
         targetCanvas = midlet.nextForm;
      }

      // 'y' loads a named local XML resource. "index" also drops extra loader handlers, and "exit"
      // shuts the application down before anything is read.
      if (commandType == 'y') {
         if (action.compareTo("index") == 0 || action.compareTo("index.xml") == 0) {
            if (!sourceCanvas.fullScreen) {
               PageLoader.clearExtraHandlers();
            }
         } else if (action.compareTo("exit") == 0) {
            AppState.instance.clearPages();
            AppState.instance.showDisplayable(activeTask.progress);
            AppState.instance.notifyDestroyed();
            return;
         }

         InputStreamReader reader = Resources.openReader(action);
         loadFromReader(targetCanvas, reader, command, action, activeTask, anchor);
      } else if (commandType == 'l') {
         StreamHolder buffer = null;
         String contentType = null;
         if (command.indexOf("lc") == 0) {
            // "lc" loads a page by number from the current page; a non-numeric action becomes
            // -1.
            buffer = new StreamHolder(sourceCanvas.page.loadData(ArrayUtils.parseIntOr(action, -1), activeTask));
         } else {
            // Relative resource paths resolve against the target page's directory, not the
            // source's.
            if (action.charAt(0) != '/' && targetCanvas.page != null && targetCanvas.page.url != null) {
               action = targetCanvas.page.url.substring(0, targetCanvas.page.url.lastIndexOf('/') + 1) + action;
            }

            buffer = new StreamHolder(Resources.readResource(action));
         }

         // A type suffix after '|' routes the data to a media viewer, for example "l|image/png"
         // gives contentType "image/png"; without it the data is parsed as a page.
         if (command.indexOf('|') > 0) {
            String[] parts = ArrayUtils.split(command, '|');
            contentType = parts[1];
         }

         loadResource(targetCanvas, buffer, command, action, activeTask, "UTF-8", contentType, false, anchor, true);
      } else if (commandType == '0') {
         // "0d" is the only sub-command that passes true to the page XML builder; any other '0'
         // command passes false.
         InputStreamReader reader = TagFactory.buildPageXml(action, command.compareTo("0d") == 0);
         loadFromReader(sourceCanvas, reader, command, action, activeTask, anchor);
      } else if (commandType == 'i') {
         // The name is looked up in anchorNames and mapped through anchorPages to a page index; an
         // unknown name stays -1 and nothing changes.
         int pageIndex = ArrayUtils.indexOf(sourceCanvas.page.anchorNames, action);
         if (pageIndex >= 0) {
            pageIndex = sourceCanvas.page.anchorPages[pageIndex];
         }

         // The index is range checked against the page count, so an out-of-range anchor target is
         // ignored rather than reaching offset.
         if (pageIndex >= 0 && pageIndex < sourceCanvas.page.getCount()) {
            sourceCanvas.page.offset = pageIndex;
            PageListRenderer.reloadPage(sourceCanvas);
            sourceCanvas.repaint();
         }
      } else if (commandType == 'n') {
         // A numeric action selects that page, "-1" means the page's scrollY, and "popup" (any
         // case) asks the user for a number instead.
         int pageIndex = ArrayUtils.parseIntOr(action, -2);
         // The sentinel -2 marks a non-numeric action, and only "popup" is acted on in that case;
         // any other text falls through the range check and does nothing.
         if (pageIndex == -1) {
            pageIndex = sourceCanvas.page.scrollY;
         } else if (pageIndex == -2 && action.toLowerCase().compareTo("popup") == 0) {
            TextBox numberBox = new TextBox(Resources.getString(Resources.popupNumberCaptionKey), "1", 10, TextField.NUMERIC);
            // The numeric box takes over the display and this call returns at once; the entered
            // number is handled by the box's submit task.
            showInputBox("num", numberBox, sourceCanvas, sourceCanvas, activeTask, null);
            return;
         }

         if (pageIndex >= 0 && pageIndex < sourceCanvas.page.getCount()) {
            sourceCanvas.page.offset = pageIndex;
            PageListRenderer.reloadPage(sourceCanvas);
            sourceCanvas.repaint();
         }
      } else if (commandType == 's') {
         // "srda" deletes every record store listed in KeyCodes before the normal lookup continues
         // with the action.
         if (command.compareTo("srda") == 0) {
            long[] handles = KeyCodes.recordHandles;

            for (int i = 0; i < handles.length; i++) {
               KeyCodes.deleteStore(handles[i], activeTask.progress);
            }
         }

         long recordHandle = -1L;
         // Sub-commands whose second letter is 'r' treat the action as a numeric record handle;
         // otherwise, or when it does not parse, the action is looked up as a record name.
         if (command.length() > 1 && command.charAt(1) == 'r') {
            recordHandle = (long)ArrayUtils.parseIntOr(action, -1);
         }

         if (recordHandle < 0L) {
            int nameIndex = ArrayUtils.indexOf(KeyCodes.recordNames, action);
            if (nameIndex >= 0) {
               recordHandle = KeyCodes.recordHandles[nameIndex];
            }
         }

         if (recordHandle < 0L || ArrayUtils.indexOf(KeyCodes.recordHandles, recordHandle) < 0) {
            ArrayUtils.split(command, '|');
            int nameIndex = ArrayUtils.indexOf(KeyCodes.recordNames, action);
            if (nameIndex >= 0) {
               recordHandle = KeyCodes.recordHandles[nameIndex];
            }
         }

         // Any "srd" command deletes the matched store if one was found, then reloads page "0" on
         // the source canvas and raises an alert.
         if (command.indexOf("srd") == 0) {
            if (recordHandle >= 0L) {
               KeyCodes.deleteStore(recordHandle, activeTask.progress);
            }

            activeTask.displayable = sourceCanvas;
            InputStreamReader reader = TagFactory.buildPageXml("0", true);
            loadFromReader(sourceCanvas, reader, command, action, activeTask, anchor);
            Resources.showAlert(
               Resources.getString(Resources.errorTitleKey),
               Resources.getString(Resources.errorTextKey),
               sourceCanvas
            );
         } else {
            // An unresolved record ends the command without any change on screen.
            if (recordHandle < 0L) {
               return;
            }

            Page storedPage = RecordPageStore.loadRecord(recordHandle);
            storedPage.action = command;
            storedPage.url = action;
            String header = null;
            if (sourceCanvas != null && sourceCanvas.page != null) {
               header = sourceCanvas.page.url + "|" + sourceCanvas.page.action;
            }

            // The header links back to the page that issued the command as "url|action"; without a
            // source page it comes from the integer read at position 9 of the record's store,
            // followed by "|0".
            storedPage.header = header == null ? RecordPageStore.readInt(9, storedPage.store) + "|0" : header;
            // The record is loaded before this check, but a task cancelled in the meantime still
            // leaves the screen untouched.
            if (!activeTask.isActive()) {
               return;
            }

            PageListRenderer.showPage(targetCanvas, storedPage, anchor);
            targetCanvas.repaint();
         }
      } else if (commandType == 'p') {
         // The active worker is stopped and given 100 ms before the platform request; "p|close"
         // also starts the exit thread, and a failing request ends in an error screen.
         try {
            if (activeTask != null) {
               ScreenFlow.stopWorker(activeTask);
               activeTask.running = false;
            }

            Thread.sleep(100L);
            if (command != null && command.compareTo("p|close") == 0) {
               new ExitThread().start();
            }

            AppState.instance.platformRequest(action);
         } catch (Exception e) {
            Resources.showError("Plattform Request failed:" + action, e, originTask, sourceCanvas);
         }
      } else if (commandType == 'x') {
         // "cnote" clears the shared list selection and switches to the next form, making it the
         // origin task's display.
         if (action.compareTo("cnote") == 0) {
            ListSettings.sharedItem.index = -1;
            ListSettings.sharedItem.selected = false;
            MainCanvas newCanvas = midlet.switchToNextForm();
            if (originTask != null) {
               originTask.displayable = newCanvas;
            }

            return;
         }

         // Actions starting with "update|" do nothing here; only "keys" opens the setup wizard,
         // whose form becomes the task's display.
         if (action.indexOf("update|") != 0) {
            if (action.compareTo("keys") == 0) {
               SetupWizard wizard = new SetupWizard(false);
               wizard.open(sourceCanvas);
               activeTask.displayable = wizard.form;
            }
         }
      } else if (command.indexOf("but") == 0) {
         // The action has the form "key>title", so "storeObject>Save" creates a SaveTask with
         // title "Save"; without '>' the title is null.
         String[] parts = ArrayUtils.split(action, '>');
         String title = parts.length > 1 ? parts[1] : null;
         ItemHandler handler = createAction(title, parts[0], "s");
         if (handler != null) {
            // The task's progress screen becomes its display and is then detached, before the
            // handler is attached to the source canvas.
            activeTask.displayable = activeTask.progress;
            activeTask.progress = null;
            handler.detach(sourceCanvas);
         }

         return;
      }
   }

   /**
    * Returns null both when the task was cancelled before or after parsing and when loading
    * failed; only failures show an error screen, so a null result alone does not tell which
    * happened.
    */
   public static Page loadFromReader(MainCanvas sourceCanvas, InputStreamReader textReader, String actionCode, String address, BackgroundTask taskRef, String anchor) {
      try {
         if (!taskRef.isActive()) {
            return null;
         } else if (textReader == null) {
            throw new Exception(Resources.getString(Resources.missingDataKey));
         } else {
            Page page = PageLoader.loadFromReader(textReader, actionCode, address, sourceCanvas, taskRef);
            if (!taskRef.isActive()) {
               return null;
            } else if (page == null) {
               throw new Exception(Resources.getString(Resources.missingPageKey));
            } else {
               PageListRenderer.showPage(sourceCanvas, page, anchor);
               sourceCanvas.repaint();
               return page;
            }
         }
      } catch (Exception e) {
         ScreenFlow.showError(taskRef, Resources.getString(Resources.loadFailedKey) + address, e);
         return null;
      }
   }

   /**
    * Raw bytes or a stream are either handed to an image, audio or video viewer or parsed as a
    * page. releaseAtEnd decides whether the finally block closes the buffer, and it is cleared
    * whenever a viewer takes ownership of the data.
    */
   public static void loadResource(
      MainCanvas sourceCanvas,
      StreamHolder resourceBuffer,
      String actionCode,
      String address,
      BackgroundTask taskRef,
      String charset,
      String contentType,
      boolean allowMedia,
      String anchor,
      boolean releaseAtEnd
   ) {
      Page page = null;
      boolean parsing = false;

      try {
         if (!taskRef.isActive()) {
            return;
         }

         if (contentType != null) {
            MediaPlayerForm player = null;
            contentType = contentType.toLowerCase();
            // Images open in a preview canvas right away; that canvas becomes the task's display
            // and owns the buffer.
            if (contentType.indexOf("image/") == 0) {
               MediaPreviewCanvas preview = new MediaPreviewCanvas(resourceBuffer, sourceCanvas, address, -1);
               AppState.instance.showDisplayable(preview);
               if (taskRef != null) {
                  taskRef.displayable = preview;
               }

               releaseAtEnd = false;
               return;
            }

            // Audio and video both create a media player, started after a 500 ms delay; any other
            // content type is parsed as a page below.
            if (contentType.indexOf("video/") != 0) {
               if (contentType.indexOf("audio/") == 0) {
                  player = new MediaPlayerForm(resourceBuffer, resourceBuffer.stream != null, contentType, sourceCanvas, address);
               }
            } else {
               player = new MediaPlayerForm(resourceBuffer, resourceBuffer.stream != null, contentType, sourceCanvas, address);
            }

            if (player != null) {
               new DelayedAction(player, sourceCanvas, 500);
               releaseAtEnd = false;
               return;
            }
         }

         // A buffer with no stream and no bytes counts as missing data and ends in the load failed
         // message, because parsing has not started yet.
         if (resourceBuffer.stream == null && (resourceBuffer.data == null || resourceBuffer.data.length <= 0)) {
            throw new Exception(Resources.getString(Resources.missingDataKey));
         }

         page = new Page();
         // Without an anchor the page is marked dirty and given the source canvas as user data.
         if (anchor == null) {
            page.dirty = true;
            page.userData = new Object[] {sourceCanvas, anchor};
         }

         // From here on a failure shows a generated error page naming the address instead of the
         // plain error message.
         parsing = true;
         page = buildPage(resourceBuffer, actionCode, address, sourceCanvas, taskRef, charset, page);
         if (!taskRef.isActive()) {
            return;
         }

         // The buffer is closed and nulled here, so the finally block does not close it a second
         // time.
         resourceBuffer.close(false);
         resourceBuffer = null;
         // A parse that left a listener on the page does not show it; the listener is dropped, the
         // pending refresh flag cleared and the canvas only repainted.
         if (page.listener != null) {
            page.listener = null;
            PageListRenderer.pendingRefresh = false;
            sourceCanvas.repaint();
            return;
         }

         if (page == null || page.getCount() <= 0) {
            throw new Exception(Resources.getString(Resources.missingPageKey));
         }

         PageListRenderer.showPage(sourceCanvas, page, anchor);
         sourceCanvas.repaint();
      } catch (Exception e) {
         // An error caused by an already cancelled listener on the page is dropped silently.
         if (page != null && page.listener != null && !page.listener.isActive()) {
            return;
         }

         if (parsing) {
            String errorPage = "<ps t=\""
               + Resources.getString(Resources.pageTitleKey)
               + "\"><pa>"
               + ArrayUtils.format(Resources.getString(Resources.pageFormatKey), '$', address)
               + "</pa></ps>";
            RenderTask errorTask = new RenderTask(errorPage);
            errorTask.show(taskRef.displayable);
         } else {
            String message = Resources.getString(Resources.loadFailedKey) + ": " + contentType + ":" + address;
            ScreenFlow.showError(taskRef, message, e);
         }
      } finally {
         // Runs on every exit, including the cancelled-task returns; it is skipped when a viewer
         // took the buffer or when it was already closed after parsing.
         if (releaseAtEnd && resourceBuffer != null) {
            resourceBuffer.close(false);
         }
      }
   }

   /**
    * Archive buffers are unpacked through the loader screen and parsed from the flow's reader;
    * other buffers are parsed directly with the given charset.
    */
   public static Page buildPage(StreamHolder sourceBuffer, String actionKey, String sourceUrl, MainCanvas sourceCanvas, BackgroundTask requestSource, String charset, Page targetPage) {
      if (targetPage == null) {
         targetPage = new Page();
      }

      // The loader state must be obtained before parsing, because both branches below pass it on
      // to PageLoader.
      Flow flow = PageLoader.getState(false, targetPage, requestSource);
      // The page keeps any label it already has; otherwise makeKey derives one from the URL and
      // action.
      targetPage.label = makeKey(targetPage.label, sourceUrl, actionKey);
      Page result;
      // For an archive the content is imported into the page and flow, the buffer is closed right
      // away, progress is reset to step 2, and parsing continues from the reader the import left
      // on the flow.
      if (ContentPackageImporter.isZipStream(sourceBuffer)) {
         requestSource.progress.setBoldText(Resources.getString(Resources.loadingCaptionKey));
         ContentPackageImporter.importContentPackage(targetPage, requestSource.progress, flow, sourceBuffer, true);
         if (sourceBuffer != null) {
            sourceBuffer.close(false);
         }

         sourceBuffer = null;
         requestSource.progress.reset();
         Resources.reset();
         requestSource.progress.setStep(2);
         result = PageLoader.initParse(flow.reader, actionKey, sourceUrl, sourceCanvas, requestSource, targetPage, flow);
      } else {
         requestSource.progress.setStep(2);
         result = PageLoader.loadFromStream(sourceBuffer, actionKey, sourceUrl, sourceCanvas, requestSource, targetPage, flow, charset);
      }

      return result;
   }

   /**
    * For an "h" navigation type the key is the URL alone; any other type is joined, so type "l"
    * and "a.xml" give "l|a.xml". If the resulting key is empty the current time in milliseconds is
    * used, which makes the key distinct per call rather than repeatable.
    */
   public static String makeKey(String existingKey, String pageUrl, String navigationType) {
      String key = null;
      if (!ArrayUtils.isEmpty(existingKey)) {
         return existingKey;
      } else {
         if (ArrayUtils.isEmpty(existingKey)) {
            if (navigationType.charAt(0) == 'h') {
               key = pageUrl;
            } else {
               key = navigationType + "|" + pageUrl;
            }
         }

         if (ArrayUtils.isEmpty(key)) {
            key = ("" + new Date().getTime());
         }

         return key;
      }
   }

   /**
    * Built-in interaction keys map to fixed handler types, and any other key is passed on to
    * AppContext, which may return null; dispatchCommand checks for that before using the handler.
    */
   public static ItemHandler createAction(String titleParam, String interaction, String targetParam) {
      if (interaction.indexOf("settings|") == 0) {
         return new LinkItem(titleParam, interaction);
      } else if (interaction.compareTo("userDataWeb") == 0) {
         return new LinkItem(titleParam, "settings|userDataWeb");
      } else if (interaction.compareTo("deleteObjectInfo") == 0) {
         return new ToggleTask(true);
      } else if (interaction.compareTo("deleteObject") == 0) {
         return new ToggleTask(false);
      } else if (interaction.compareTo("storeObject") == 0) {
         return new SaveTask();
      } else if (interaction.compareTo("loInfo") == 0) {
         return new ReportTask();
      } else {
         return AppContext.createCustomAction(titleParam, interaction, targetParam);
      }
   }

   /**
    * Rebuilds a handler from its numeric type code and serialised records; the byte arrays are
    * deserialised once and passed unchanged to the matching constructor, with unknown codes passed
    * on to AppContext.
    */
   public static ItemHandler decodeAction(int typeCode, byte[] encoded) {
      byte[][] records = ByteCodec.deserialiseByteArrays(encoded);
      if (typeCode == 1) {
         return new XmlPageTask(records);
      } else if (typeCode == 8) {
         return new RenderTask(records);
      } else if (typeCode == 12) {
         return new UploadTask(records);
      } else if (typeCode == 13) {
         return new ReportTask(records);
      } else if (typeCode == 5) {
         return new SaveTask(records);
      } else if (typeCode == 10) {
         return new ToggleTask(records);
      } else if (typeCode == 6) {
         return new LinkItem(records);
      } else if (typeCode == 14) {
         return new MatchTask(records);
      } else {
         return AppContext.decodeCustomAction(typeCode, records);
      }
   }

   /**
    * An enabled task only shows the delete information note on the next form; otherwise the
    * current page's record store is closed, deleted and flushed, and the main form moves to the
    * nearest folder that still exists.
    */
   public static void handleDelete(ToggleTask task) throws Exception {
      if (task.enabled) {
         InputStreamReader reader = Resources.openReader("deleteInformNote");
         Page notePage = PageLoader.loadFromReader(reader, "#", null, midlet.nextForm, task);
         PageListRenderer.showPage(midlet.nextForm, notePage, null);
         task.displayable = midlet.nextForm;
      } else {
         Page page = midlet.mainForm.page;
         if (page == null || page.store == null) {
            return;
         }

         // The chain is computed from the integer at position 9 of the store before the store is
         // closed and deleted.
         int[] indexes = KeyCodes.folderChain(RecordPageStore.readInt(9, page.store));
         long handle = page.store.recordId;
         page.store.close();
         page.store = null;
         PageListRenderer.closePage(midlet.mainForm);
         KeyCodes.deleteStore(handle, task.progress);
         KeyCodes.flush();
         // The walk starts at the last entry of the chain and moves toward the first: for a chain
         // {0, 4, 7} where folder 7 no longer exists, index drops to 1 and folder 4 is shown if it
         // still exists.
         int index = indexes.length - 1;
         int offset = indexes[indexes.length - 1];
         int pageId = indexes[0];
         if (index >= 0) {
            offset = KeyCodes.existingFolder(indexes[index]);
         }

         // walk back to the nearest record that still exists
         while (offset < 0 && index > 0) {
            index--;
            offset = KeyCodes.existingFolder(indexes[index]);
         }

         if (index < 0) {
            pageId = 0;
         } else {
            pageId = indexes[index];
         }

         InputStreamReader reader = TagFactory.buildPageXml("" + pageId, false);
         Page nextPage = PageLoader.loadFromReader(reader, "0", "" + pageId, midlet.mainForm, task);
         PageListRenderer.showPage(midlet.mainForm, nextPage, null);
         // The next form is closed too, so no page of the deleted record remains on either canvas.
         PageListRenderer.closePage(midlet.nextForm);
         task.displayable = midlet.mainForm;
         Resources.showAlert(
            Resources.getString(Resources.errorTitleKey),
            Resources.getString(Resources.errorTextKey),
            midlet.mainForm
         );
      }
   }

   /**
    * When the given canvas is the next form and no form is queued yet, it is queued and a fresh
    * full screen canvas takes its place, so the queued page is kept while navigation continues on
    * the new one.
    */
   public static void resetHome(MainCanvas mainCanvas) {
      if (midlet.nextForm.equals(mainCanvas) && midlet.queuedForm == null) {
         midlet.queuedForm = mainCanvas;
         midlet.nextForm=new MainCanvas(true);
      }
   }

   /**
    * Only choice, toggle and choice item elements are matched, by the label their link returns;
    * the first matching name wins, and elements whose label matches no name keep their value.
    */
   public static void replaceValues(Page targetPage, String[] fieldNames, String[] newValues) {
      Element[] elements = targetPage.elements;

      for (int i = 0; i < elements.length; i++) {
         if (elements[i] != null) {
            int kind = elements[i].owner.getKind();
            if (kind == ChoiceBase.TYPE_ID || kind == ToggleRenderer.kind || kind == ChoiceItem.TYPE) {
               Linked host = (Linked)elements[i];
               String label = host.getLink().getText(true, host);

               for (int j = 0; j < fieldNames.length; j++) {
                  if (label.compareTo(fieldNames[j]) == 0) {
                     host.getLink().setValue(host, newValues[j]);
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * The result is parallel to keys: each slot holds the value of the last element whose label
    * matches that key, and keys without a matching element stay null.
    */
   public static String[] collectValues(boolean qualified, Page targetPage, String[] keys) {
      Element[] elements = targetPage.elements;
      String[] values = new String[keys.length];

      for (int i = 0; i < elements.length; i++) {
         if (elements[i] != null) {
            int kind = elements[i].owner.getKind();
            if (kind == ChoiceBase.TYPE_ID || kind == ToggleRenderer.kind || kind == ChoiceItem.TYPE) {
               Linked host = (Linked)elements[i];
               String label = host.getLink().getText(qualified, host);

               for (int j = 0; j < keys.length; j++) {
                  if (label.compareTo(keys[j]) == 0) {
                     values[j] = host.getLink().getValue(qualified, host);
                     break;
                  }
               }
            }
         }
      }

      return values;
   }

   public static void showInputBox(String name, TextBox textBox, Displayable previous, MainCanvas canvas, BackgroundTask task, Object data) {
      textBox.addCommand(midlet.actionCommand);
      textBox.addCommand(midlet.backCommand);
      // The controller shows the box over the previous display and hands the submitted text, along
      // with name and data, to an InputSubmitTask for the canvas.
      DisplayController handler = new DisplayController(textBox, previous, canvas, true, new InputSubmitTask(canvas, name, data));
      midlet.showDisplayable(textBox);
      handler.start();
      if (task != null) {
         task.displayable = textBox;
      }
   }
}
