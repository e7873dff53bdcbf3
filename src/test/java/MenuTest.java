/*
 * Exercises the menu panel, its More sub-panel and the built-in pages reached from them, by
 * sending commands and keys through Host and reading each view's cursor. Before each test, home
 * opens the start page and waits until the canvas is shown. The sub-panel is a private field of
 * the canvas, read by reflection, and it is null while closed. The helper at renders a view's page
 * address together with the text of its focused item, or with null when nothing has focus.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.*;

/** Menu panel and More, start-page options, exit No, about, history, page cache, free memory, debug view, pause. */
public class MenuTest {
  static BrowserCanvas c;

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
    c = Host.canvas;
    // Page /a links to /b; the history and cache tests load it.
    Host.pages.put("/a", "<title>A</title><a href='/b'>b</a>");
  }

  @Before
  public void home() throws Exception {
    c.openUrl("o:W");
    Host.waitFor(() -> Host.current() == c);
  }

  static String at(Browser2 v) {
    // A negative cursor means no item has focus and prints as null.
    return v.page.getUrl() + " " + (v.cursor < 0 ? null : v.page.formFields[v.cursor].text);
  }

  static Browser2 sub() throws Exception {
    // subPanel has no accessor, so reflection reads it anew on each call, after keys have opened
    // or closed it.
    Field f = BrowserCanvas.class.getDeclaredField("subPanel");
    f.setAccessible(true);
    return (Browser2)f.get(c);
  }

  @Test
  public void menuPanelAndMoreSubPanel() throws Exception {
    Host.command(Browser2.commandMenu);
    assertEquals("o:B Address", at(c.baseView));
    Host.key(Canvas.DOWN);
    Host.command(Browser2.commandMenu); // the same soft key closes it
    assertFalse(c.popupMode);
    Host.command(Browser2.commandMenu);
    assertEquals("o:B Address", at(c.baseView));
    Host.key(Canvas.RIGHT);
    assertEquals("o:B More", at(c.baseView));
    assertEquals("o:C Add bookmark", at(sub()));
    Host.key(Canvas.LEFT); // closes only the sub-panel
    assertNull(sub());
    assertTrue(c.popupMode);
    // Key 6 opens More as RIGHT does; two presses of 4 then leave the menu entirely.
    Host.key(Canvas.KEY_NUM6);
    assertEquals("o:C Add bookmark", at(sub()));
    Host.key(Canvas.KEY_NUM4);
    Host.key(Canvas.KEY_NUM4);
    assertFalse(c.popupMode);
    Host.command(Browser2.commandMenu);
    Host.command(Browser2.commandClose);
    assertFalse(c.popupMode);
    Host.command(Browser2.commandMenu);
    Host.key(Canvas.DOWN);
    // Select on the second entry closes the panel and opens page o:a.
    Host.command(Browser2.commandSelect);
    assertFalse(c.popupMode);
    assertEquals("o:a", c.pageView.page.getUrl());
  }

  @Test
  public void downReachesEveryMoreEntryWithLargeText() throws Exception {
    // With large text, DOWN must still step through all eleven More entries one at a time.
    Browser2.defaultFontSize = Font.SIZE_LARGE;
    c.initFonts();
    c.dismissPanel();
    Host.more(0);
    String seen = "";
    for (int i = 0; i < 11; i++) {
      Host.key(Canvas.DOWN);
      seen += sub().cursor + " ";
    }
    // The font and panel are reset before the assert, so a failure cannot leave large text in
    // place for later tests.
    Browser2.defaultFontSize = Font.SIZE_MEDIUM;
    c.initFonts();
    c.dismissPanel();
    // Starting on entry 0, eleven DOWN presses must record cursors 1 through 11, with no entry
    // skipped or repeated.
    assertEquals("1 2 3 4 5 6 7 8 9 10 11 ", seen);
  }

  @Test
  public void startPageOptionsAndExitNo() {
    Host.command(Browser2.commandOptions);
    assertEquals("o:D Bookmarks", at(c.baseView));
    Host.command(Browser2.commandClose);
    assertFalse(c.popupMode);
    // Exit opens the confirm page o:g with Yes focused; DOWN and FIRE pick the entry after it,
    // which returns to o:W and adds no history entry.
    int entries = c.pageView.history.size();
    Host.command(Browser2.commandExit);
    assertEquals("o:g Yes", at(c.pageView));
    Host.key(Canvas.DOWN);
    Host.key(Canvas.FIRE);
    assertEquals("o:W Browser", at(c.pageView));
    assertEquals(entries, c.pageView.history.size());
  }

  @Test
  public void headerItemShowsAbout() throws Exception {
    Host.key(Canvas.FIRE);
    Host.onEventThread(() -> { }); // after what the key left queued
    assertTrue(((Alert)Host.current()).getString().startsWith("Browser - a web browser"));
  }

  @Test
  public void historyAndDiscard() throws Exception {
    // Opens /a through the menu's Address entry; FIRE then follows its first link to /b.
    Host.command(Browser2.commandMenu);
    Host.key(Canvas.FIRE); // Address
    Host.waitFor(() -> Host.current() instanceof TextBox);
    ((TextBox)Host.current()).setString(Host.site("/a"));
    Host.command(BrowserCanvas.okCommand);
    Host.waitFor(() -> !c.pageView.isBusy() && c.pageView.page.getLabel() != null);
    Host.key(Canvas.FIRE); // to /b
    Host.waitFor(() -> !c.pageView.isBusy() && c.pageView.page.getUrl().endsWith("b"));
    Browser2.setHistoryList(c.pageView.historyStack); // as at exit
    assertEquals(Arrays.asList(Host.site("/a")), Browser2.getUrlList());
    // More entry 11 opens the history page o:h; its focused item is the current address, and its
    // next item links back to /a.
    Host.more(11);
    Host.key(Canvas.FIRE);
    assertEquals("o:h http://" + Host.site("/b"), at(c.pageView));
    assertEquals("2/http://" + Host.site("/a"), c.pageView.page.formFields[1].action);
    Host.command(Browser2.commandBackKey);
    assertEquals("o:W", c.pageView.page.getUrl());
    Host.more(11);
    Host.key(Canvas.FIRE);
    // Discard on the history page empties both address stacks and the page cache, leaves o:W as
    // the only history entry and s as the only record store.
    Host.command(Browser2.commandDiscard);
    assertEquals(Arrays.asList("o:W"), c.pageView.history);
    assertTrue(c.pageView.historyStack.isEmpty() && c.history.isEmpty());
    assertEquals("[s]", Arrays.toString(RecordStore.listRecordStores()));
  }

  @Test
  public void pageCache() throws Exception {
    Host.open(Host.site("/a"));
    // This entry must survive the cache reset below, while the entry before it becomes null.
    Object shown = c.pageView.history.lastElement();
    Host.more(8);
    Host.key(Canvas.FIRE);
    Host.waitFor(() -> Host.current() instanceof Form);
    // More entry 8 shows a Form whose first item reports the cache size; Back leaves the cache
    // unchanged.
    assertEquals("Cached pages: " + c.history.size(), ((StringItem)((Form)Host.current()).get(0)).getText());
    Host.command(BrowserCanvas.backCommand);
    Host.waitFor(() -> Host.current() == c);
    assertFalse(c.history.isEmpty());
    for (int i = 0; i < 2; i++) { // the second OK finds the entries already reset
      Host.more(8);
      Host.key(Canvas.FIRE);
      Host.waitFor(() -> Host.current() instanceof Form);
      Host.command(BrowserCanvas.okCommand);
      Host.waitFor(() -> Host.current() == c);
    }
    assertTrue(c.history.isEmpty());
    assertEquals(Arrays.asList(null, shown), c.pageView.history);
  }

  @Test
  public void freeMemoryShownOnce() throws Exception {
    // Entry 9 is pressed on the event thread, and two paints are queued right behind it. The
    // top-right strip, 60 by 10 pixels, must differ between the first paint and the second.
    Host.more(9);
    int[][] shots = new int[2][];
    Host.onEventThread(() -> {
      Host.key(Canvas.FIRE);
      c.display.callSerially(() -> { // after the choice's screen changes, before any other paint
        for (int i = 0; i < 2; i++) {
          Image img = Image.createImage(c.getWidth(), c.getHeight());
          c.paint(img.getGraphics());
          int[] top = new int[60 * 10];
          // getRGB reads 60 by 10 pixels starting at x = width - 60, y = 0, with a scan length of
          // 60.
          img.getRGB(top, 0, 60, c.getWidth() - 60, 0, 60, 10);
          shots[i] = top;
        }
      });
    });
    Host.waitFor(() -> shots[1] != null);
    assertFalse(Arrays.equals(shots[0], shots[1]));
  }

  @Test
  public void longHashTogglesDebugView() throws Exception {
    // Host.key presses and releases at once, which is too short to toggle; the holds below press
    // without releasing and wait for the view to flip.
    Host.key(Canvas.KEY_POUND); // short
    Thread.sleep(1500);
    assertFalse(c.debugView);
    c.keyPressed(Canvas.KEY_POUND);
    Host.waitFor(() -> c.debugView);
    c.keyReleased(Canvas.KEY_POUND);
    Host.command(Browser2.commandMenu); // ignored
    assertFalse(c.popupMode);
    c.keyPressed(Canvas.KEY_POUND);
    Host.waitFor(() -> !c.debugView);
    c.keyReleased(Canvas.KEY_POUND);
  }

  @Test
  public void keySequenceTogglesFlag() {
    boolean was = Browser2.toggled;
    // A sequence other than toggleKeys leaves the flag as it was; the real sequence flips it
    // exactly once.
    for (int k : new int[] { 42, 42, 48, 49, 48 }) Host.key(k);
    assertEquals(was, Browser2.toggled);
    for (int k : Browser2.toggleKeys) Host.key(k);
    assertEquals(!was, Browser2.toggled);
  }

  @Test
  public void pauseAndResumeKeepCanvas() {
    Page page = c.pageView.page;
    // Pausing and then starting again must resume the same canvas and page rather than build new
    // ones.
    c.browser.pauseApp();
    c.browser.startApp();
    assertSame(c, BrowserCanvas.instance);
    assertSame(c, Host.current());
    assertSame(page, c.pageView.page);
  }
}
