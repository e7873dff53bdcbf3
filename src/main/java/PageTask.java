/*
 * Timer task whose state picks the job done on each run: refreshing the status bar while the page
 * is busy, showing the result list, opening the home URL, a test load with an alert on its result,
 * a two-minute session watchdog, held-key repeat with a long-hold debug toggle, and returning from
 * a text box to the canvas before activating that box's link. The states 14, 11 and 2 cancel
 * themselves when their job ends.
 */
import java.util.TimerTask;

public final class PageTask extends TimerTask {
  public BrowserCanvas canvas;
  /**
   * Picks the branch in run; a value with no case makes run do nothing.
   */
  public int state;

  public PhoneNumberBox textBox;

  /**
   * Compared with Browser2.watchdogStart in state 11.
   */
  public long timestamp;

  /**
   * Set once the long-hold toggle has run, so this task no longer handles the held key as a normal
   * repeat.
   */
  public boolean fired = false;

  public PageTask(BrowserCanvas cvs, int st) {
    canvas = cvs;
    state = st;
  }

  public final void run() {
    switch(state) {
      case 0:
        // Keeps repainting the status bar while the page is busy; once it is idle the canvas stops
        // this timer.
        if (canvas.pageView.isBusy()) {
          canvas.repaintStatusBar();
        } else {
          canvas.stopIdleTimer();
        }
        break;

      case 14:
        if (canvas.display.getCurrent() != canvas.resultList) {
          // Cancels before filling the list, so the list is shown once; if it is already on screen
          // nothing happens.
          this.cancel();
          canvas.resultList.populate();
          canvas.display.setCurrent(canvas.resultList);
        }
        break;

      case 6:
        canvas.openUrl(Browser2.homeUrl);
        break;

      case 9:
        if (canvas == null) return;
        final int res;
        PageRequest request = new PageRequest(canvas, canvas.pageView, null, null, null);
        if(canvas.pageView != null) {
          canvas.pageView.loadTask = request;
        }
        // A result of 2 ends without an alert; 1 shows text 101, and any other result shows text
        // 102 with the footer and the request details.
        if((res = Browser2.testLoad(request,Browser2.serverUrlA)) == 2) return;
        else if(res == 1){
          request.setCode(8);
          canvas.showTimedAlert(null, BrowserCanvas.getText(101), true);
        }
        else{
          request.setCode(8);
          canvas.showTimedAlert(null, Browser2.formatString(102,Browser2.footerText)+request.getDetails(), true);
        }
        break;

      case 11:
        // watchdogStart is compared with times in ms, and -1 means none. A watchdogStart newer than this task's
        // timestamp means a later task owns the session, so this one stops.
        if (Browser2.watchdogStart == -1 || Browser2.watchdogStart > timestamp) {
          this.cancel();
          break;
        }

        // Two minutes (120000 ms) after watchdogStart, the session is closed and cleared.
        if (System.currentTimeMillis() > Browser2.watchdogStart + 2 * 60000) {
          Browser2.watchdogStart = -1;

          if (canvas.pageView != null) canvas.pageView.closeSession(true);

          this.cancel();
        }
        break;
      case 2:

        final long time = System.currentTimeMillis();
        // Leaving the canvas while a key is held clears keyHeld, which ends the repeats.
        if (canvas.keyHeld) {
          if (canvas.display.getCurrent() != canvas) {
            canvas.keyHeld = false;
            break;
          }
          // A held key is handled again only after repeatDelay ms since the last handling, never
          // while painting, and at least 100 ms after the last paint.
          if (!canvas.repeating || canvas.lastKeyTime < time - Browser2.repeatDelay) {
            canvas.repeating = false;
            if (!canvas.painting && (time - canvas.lastPaintTime) > 100 && !canvas.hashHeld &&
                !fired) {
              // Passes how long the key has been held, in ms.
              canvas.handleKey(canvas.lastKey, (int)(time - canvas.keyDownTime));
            } else if (!canvas.painting && canvas.hashHeld &&
                       (time - canvas.lastActivity) > 1000) {
              fired = true;

              canvas.hashHeld = false;
              if (canvas.debugView) {
                canvas.repeatTask.cancel();
                canvas.repeatTask = null;
                canvas.hashHeld = false;
              }
              canvas.toggleDebug();
            }
            canvas.lastKeyTime = time;
          }
        } else {
          // After 20000 ms without keys the debug view repaints and collects garbage every 20 s;
          // otherwise the task cancels itself and clears canvas.repeatTask.
          if (canvas.lastKeyTime < time - 20000) {
            if (canvas.debugView) {
              canvas.lastKeyTime = time;
              canvas.repaint();
              System.gc();
            } else {
              this.cancel();
              canvas.repeatTask = null;
              break;
            }
          }
        }
        break;
      case 4:
        canvas.display.setCurrent(canvas);
        // The canvas is shown first; a new task 50 ms later activates the link of the text box's
        // owner once the canvas is current again.
        state = 5;
        PageTask next = new PageTask(canvas, 5);
        next.textBox = textBox;
        canvas.timer.schedule(next, 50);
        break;
      case 5:
        canvas.pageView.activateLink(textBox.owner);
        break;
    }
  }
}
