/*
 * Checks reading pages: following a link, going back and forward from the page cache, wrapping
 * words, moving the cursor on a long page, reloading, the Back key and saving visited addresses at
 * exit. Pages /a, /b and /long are registered before the start. /long places three links around
 * two long paragraphs, so the cursor has to scroll through text with no link in view. Toolbar
 * actions such as Forward, Top and Bottom are reached by calling navigateTo with internal o:
 * addresses.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadTest {
  /**
   * Eight words with a trailing space; twelve copies make a paragraph many lines tall.
   */
  static final String W = "lorem ipsum dolor sit amet consectetur adipiscing elit ";
  static BrowserCanvas c;

  @BeforeClass
  public static void start() throws Exception {
    Host.pages.put("/a", "<title>A</title><p>text</p><a href='/b'>to b</a>");
    Host.pages.put("/b", "<title>B</title><p>page b</p>");
    String big = "<p>" + W + W + W + W + W + W + W + W + W + W + W + W + "</p>";
    Host.pages.put("/long", "<title>L</title><a href='/a'>A</a>" + big + "<a href='/b'>B</a>" + big + "<a href='/a'>C</a>");
    Host.start();
    c = Host.canvas;
    Host.key(Canvas.FIRE); // Continue on the welcome page
  }

  static String url() {
    return c.pageView.page.getUrl();
  }

  static boolean shows(Command command) throws Exception {
    // getCommands is called through reflection with setAccessible to list the commands the canvas
    // currently carries.
    java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return ((Vector)m.invoke(c)).contains(command);
  }

  @Test
  public void followsALinkThenBackAndForwardFromTheCache() throws Exception {
    Host.open(Host.site("/a"));
    String a = url();
    Host.key(Canvas.FIRE); // the focused link "to b"
    Host.waitFor(() -> !c.pageView.isBusy());
    assertEquals("2/http://" + Host.site("/b"), url());
    // The count taken on /b shows that Back on key -7 and Forward are both served from the cache,
    // without any request to the page server.
    int asked = Host.serverRequests;
    Host.key(-7);
    assertEquals(a, url());
    c.navigateTo("o:S", "o:B", null); // Forward
    assertEquals("2/http://" + Host.site("/b"), url());
    assertEquals(asked, Host.serverRequests);
  }

  @Test
  public void wrapsAParagraphToTheViewWidth() throws Exception {
    Font f = Browser2.font;
    int w = c.pageView.contentWidth();
    // Grows the longest run of a's, then i's, whose width stays within w, so the next word has to
    // start a second line.
    String full = "aa "; // a first line that fills the width exactly
    while (f.stringWidth(full + "a") <= w) full += "a";
    while (f.stringWidth(full + "i") <= w) full += "i";
    String text = full + " " + W + W + W + "end";
    Host.pages.put("/wrap", "<title>W</title><p>" + text + "</p>");
    Host.open(Host.site("/wrap"));
    Vector lines = c.pageView.page.cachedLines;
    assertEquals(full, lines.elementAt(0));
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      String line = (String)lines.elementAt(i);
      assertTrue(line, f.stringWidth(line) <= w);
      // Every line but the last must be full: adding the next line's first word would overflow the
      // width.
      if (i + 1 < lines.size()) assertTrue(f.stringWidth(line + " " + ((String)lines.elementAt(i + 1)).split(" ")[0]) > w);
      all.append(i == 0 ? "" : " ").append(line);
    }
    assertEquals(text, all.toString()); // words kept whole
  }

  /** The cursor moves through the links; scrolling between them when none is in view. */
  static String walk(int key) {
    // Records the cursor each time it changes over 80 presses; -1 marks the stretches where no
    // link is in view and the page scrolls instead.
    int last = c.pageView.cursor;
    String seen = "" + last;
    for (int i = 0; i < 80; i++) {
      Host.key(key);
      if (c.pageView.cursor != last) seen += "," + (last = c.pageView.cursor);
    }
    return seen;
  }

  @Test
  public void upAndDownReachEveryLinkOfALongPage() throws Exception {
    Host.open(Host.site("/long"));
    // The links are items 0, 2 and 4 with the paragraphs between them, and in both directions -1
    // appears between links while the paragraphs scroll past.
    assertEquals("0,-1,2,-1,4", walk(Canvas.DOWN));
    assertEquals("4,-1,2,-1,0", walk(Canvas.UP));
    c.navigateTo("o:V", "o:C", null); // Bottom
    assertEquals(4, c.pageView.cursor);
    c.navigateTo("o:U", "o:C", null); // Top
    assertEquals(0, c.pageView.cursor);
  }

  @Test
  public void reloadFetchesTheShownPageAgain() throws Exception {
    Host.open(Host.site("/b"));
    // Reloading /b after its content changed must show the new text and replace the history entry
    // rather than add one.
    int entries = c.pageView.history.size();
    Host.pages.put("/b", "<title>B</title><p>page b again</p>");
    c.navigateTo("o:T", "o:B", null);
    Host.waitFor(() -> !c.pageView.isBusy());
    assertEquals("page b again", c.pageView.page.formFields[0].text);
    assertEquals(entries, c.pageView.history.size());
  }

  @Test
  public void backKeyOnlyWhenThereIsSomewhereToGo() throws Exception {
    // History followed by Discard leaves only the start page, so hasBack is false and key -7 stays
    // on o:W.
    c.navigateTo("o:h", "o:C", null); // History
    Host.command(Browser2.commandDiscard); // Clear: only the start page is left
    assertFalse(c.pageView.hasBack());
    Host.key(-7);
    assertEquals("o:W", url());
    Host.command(Browser2.commandExit); // "Quit?" is no history entry
    assertEquals("o:g", url());
    // The quit page still offers backCommand, which returns to o:W with the history still one
    // entry long.
    assertTrue(shows(BrowserCanvas.backCommand));
    Host.command(BrowserCanvas.backCommand);
    assertEquals("o:W", url());
    assertEquals(1, c.pageView.history.size());
    Host.open(Host.site("/a"));
    assertTrue(shows(BrowserCanvas.backCommand));
  }

  @Test
  public void visitedAddressesAreSavedAtExit() throws Exception {
    Host.open(Host.site("/a"));
    Host.open(Host.site("/long"));
    // destroyApp writes store h as an int count followed by that many UTF strings; they must equal
    // the history stack, with /long last.
    c.browser.destroyApp(false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.store("h")));
    Vector saved = new Vector();
    for (int n = in.readInt(); n > 0; n--) saved.addElement(in.readUTF());
    assertEquals(c.pageView.historyStack, saved);
    assertEquals("2/http://" + Host.site("/long"), saved.lastElement());
  }
}
