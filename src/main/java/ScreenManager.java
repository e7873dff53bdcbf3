/*
 * Holds the display and canvas used by the download screens and loads two icons.
 * openDownloadDialog creates one DownloadController on first use and opens it for the link under
 * the page cursor. showScreen(null) means the download entry form, so openDownloadDialog must have
 * run before it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ScreenManager {
  public Display display;
  public BrowserCanvas canvas;

  public Image folderIcon;
  public Image fileIcon;

  private DownloadController downloadController;

  public ScreenManager(BrowserCanvas canvas) {
    this.canvas = canvas;
    display = canvas.display;

    // A missing icon leaves its field null.
    try {
      folderIcon = Image.createImage("/folder.png");
    } catch (Exception ex) {
    }
    try {
      fileIcon = Image.createImage("/file.png");
    } catch (Exception ex) {
    }
  }

  public final void openDownloadDialog() {
    try {
      if (downloadController == null) {
        downloadController = new DownloadController(this);
      }

      // Any exception while reading the link or opening the form is dropped, and then no dialog
      // appears.
      downloadController.currentUrl = Browser2.stripPrefix(canvas.pageView.page.getLinkUrl(canvas.pageView.cursor));
      downloadController.startDownload();
    } catch (Exception ignored) {
    }
  }

  public final void showScreen(Displayable screen) {
    if(screen == null) {
      display.setCurrent(downloadController.downloadForm);
    } else {
      display.setCurrent(screen);
    }
  }
}
