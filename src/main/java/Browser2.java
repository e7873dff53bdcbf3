/*
 * Shows one page as scrolling rows and drives navigation for a small-device browser. load builds
 * an internal "o:" page at once through local, or starts a PageRequest thread whose result comes
 * back through finishLoad. showPage then updates the history, caches the page and hands it to
 * setPage, which lays it out into wrapped text rows and item rows for paint and the key handlers.
 * Each instance keeps its own history, cursor and scroll offset. The static members hold settings,
 * commands, strings and record-store helpers shared with BrowserCanvas, and the static font must
 * be set before layout or paint run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * An instance is a scrolling view that shows one page: the page view, or a popup menu panel. The
 * static part is the program's shared state: commands, strings, settings, the stored lists and
 * drawing helpers.
 */
public final class Browser2 {
  // Device flags, set only by BrowserCanvas.detectPlatform and detectDisplay.
  public static boolean addExitFlag, filterKeys, fixedBuffer, flagA2, flagI, flagX, is176x144,
      is208x172, isJ2meLarge, isJbed, isNokia, isNokia9, isSprint, jbedFlag, largeMemory,
      limitMemory, profileDetected, qwertyKeys, repeatOnly, reuseAddressBox, showScrollbar,
      singleThread, smallScreen, useFontHack, wideLayout, wideMode, appletMode, flushRepaints,
      runDirect;
  public static String platformName, userAgent;
  public static int maxHistoryAge, fixedBufferSize;
  public static int repeatDelay = 300;
  public static boolean needsInit = true;

  public static MenuCommand commandMenu, commandSelect, commandOptions, commandClose, commandStop,
      commandHistory, commandClear, commandExit, commandReload, commandQuit, commandDiscard,
      commandBackKey, commandSubmit, commandSave;

  public static String[] strings;
  public static Font font;
  public static String appName = "Browser";
  /**
   * An internal address: load uses it when given a null url, and commandCode reads 'W' from it, so
   * the home page is built by local instead of fetched.
   */
  public static String homeUrl = "o:W";
  public static String serverUrlA = "http://localhost:8800/";
  public static String serverUrlB = serverUrlA;
  public static String footerText = serverUrlA;
  public static String searchEngine = "web";
  public static int defaultFontSize = Font.SIZE_MEDIUM;
  /**
   * wantsLoad is set when a load starts before the canvas is ready and cleared in finishLoad,
   * stopping lasts from stopLoad until finishLoad, clearFlag is raised when a posted form's reply
   * is shown, and skipHome is set by the 'H' address and kept in the settings store.
   */
  public static boolean skipHome, wantsLoad, stopping, clearFlag, painting, toggled, resetFlag;
  /**
   * trimCache compares memoryEstimate with four times each cached page's bytes; memoryEstimate and
   * totalBytes are both kept in the settings store.
   */
  public static long memoryEstimate, totalBytes, sessionBytes;
  public static long watchdogStart = -1;
  public static int startStage;
  public static int probeBlocks = 64;
  public static Vector bookmarks;
  public static int[] toggleKeys = { Canvas.KEY_STAR, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM0 };
  /**
   * A palette read by index: in this class 4 and 6 paint the scrollbar, 5 the frame of an image
   * item without an icon, and 8 the focus frame.
   */
  public static int[] themeColors = {
    0xffffff, 0x000000, 0x224488, 0xdde6f4, 0x5c5c5c, 0x888888, 0xcccccc, 0xf8f8f8,
    0x3366aa, 0x99aacc, 0xeeeeee, 0x444444, 0x6688bb, 0xaabbdd, 0x113366, 0x7799cc,
    0xbbccee, 0x335577, 0x557799, 0xffcc33, 0xcc3333, 0x6f8fc8, 0x9ab2dc, 0xc4d4ee,
    0xe8e8e8, 0x2d4f8c, 0x2d4f8c, 0x4a74c0, 0xffffff, 0xd8d8d8, 0xf4f4f4
  };

  /** The saved clock setting, handed to the canvas when a view is made. */
  private static boolean clock;
  /**
   * Made on the first 'Y' address and reused for later ones.
   */
  private static ScreenManager screens;

  /**
   * pendingLoad is a placeholder Page for the running fetch and is non-null exactly while isBusy
   * answers true; page is what paint draws.
   */
  public Page page, pendingLoad;
  public PageRequest loadTask;
  public long lastLoadTime;
  /**
   * Index into page.formFields of the focused item, -1 for none; focus sets hoverIndex to the same
   * value.
   */
  public int cursor = -1, hoverIndex = -1;
  public boolean hasHover;
  /**
   * Page keys in visiting order. historyIndex -1 means the last entry is shown; historyPos is the
   * index open is moving to, kept until showPage applies it or a failed load clears it.
   */
  public Vector history = new Vector();
  public int historyIndex = -1, historyPos = -1;
  /**
   * URLs of pages that came from the server, without duplicates and most recent last; the 'h' page
   * lists them newest first.
   */
  public Vector historyStack = new Vector();
  public boolean keepPosition, dirty, wasShown;
  public int viewX, viewY, width, height;

  private BrowserCanvas canvas;
  private int marginX, marginY;
  private int scrollY, contentHeight;
  /** Whether the shown page is an entry of history. */
  private boolean inHistory;
  /**
   * goingBack tells showPage to slide the page in backwards; pendingAdd and pendingPost carry
   * load's arguments over to finishLoad.
   */
  private boolean goingBack, pendingAdd;
  private String pendingPost;

  /**
   * Clamps the view to the canvas: on a 176-pixel-wide screen, width 200 becomes 172, and viewX 10
   * then becomes max(0, 176 - 172 - 2) = 2, so the right edge stays inside the screen.
   */
  public Browser2(BrowserCanvas c, int width, int height, int viewX, int viewY, int marginX, int marginY) {
    canvas = c;
    int screen = c.getWidth();
    if (width > screen) width = screen - 4;
    if (viewX + width > screen) viewX = Math.max(0, screen - width - 2);
    this.width = width;
    this.height = height;
    this.viewX = viewX;
    this.viewY = viewY;
    this.marginX = marginX;
    this.marginY = marginY;
    c.showClock = clock;
  }

  public final boolean isBusy() {
    return pendingLoad != null;
  }

  /**
   * Leaves 3 pixels for the scrollbar when it is shown; width 176 with marginX 4 gives 176 - 8 - 3
   * = 165.
   */
  final int contentWidth() {
    return width - 2 * marginX - (showScrollbar ? 3 : 0);
  }

  /** Index of the shown history entry. */
  final int shown() {
    // Example: with three entries and historyIndex -1 this gives 2.
    return historyIndex < 0 ? history.size() - 1 : historyIndex;
  }

  public final boolean hasBack() {
    // Uses the same target as goBack, so the back command is offered exactly when goBack would
    // move.
    return (inHistory ? shown() - 1 : shown()) >= 0;
  }

  /** Back to the previous entry; from a page that is no entry, to the current one. */
  public final void goBack(boolean reload) {
    int target = inHistory ? shown() - 1 : shown();
    if (target < 0) return;
    // Read by showPage to choose the slide direction; load and finishLoad clear it when nothing
    // gets shown.
    goingBack = true;
    open(target, reload);
  }

  public final void goForward() {
    int target = shown() + 1;
    if (target < history.size()) open(target, false);
  }

  private void open(int index, boolean reload) {
    String key = (String)history.elementAt(index);
    // showPage moves historyIndex here instead of appending a new entry, and a failed load resets
    // it to -1.
    historyPos = index;
    // Only keys of the form "<digit>/..." or without '/' can be looked up in the cache.
    Page cached = reload || key == null || key.indexOf('/') > 1 ? null : canvas.findHistoryItem(key, null);
    if (cached != null) {
      showPage(cached, false, false);
    } else {
      load(key, reload, false, null, null);
    }
  }

  /** Fetches the shown page again, bypassing the cache, keeping the cursor. */
  public final void reload() {
    if (page == null) return;
    // showPage then restores the old scroll offset and cursor, clamped to the new page's height.
    keepPosition = true;
    load(page.getKey(true), true, false, null, null);
  }

  public final void load(String url, boolean reload, boolean addToHistory, String referer, String postData) {
    if (url == null) url = homeUrl;
    // Internal addresses are built at once on this thread; no PageRequest is started for them.
    int code = commandCode(url);
    if (code >= 0) {
      Page local = null;
      try {
        // Any exception from building the page is swallowed, and it is treated like a page that
        // gives null.
        local = local(code, url, postData);
      } catch (Exception e) {
      }
      if (local != null) {
        showPage(local, addToHistory, false);
      } else {
        // Nothing was shown (an action-only address or a failure), so the pending jump and back
        // direction must not leak into the next showPage.
        historyPos = -1;
        goingBack = false;
      }
      return;
    }
    // Passes code 8 to a task still running, the same call stopLoad makes, before a new task
    // replaces it as loadTask.
    if (loadTask != null) loadTask.setCode(8);
    stopping = false;
    // The placeholder makes isBusy true until finishLoad clears it.
    pendingLoad = new Page(url);
    pendingLoad.loadState = 1;
    pendingAdd = addToHistory;
    pendingPost = postData;
    if (!canvas.ready) wantsLoad = true;
    loadTask = new PageRequest(canvas, this, url, referer, postData);
    lastLoadTime = System.currentTimeMillis();
    // The request runs on its own thread and reports back through finishLoad.
    new Thread(loadTask).start();
    canvas.startIdleTimer();
    canvas.updateCommands();
    canvas.repaint();
  }

  /** Called by the load's thread when it ends; result is null when it failed or was stopped. */
  final void finishLoad(PageRequest task, Page result) {
    // A task replaced by a newer load finishes unheard, so its result can neither show nor clear
    // the current load.
    if (task != loadTask) return;
    // Read before the reset below, so a stop requested during the fetch still suppresses both the
    // page and the error alert.
    boolean stopped = stopping;
    loadTask = null;
    stopping = false;
    wantsLoad = false;
    if (result != null && !stopped) {
      canvas.handleStateChange(3);
      if (pendingPost != null) clearFlag = true;
      showPage(result, pendingAdd, true);
      canvas.startWatchdog();
    }
    // A reply's session state replaces the old one, after the cache (and its state) was emptied.
    if (result != null && result.state != null) canvas.navState = result.state;
    pendingLoad = null;
    // A failure shows the task's details in an alert; a stop by the user just resets the pending
    // jump silently.
    if (result == null || stopped) {
      historyPos = -1;
      goingBack = false;
      if (!stopped) canvas.showAlert(task.getDetails(), null);
    }
    canvas.updateCommands();
    canvas.repaint();
  }

  /** Stops the running load; the shown page stays. */
  public final void stopLoad() {
    if (loadTask == null) return;
    stopping = true;
    loadTask.setCode(8);
  }

  private void showPage(Page p, boolean addToHistory, boolean fromServer) {
    // A popup panel shows the page with no caching, history or slide.
    if (this != canvas.pageView) {
      setPage(p);
      canvas.repaint();
      return;
    }
    // Cacheable pages enter the canvas cache, which is then trimmed to the memory estimate.
    if (p.cacheable) {
      canvas.addHistory(p);
      trimCache();
    }
    String key = p.getKey(false);
    if (historyPos >= 0) {
      historyIndex = historyPos;
      inHistory = true;
    } else if (addToHistory) {
      // Drops the entries ahead of the shown one: with [A, B, C] showing A, adding D gives [A, D]
      // with historyIndex 1.
      history.setSize(shown() + 1);
      history.addElement(key);
      historyIndex = history.size() - 1;
      inHistory = true;
    } else {
      // A page not added still counts as in history when its key equals the shown entry's, for
      // instance a reload of it.
      inHistory = shown() >= 0 && key.equals(history.elementAt(shown()));
    }
    historyPos = -1;
    if (fromServer) {
      // Moving the URL to the end keeps historyStack free of duplicates and ordered by last visit.
      historyStack.removeElement(p.getUrl());
      historyStack.addElement(p.getUrl());
    }
    boolean keep = keepPosition;
    keepPosition = false;
    int oldCursor = cursor, oldScroll = scrollY;
    if (canvas.ready) {
      if (canvas.offscreenImage == null) {
        canvas.offscreenImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
      }
      // Runs before setPage, while the old page is still set; paint uses offscreenImage for the
      // slide.
      canvas.renderOffscreen();
    }
    setPage(p);
    if (keep) {
      // Example: old scroll 500, new contentHeight 400 and view height 150 give min(500, 250) =
      // 250.
      scrollY = Math.min(oldScroll, Math.max(0, contentHeight - viewHeight()));
      focus(oldCursor);
    }
    // The slide runs forward unless the page came from goBack.
    canvas.scrollForward = !goingBack;
    goingBack = false;
    if (canvas.ready) canvas.scrollAnimate();
    canvas.updateCommands();
    canvas.repaint();
  }

  /** Drops the oldest cached pages while the cache is over the memory estimate. */
  private void trimCache() {
    long used = 0;
    // Each page is counted as four times its bytes field.
    for (int i = 0; i < canvas.history.size(); i++) {
      used += 4L * ((Page)canvas.history.elementAt(i)).bytes;
    }
    // Oldest first, but the last remaining page is never dropped; with two pages of 1000 bytes
    // (8000) and an estimate of 5000, one page goes and 4000 stays.
    while (used > memoryEstimate && canvas.history.size() > 1) {
      used -= 4L * ((Page)canvas.history.firstElement()).bytes;
      canvas.popHistory();
    }
  }

  public final void setPage(Page p) {
    page = p;
    scrollY = 0;
    cursor = hoverIndex = -1;
    hasHover = false;
    dirty = true;
    if (p == null) return;
    // Clears highlights left from an earlier showing of a cached page before the cursor is set
    // anew.
    for (int i = 0; i < p.formFields.length; i++) {
      p.formFields[i].highlighted = false;
    }
    layout();
    // The cursor starts on the first focusable item fully in view, or none.
    focus(firstInView());
  }

  public final void setViewHeight(int h) {
    height = h;
  }

  private int viewHeight() {
    return height - 2 * marginY;
  }

  // ---- layout and painting

  /** Lays the page out to the view's width: text lines (Strings) and items, one a row. */
  private void layout() {
    if (page == null) return;
    // Lines are built once per page and kept in cachedLines; changing the font clears them so they
    // are rebuilt.
    if (page.cachedLines == null) {
      try {
        buildLines();
      } catch (OutOfMemoryError e) {
        // After an out-of-memory error the canvas is told with state 1 and the build is tried once
        // more; a second failure reports state 2 and leaves the page without lines.
        canvas.handleStateChange(1);
        try {
          buildLines();
        } catch (OutOfMemoryError again) {
          canvas.handleStateChange(2);
          return;
        }
      }
    }
    // contentHeight is summed again on every call, including each paint.
    int total = 0;
    for (int i = 0; i < page.cachedLines.size(); i++) {
      total += rowHeight(page.cachedLines.elementAt(i));
    }
    contentHeight = total;
  }

  private void buildLines() {
    Vector rows = new Vector();
    int w = contentWidth();
    UiItem[] items = page.formFields;
    for (int i = 0; i < items.length; i++) {
      // Kind '.' is wrapped text, kind 'h' gets no row, and any other kind takes one row of its
      // own.
      if (items[i].kind == '.') {
        wrap(items[i].text, w, rows);
      } else if (items[i].kind != 'h') {
        rows.addElement(items[i]);
      }
    }
    page.cachedLines = rows;
  }

  /** Breaks text into lines no wider than w, at spaces where it can. */
  private static void wrap(String text, int w, Vector rows) {
    int start = 0, len = text.length();
    char[] chars = text.toCharArray();
    while (start < len) {
      int end = start, lastSpace = -1;
      // The end == start clause lets a row take at least one character, so a character wider than
      // w still moves on instead of looping forever.
      while (end < len && (end == start || charsWidth(font, chars, start, end + 1 - start) <= w)) {
        if (chars[end] == ' ') lastSpace = end;
        end++;
      }
      // Backs up to the last space when the cut falls inside a word; with 1-pixel characters and w
      // = 5, "ab cdefg" gives "ab" and "cdefg".
      if (end < len && chars[end] != ' ' && lastSpace > start) end = lastSpace;
      rows.addElement(text.substring(start, end).trim());
      start = end;
      while (start < len && chars[start] == ' ') start++;
    }
  }

  private static int rowHeight(Object row) {
    // Item rows get 2 pixels of spacing; a text row is one font line.
    return row instanceof UiItem ? ((UiItem)row).getHeight() + 2 : font.getHeight();
  }

  public final void paint(Graphics g) {
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    Image image = canvas.offscreenImage;
    // Slides only the page view, while the canvas is scrolling and has an offscreen image.
    boolean slide = canvas.scrolling && this == canvas.pageView && image != null;
    int dx = 0;
    // Forward: the image is drawn as background and the view is drawn shifted by scrollOffset;
    // backward: the view is drawn in place and the image is drawn over it at scrollOffset.
    if (slide && canvas.scrollForward) {
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
      dx = canvas.scrollOffset;
    }
    int left = viewX + dx;
    // Narrows the clip to the view; the caller's clip saved above is restored after drawing.
    g.clipRect(left, viewY, width, height);
    g.setColor(0xffffff);
    g.fillRect(left, viewY, width, height);
    Page p = page;
    // Lays out again here so the page's lines and contentHeight are present before the rows are
    // drawn.
    layout();
    if (p != null && p.cachedLines != null) {
      Vector rows = p.cachedLines;
      int x = left + marginX;
      int y = viewY + marginY - scrollY;
      // Rows above the view are skipped and the loop stops once a row starts below it.
      for (int i = 0; i < rows.size() && y < viewY + height; i++) {
        Object row = rows.elementAt(i);
        int h = rowHeight(row);
        if (y + h > viewY) {
          if (row instanceof UiItem) {
            paintItem(g, (UiItem)row, x, y, h);
          } else {
            g.setColor(0);
            drawText(g, font, (String)row, x, y, Graphics.TOP | Graphics.LEFT, 0, false);
          }
        }
        y += h;
      }
      if (showScrollbar && contentHeight > viewHeight()) {
        int barX = left + width - 3;
        g.setColor(themeColors[6]);
        g.fillRect(barX, viewY, 3, height);
        g.setColor(themeColors[4]);
        // Thumb offset is scrollY * height / contentHeight and its length is the visible share, at
        // least 4; height 200, contentHeight 800 and scrollY 400 give offset 100 and length 50
        // when marginY is 0.
        g.fillRect(barX, viewY + scrollY * height / contentHeight, 3,
            Math.max(4, viewHeight() * height / contentHeight));
      }
    }
    g.setClip(cx, cy, cw, ch);
    if (slide && !canvas.scrollForward) {
      g.drawImage(image, canvas.scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
    }
    dirty = false;
    wasShown = true;
  }

  private void paintItem(Graphics g, UiItem item, int x, int y, int h) {
    // An image item without an icon is drawn as a frame of its fixed size, with its text clipped
    // inside the frame.
    if (item.kind == 'i') {
      if (item.icon != null) {
        g.drawImage(item.icon, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(themeColors[5]);
        g.drawRect(x, y, item.fixedWidth - 1, item.fixedHeight - 1);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + 1, y + 1, item.fixedWidth - 2, item.fixedHeight - 2);
        if (item.text != null) drawText(g, font, item.text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT, 0, false);
        g.setClip(cx, cy, cw, ch);
      }
      return;
    }
    item.paint(g, x, y, h);
    if (item.kind == 'c' || item.kind == 'r') {
      g.setColor(0);
      // A checkbox or radio label is drawn right of the box.
      if (item.text != null) drawText(g, font, item.text, x + item.getWidth() + 4, y + 1, Graphics.TOP | Graphics.LEFT, 0, false);
    }
    if (item.highlighted && "bcr".indexOf(item.kind) != -1) {
      g.setColor(themeColors[8]);
      // The focus frame of a button fits the button; for checkboxes and radios it spans the
      // content width.
      g.drawRect(x, y, (item.kind == 'b' ? item.getWidth() : contentWidth()) - 1, h - 2);
    }
  }

  // ---- cursor and keys

  private static boolean focusable(UiItem item) {
    return "axpbcrs".indexOf(item.kind) != -1;
  }

  /** Top of the item's row in the page, -1 when it has none. */
  private int itemTop(int index) {
    // Needs the lines built by layout; items that take no row, such as text and kind 'h', give -1.
    if (page == null || page.cachedLines == null || index < 0 || index >= page.formFields.length) return -1;
    UiItem item = page.formFields[index];
    int y = 0;
    for (int i = 0; i < page.cachedLines.size(); i++) {
      Object row = page.cachedLines.elementAt(i);
      // Rows are matched by identity against the page's own items.
      if (row == item) return y;
      y += rowHeight(row);
    }
    return -1;
  }

  private boolean inView(int index) {
    int top = itemTop(index);
    // Only an item that fits wholly in the view counts; an item with no row (top -1) never does,
    // as scrollY is at least 0.
    return top >= scrollY && top + page.formFields[index].getHeight() <= scrollY + viewHeight();
  }

  /** The first focusable item in view, -1 if none. */
  private int firstInView() {
    for (int i = 0; page != null && i < page.formFields.length; i++) {
      if (focusable(page.formFields[i]) && inView(i)) return i;
    }
    return -1;
  }

  private void focus(int index) {
    if (page == null) return;
    // The old item's highlight is cleared first, so at most one item of the page stays
    // highlighted.
    if (cursor >= 0 && cursor < page.formFields.length) page.formFields[cursor].highlighted = false;
    if (index >= page.formFields.length) index = -1;
    cursor = hoverIndex = index;
    hasHover = index >= 0;
    if (index >= 0) page.formFields[index].highlighted = true;
  }

  private void scrollTo(int y) {
    // Clamps to 0..contentHeight - viewHeight; a page shorter than the view stays at 0.
    scrollY = Math.max(0, Math.min(y, contentHeight - viewHeight()));
  }

  /** Moves the cursor to the next item, scrolling to bring it in view, faster after a long hold. */
  private void moveFocus(int dir, int heldMs) {
    // Two lines a press, six after the key has been held over 1500 ms.
    int step = font.getHeight() * (heldMs > 1500 ? 6 : 2);
    boolean fromCursor = cursor >= 0 && inView(cursor);
    int n = page.formFields.length, next = -1;
    // After the cursor; with none in view, from the view's top (down) or bottom (up).
    for (int i = fromCursor ? cursor + dir : dir > 0 ? 0 : n - 1; next < 0 && i >= 0 && i < n; i += dir) {
      int top = itemTop(i);
      if (focusable(page.formFields[i]) && top >= 0 && (fromCursor
          || (dir > 0 ? top >= scrollY : top + page.formFields[i].getHeight() <= scrollY + viewHeight()))) {
        next = i;
      }
    }
    if (next >= 0) {
      int top = itemTop(next);
      // need is how far the view must scroll to show the item fully; font height 12 gives step 24,
      // and an item at 300 of height 14 with scrollY 150 and view height 150 needs 14, so the view
      // scrolls to 164 and the item is focused.
      int need = dir > 0 ? top + page.formFields[next].getHeight() - scrollY - viewHeight() : scrollY - top;
      if (need <= step) {
        if (need > 0) scrollTo(scrollY + dir * need);
        focus(next);
        return;
      }
    }
    // With no item within one step, the view just scrolls a step and drops a cursor that has left
    // it.
    scrollTo(scrollY + dir * step);
    if (cursor >= 0 && !inView(cursor)) focus(-1);
  }

  private void pageBy(int dir) {
    // Pages by the view's height less one line, so one line stays visible from before.
    scrollTo(scrollY + dir * (viewHeight() - font.getHeight()));
    if (cursor < 0 || !inView(cursor)) focus(firstInView());
  }

  public final void handleKey(int key, int heldMs) {
    if (page != null) {
      switch (key) {
        case Canvas.UP:
        case Canvas.DOWN:
          moveFocus(key == Canvas.UP ? -1 : 1, heldMs);
          break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
          pageBy(key == Canvas.LEFT ? -1 : 1);
          break;
        case Canvas.FIRE:
          act(linkAt(cursor), key);
          break;
        // Key code -7 goes back in the page view and closes a panel otherwise.
        case -7:
          if (this == canvas.pageView) goBack(false);
          else canvas.closePanel();
          break;
      }
    }
    canvas.repaint();
  }

  /** FIRE on an item: follow, edit, toggle or choose. */
  private void act(UiItem item, int key) {
    if (item == null) return;
    switch (item.kind) {
      case 'a':
      case 'b':
        activateLink(item);
        break;
      case 'c':
        item.marked = !item.marked;
        break;
      case 'r':
        // Radios sharing a name are unmarked before the chosen one is marked, so one of a group
        // stays marked.
        for (int i = 0; i < page.formFields.length; i++) {
          UiItem other = page.formFields[i];
          if (other.kind == 'r' && other.name != null && other.name.equals(item.name)) other.marked = false;
        }
        item.marked = true;
        break;
      case 's':
        item.show(canvas, key);
        break;
      case 'x':
      case 'p':
        // A text field with this action opens the canvas's address box, holding the field's text
        // when it has any.
        if ("goto:///".equals(item.action)) {
          canvas.pendingLink = item;
          canvas.showAddressBox(item.text == null || item.text.length() == 0 ? null : item.text);
          break;
        }
        String text = item.text == null ? "" : item.text;
        // The edit box allows at least 1000 characters and always hides the text of a 'p' field;
        // the edited item is handed to the box with the canvas as listener.
        PhoneNumberBox box = new PhoneNumberBox(item.name, text, Math.max(1000, text.length()),
            item.kind == 'p' ? TextField.PASSWORD : item.constraints, item);
        box.addCommand(BrowserCanvas.okCommand);
        box.addCommand(BrowserCanvas.backCommand);
        box.setCommandListener(canvas);
        canvas.display.setCurrent(box);
        break;
    }
  }

  /** An item was chosen or edited: focus it; a link is followed, a button sends the form. */
  public final void activateLink(UiItem item) {
    // Ignores items that are not the current page's own item at their index, such as those of a
    // page replaced meanwhile.
    if (item == null || page == null || item.index >= page.formFields.length || page.formFields[item.index] != item) return;
    focus(item.index);
    if (!inView(item.index)) scrollTo(itemTop(item.index));
    canvas.repaint();
    if (item.kind == 'a') {
      canvas.navigateTo(item.action, page.getUrl(), null);
    } else if (item.kind == 'b') {
      // A button sends the form through the same submit command as the menu.
      canvas.commandAction(commandSubmit, canvas);
    }
  }

  public final UiItem linkAt(int index) {
    return page == null || index < 0 || index >= page.formFields.length ? null : page.formFields[index];
  }

  /** Focuses the item whose text is label. */
  public final void focusLabel(String label) {
    for (int i = 0; page != null && i < page.formFields.length; i++) {
      // label must be non-null; the first item with equal text wins.
      if (label.equals(page.formFields[i].text)) {
        focus(i);
        if (!inView(i)) scrollTo(itemTop(i));
        return;
      }
    }
  }

  public final void scrollTop() {
    scrollTo(0);
    focus(firstInView());
    canvas.repaint();
  }

  public final void scrollBottom() {
    // scrollTo clamps this to the bottom of the page.
    scrollTo(contentHeight);
    focus(firstInView());
    canvas.repaint();
  }

  /** Forgets the server session; with clear also the page cache. */
  public final void closeSession(boolean clear) {
    canvas.navState = null;
    if (clear) canvas.clearCache();
  }

  // ---- local pages

  /** Builds the page of an "o:" address, or does its action and gives null. */
  private Page local(int code, String url, String postData) throws Exception {
    // Builds the page as lines of tab-separated fields and parses it with Page.parse; record
    // writes the item lines.
    StringBuffer sb = new StringBuffer();
    switch (code) {
      case 'W':
        sb.append("F\ti\nK\tc\tx\n");
        record(sb, 'a', "t", appName, messageCode(101));
        record(sb, 'x', "u", "", "goto:///");
        record(sb, 'x', "q", "", "search:///");
        break;
      case 'a':
        sb.append("T\t").append(getText(135)).append('\n');
        initBookmarks();
        // Each bookmark becomes a link item with its name and address.
        for (int i = 0; i < bookmarks.size(); i++) {
          String[] b = (String[])bookmarks.elementAt(i);
          record(sb, 'a', "", b[0], b[1]);
        }
        if (bookmarks.size() == 0) sb.append(".\t").append(getText(136)).append('\n');
        break;
      case 'j':
        initBookmarks();
        // Shows the bookmark at the canvas's selectedIndex; an index out of range gives no page.
        if (canvas.selectedIndex < 0 || canvas.selectedIndex >= bookmarks.size()) return null;
        String[] b = (String[])bookmarks.elementAt(canvas.selectedIndex);
        sb.append("T\t").append(getText(138)).append("\nF\tb\nK\tf\tk\n");
        sb.append(".\t").append(b[0]).append("\n.\t").append(stripPrefix(b[1])).append('\n');
        record(sb, 'a', "", getText(139), b[1]);
        break;
      case 'h':
        sb.append("T\t").append(getText(6)).append("\nF\th\nK\tf\tk\n");
        // Walks historyStack backwards so the newest URL comes first.
        for (int i = historyStack.size() - 1; i >= 0; i--) {
          String u = (String)historyStack.elementAt(i);
          record(sb, 'a', "", stripPrefix(u), u);
        }
        if (historyStack.size() == 0) sb.append(".\t").append(getText(140)).append('\n');
        break;
      case 'i':
        // A post from the settings form applies and saves them before the form is built again; a
        // missing or bad size throws, which load swallows.
        if (postData != null) {
          defaultFontSize = Integer.parseInt(queryValue(postData, "size"));
          // The checkbox is sent only when marked, so the field being present means on.
          clock = queryValue(postData, "clock") != null;
          canvas.initFonts();
          // Cached pages were laid out with the old font
          for (int i = 0; i < canvas.history.size(); i++) {
            ((Page)canvas.history.elementAt(i)).cachedLines = null;
          }
          canvas.dismissPanel();
          canvas.showClock = clock;
          saveSettings();
        }
        sb.append("T\t").append(getText(141)).append("\nF\tei\nK\ts\tf\n");
        sb.append("s\tsize\t").append(getText(142)).append("\to:i\t3\t0\n");
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        // Lists the three sizes, marking the one equal to defaultFontSize with 1.
        for (int i = 0; i < 3; i++) {
          sb.append("+\t").append(getText(143 + i)).append('\t').append(sizes[i]).append('\t')
              .append(sizes[i] == defaultFontSize ? 1 : 0).append('\n');
        }
        sb.append("c\tclock\t").append(getText(146)).append("\to:i\t").append(clock ? 1 : 0).append('\n');
        break;
      case 'H':
        skipHome = true;
        return pageFile(code, url);
      case 'e':
      case '[':
        // navigateTo's setCurrent(canvas) is still queued, while MicroEmulator shows an Alert at
        // once, and paints the free-memory frame over: run after it
        canvas.display.callSerially(new Runnable() {
          public void run() {
            if (code == '[') canvas.collectGarbage();
            else canvas.showInfo(formatString(137, appName));
          }
        });
        return null;
      case 'X':
        Page shown = canvas.pageView.page;
        // Internal pages are not bookmarked; the label, or else the address without its digit
        // prefix, names the bookmark.
        if (shown == null || commandCode(shown.getUrl()) >= 0) return null;
        initBookmarks();
        bookmarks.addElement(new String[] { shown.getLabel() != null ? shown.getLabel() : stripPrefix(shown.getUrl()), shown.getUrl() });
        saveBookmarks();
        return null;
      case 'Y':
        if (screens == null) screens = new ScreenManager(canvas);
        screens.openDownloadDialog();
        return null;
      case 'Z':
        canvas.showHistoryForm();
        return null;
      default:
        return pageFile(code, url);
    }
    Page p = new Page(url);
    byte[] data = sb.toString().getBytes("UTF-8");
    p.parse(data, data.length, contentWidth());
    return p;
  }

  /** A bundled page, /page<code>.txt; null when there is none. */
  private Page pageFile(int code, String url) throws Exception {
    // code is an int, so it is appended as a number: 'H' reads /page72.txt.
    ByteBufferStream data = resource("/page" + code + ".txt");
    if (data == null) return null;
    Page p = new Page(url);
    p.parse(data.getBuffer(), data.size(), contentWidth());
    return p;
  }

  /** A bundled file, null when it is missing. */
  private static ByteBufferStream resource(String name) throws IOException {
    InputStream in = Browser2.class.getResourceAsStream(name);
    if (in == null) return null;
    ByteBufferStream data = new ByteBufferStream();
    byte[] chunk = new byte[512];
    // Copies in 512-byte chunks until read returns 0 or -1.
    for (int n; (n = in.read(chunk)) > 0;) {
      data.write(chunk, 0, n);
    }
    in.close();
    return data;
  }

  private static void record(StringBuffer sb, char kind, String name, String text, String url) {
    // One line of kind, name, text and url, separated by tabs.
    sb.append(kind).append('\t').append(name).append('\t').append(text).append('\t').append(url).append('\n');
  }

  /** The decoded value of a field of a query string, null when it is missing. */
  private static String queryValue(String query, String name) {
    // Wrapping in '&' lets the first and last fields match the same pattern; for "size=8&clock=on"
    // and "size", start is 0 + 4 + 2 = 6 and the value is "8".
    String q = "&" + query + "&";
    int at = q.indexOf("&" + name + "=");
    if (at == -1) return null;
    int start = at + name.length() + 2;
    return BrowserCanvas.urlEncode(q.substring(start, q.indexOf('&', start)), false, false);
  }

  // ---- static helpers

  private static String getText(int key) {
    return BrowserCanvas.getText(key);
  }

  private static String messageCode(int code) {
    return BrowserCanvas.messageCode(code);
  }

  /** The char after "o:" of an internal address, -1 for any other address. */
  public static int commandCode(String url) {
    // "o:W" gives 'W'; "o:" alone and null give -1, as a third character is required.
    return url != null && url.length() > 2 && url.startsWith("o:") ? url.charAt(2) : -1;
  }

  /** Drops a leading "<digit>/" (1/ typed by the user, 2/ taken from a page). */
  public static String stripPrefix(String url) {
    // "1/abc" gives "abc", while "12/x" stays unchanged since its second character is not '/'.
    if (url != null && url.length() > 1 && Character.isDigit(url.charAt(0)) && url.charAt(1) == '/') {
      return url.substring(2);
    }
    return url;
  }

  /**
   * The query of a form: every named field, checkboxes and radios only when marked, a button only
   * when pressed. With a pressed button, only the fields of its form (the same action).
   */
  public static String buildQuery(UiItem[] fields, UiItem pressed) {
    StringBuffer q = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      UiItem f = fields[i];
      if ("xphbcrs".indexOf(f.kind) == -1 || (f.kind == 'c' || f.kind == 'r') && !f.marked
          || f.kind == 'b' && f != pressed
          || pressed != null && !String.valueOf(f.action).equals(String.valueOf(pressed.action))) {
        continue;
      }
      String part = f.buildQuery();
      if (part.length() > 0 && !part.startsWith("=")) { // a field without a name is not sent
        if (q.length() > 0) q.append('&');
        q.append(part);
      }
    }
    return q.toString();
  }

  /** 1 when the server answers, 2 when another load replaced the test, else 0. */
  public static int testLoad(PageRequest request, String url) {
    footerText = url;
    // Blocks on the request; the check below sees whether a newer load replaced this request
    // meanwhile.
    boolean answered = request.send(url) != null;
    BrowserCanvas c = BrowserCanvas.instance;
    if (c == null || c.pageView == null || c.pageView.loadTask != request) return 2;
    return answered ? 1 : 0;
  }

  public static String formatString(int key, String arg) {
    String s = getText(key);
    int at = s.indexOf('%');
    // Replaces only the first '%': "Hello %!" with "X" gives "Hello X!".
    return at == -1 ? s : s.substring(0, at) + arg + s.substring(at + 1);
  }

  public static void loadStrings() {
    try {
      ByteBufferStream data = resource("/strings.txt");
      // One string a line of the bundled file; on any failure strings keeps its earlier value.
      Vector lines = Page.split(new String(data.getBuffer(), 0, data.size(), "UTF-8"), '\n');
      strings = new String[lines.size()];
      lines.copyInto(strings);
    } catch (Exception e) {
    }
  }

  /** Reads the header image into BrowserCanvas.resourceBytes. */
  public static void loadHeader() {
    try {
      BrowserCanvas.resourceBytes = resource("/header.png").toByteArray();
    } catch (Exception e) {
      BrowserCanvas.resourceBytes = null;
    }
  }

  /** Drops the header image where the device cannot decode it. */
  public static void checkImageSupport() {
    byte[] b = BrowserCanvas.resourceBytes;
    try {
      // Decoding is tried once, and any Throwable clears the bytes so no later code tries them.
      if (b != null) Image.createImage(b, 0, b.length);
    } catch (Throwable e) {
      BrowserCanvas.resourceBytes = null;
    }
  }

  public static String getSystemProperty(String name) {
    try {
      // Any Throwable, not only a missing property, gives null.
      return System.getProperty(name);
    } catch (Throwable e) {
      return null;
    }
  }

  public static Calendar now() {
    return Calendar.getInstance();
  }

  public static int charsWidth(Font f, char[] chars, int offset, int length) {
    return f.charsWidth(chars, offset, length);
  }

  /** Fills the rectangle with lines shading from the top colour to the bottom one. */
  public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
    for (int i = 0; i < h; i++) {
      int color = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int a = top >> shift & 0xff, b = bottom >> shift & 0xff;
        // Interpolates each of the three colour bytes separately; max(1, h - 1) avoids a division
        // by zero when h is 1. With h 3 from 0x000000 to 0x0000ff the lines are 0x00, 0x7f and
        // 0xff.
        color |= (a + (b - a) * i / Math.max(1, h - 1)) << shift;
      }
      g.setColor(color);
      g.drawLine(x, y + i, x + w - 1, y + i);
    }
  }

  /** Draws text, first its shadow one pixel down and right when shadow is set. */
  public static void drawText(Graphics g, Font f, String s, int x, int y, int anchor, int shadowColor, boolean shadow) {
    g.setFont(f);
    if (shadow) {
      int color = g.getColor();
      g.setColor(shadowColor);
      g.drawString(s, x + 1, y + 1, anchor);
      g.setColor(color);
    }
    g.drawString(s, x, y, anchor);
  }

  // ---- stores

  /** The settings in store "s": read when stored (at start only), then written back. */
  public static void reloadSettings() {
    // Fields are read in the order saveSettings writes them; a store that ends early keeps the
    // fields already read and defaults for the rest.
    DataInputStream in = openStore("s");
    if (in != null) {
      try {
        homeUrl = in.readUTF();
        defaultFontSize = in.readInt();
        skipHome = in.readBoolean();
        memoryEstimate = in.readLong();
        totalBytes = in.readLong();
        clock = in.readBoolean();
        searchEngine = in.readUTF();
      } catch (Exception e) {
      }
    }
    // Writing back always follows, so a missing store is created and an older, shorter one gains
    // the later fields.
    saveSettings();
  }

  public static void saveSettings() {
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(data);
      out.writeUTF(homeUrl);
      out.writeInt(defaultFontSize);
      out.writeBoolean(skipHome);
      out.writeLong(memoryEstimate);
      out.writeLong(totalBytes);
      out.writeBoolean(clock);
      out.writeUTF(searchEngine);
      // All settings live in record 1 of store "s".
      writeStore("s", data.toByteArray());
    } catch (Exception e) {
    }
  }

  private static DataInputStream openStore(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      try {
        // The record is copied into a byte array, so the stream stays readable after the store is
        // closed.
        return new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      // A missing store or record gives null.
      return null;
    }
  }

  private static void writeStore(String name, byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, true);
    try {
      // Each store holds one record: it is added when the store is empty and replaced as record 1
      // otherwise.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  private static Vector readList(String name) {
    Vector v = new Vector();
    DataInputStream in = openStore(name);
    try {
      // Format: an int count, then that many UTF strings; a missing store gives an empty list and
      // a truncated one the strings read so far.
      for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
        v.addElement(in.readUTF());
      }
    } catch (Exception e) {
    }
    return v;
  }

  private static void writeList(String name, Vector v) {
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(data);
      out.writeInt(v.size());
      for (int i = 0; i < v.size(); i++) {
        out.writeUTF((String)v.elementAt(i));
      }
      writeStore(name, data.toByteArray());
    } catch (Exception e) {
    }
  }

  public static void deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }

  public static Vector getUrlList() {
    return readList("eurls");
  }

  public static void setUrlList(Vector v) {
    writeList("eurls", v);
  }

  public static Vector getHistoryList() {
    return readList("h");
  }

  public static void setHistoryList(Vector v) {
    // A null list leaves the store as it is.
    if (v != null) writeList("h", v);
  }

  /** Reads the bookmarks, name/address pairs in store "b", when they are not in memory. */
  public static void initBookmarks() {
    // Read lazily once; later changes go through memory and saveBookmarks.
    if (bookmarks != null) return;
    Vector flat = readList("b");
    bookmarks = new Vector();
    // Pairs name, address; a trailing element without a partner is dropped.
    for (int i = 0; i + 1 < flat.size(); i += 2) {
      bookmarks.addElement(new String[] { (String)flat.elementAt(i), (String)flat.elementAt(i + 1) });
    }
  }

  private static void saveBookmarks() {
    Vector flat = new Vector();
    for (int i = 0; i < bookmarks.size(); i++) {
      String[] b = (String[])bookmarks.elementAt(i);
      // Flattens back to the alternating order initBookmarks expects.
      flat.addElement(b[0]);
      flat.addElement(b[1]);
    }
    writeList("b", flat);
  }

  public static void removeBookmark(int index) {
    initBookmarks();
    // Indexes out of range are ignored and nothing is written.
    if (index < 0 || index >= bookmarks.size()) return;
    bookmarks.removeElementAt(index);
    saveBookmarks();
  }

  public static void swapBookmarks(int a, int b) {
    initBookmarks();
    // Swaps and saves only when both indexes are valid.
    if (a < 0 || b < 0 || a >= bookmarks.size() || b >= bookmarks.size()) return;
    Object first = bookmarks.elementAt(a);
    bookmarks.setElementAt(bookmarks.elementAt(b), a);
    bookmarks.setElementAt(first, b);
    saveBookmarks();
  }
}
