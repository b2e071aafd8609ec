/*
 * Base class for background jobs run on their own thread: run calls the prepare hook and then
 * execute, and stops the worker through ScreenFlow on success or shows an error screen on failure.
 * refresh cancels the job by clearing running, refreshing active listeners, closing resources,
 * calling release and dropping both arrays. isActive reports the running flag, which loaders poll
 * to abandon cancelled work.
 */
package com.zalvodor.app.command;

import com.zalvodor.app.AppState;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Displayable;

public abstract class Task implements DisplayHandler, Runnable {
   /**
    * Read by isActive; cleared by refresh, so a cancelled task stops further screen updates.
    */
   public boolean running = false;
   public Thread thread;
   public Displayable displayable;
   public DisplayHandler[] listeners;
   public TaskResource[] resources;

   protected abstract void execute() throws Exception;

   protected abstract void release();

   /**
    * The cancellation cascades: each listener that is still active is refreshed in turn before
    * this task's own resources are closed.
    */
   public synchronized void refresh() {
      this.running = false;
      if (this.listeners != null) {
         synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.length; i++) {
               if (this.listeners[i] != null && this.listeners[i].isActive()) {
                  this.listeners[i].refresh();
               }
            }
         }
      }

      if (this.resources != null) {
         synchronized (this.resources) {
            for (int i = 0; i < this.resources.length; i++) {
               if (this.resources[i] != null) {
                  this.resources[i].close();
               }
            }
         }
      }

      this.release();
      this.resources = null;
      this.listeners = null;
   }

   public void show(Displayable pendingTarget) {
      Resources.reset();
      AppState.instance.showPage(this, pendingTarget);
   }

   public void run() {
      try {
         this.prepare();
         this.execute();
      } catch (Exception e) {
         this.finish();
         e.printStackTrace();
         ScreenFlow.showError(this, this.getClass().getName(), e);
         return;
      }

      // Finishing only happens while the task is still running, so a task cancelled during execute
      // is not stopped a second time.
      if (this.running) {
         this.finish();
      }
   }

   public synchronized void finish() {
      ScreenFlow.stopWorker(this);
   }

   public boolean isActive() {
      return this.running;
   }

   public void setDisplay(Displayable targetDisplayable) {
      ScreenFlow.startWorker(this, targetDisplayable);
   }

   /**
    * Synchronized with refresh, so a listener is never appended while the array is being walked or
    * dropped.
    */
   public synchronized void addListener(DisplayHandler watcher) {
      this.listeners = ScreenFlow.appendItem(this.listeners, watcher);
   }

   public void releaseResources() {
      finish();
   }

   // hook run before execute()
   protected void prepare() {
   }
}
