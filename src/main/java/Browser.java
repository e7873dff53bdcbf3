/*
 * MIDlet entry point: startApp takes the Display and, unless resuming from a pause, runs one-time
 * setup through Browser2 and BrowserCanvas, then creates the canvas and runs it. pauseApp only
 * sets blPause. destroyApp stores the page history and settings and sets needsInit again, so a
 * later startApp repeats the setup.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
  public Display myDisplay;
  public boolean blPause;

  public void startApp() {
    myDisplay = Display.getDisplay(this);
    if (blPause) blPause = false;
    else {
      // needsInit is cleared here and set again in destroyApp, so a second startApp without a destroy
      // does nothing.
      if (!Browser2.needsInit) return;
      Browser2.needsInit = false;
      // Only whether the applet property exists matters, not its value.
      Browser2.appletMode = (getAppProperty("applet") == null ? false : true);
      Browser2.loadHeader();
      BrowserCanvas.detectPlatform(this);
      Browser2.reloadSettings();
      BrowserCanvas.instance = new BrowserCanvas(this);
      BrowserCanvas.instance.repaint();
      if (Browser2.flushRepaints) BrowserCanvas.instance.serviceRepaints();
      // Thread.run() runs the canvas on the current thread and starts no new thread; otherwise
      // callSerially queues it on the UI event thread.
      if (Browser2.runDirect) new Thread(BrowserCanvas.instance).run();
      else myDisplay.callSerially(BrowserCanvas.instance);
    }
  }

  public void destroyApp(boolean unconditional) {
    if (BrowserCanvas.instance != null) {
      if (BrowserCanvas.instance.pageView != null) {
        Browser2.setHistoryList(BrowserCanvas.instance.pageView.historyStack);
      }
    }
    Browser2.saveSettings();
    Browser2.needsInit = true;
  }

  public void pauseApp() {
    blPause = true;
  }
}
