import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkTest {
  @BeforeClass
  public static void start() throws Exception {
    for (String p : new String[] { "A", "B", "C" }) Host.pages.put("/" + p, "<title>" + p + "</title><p>" + p + "</p>");
    Host.start();
    Host.key(Canvas.FIRE); // Continue on the welcome page
  }

  static BrowserCanvas c() {
    return BrowserCanvas.instance;
  }

  static void add(String page) throws Exception {
    Host.open(Host.site("/" + page));
    c().navigateTo("o:X", "o:C", null); // Add bookmark, as the More panel does
  }

  /** The names on the shown page, the focused one in brackets. */
  static String shown() {
    Browser2 v = c().pageView;
    String s = "";
    for (int i = 0; i < v.page.formFields.length; i++) {
      String t = v.page.formFields[i].text;
      s += i == v.cursor ? "[" + t + "]" : t;
    }
    return s;
  }

  static String list() {
    c().navigateTo("o:a", "o:B", null);
    return shown();
  }

  static String names(String shown) {
    return shown.replaceAll("\\W", "");
  }

  /** The names in store "b". */
  static String stored() throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.store("b")));
    String s = "";
    for (int n = in.readInt(); n > 0; n -= 2, in.readUTF()) s += in.readUTF();
    return s;
  }

  /** Menu, RIGHT opens More, DOWN to the entry, FIRE. */
  static void more(int downs) {
    Host.more(downs);
    Host.key(Canvas.FIRE);
  }

  @Test
  public void addMoveAndRemoveAreKeptOverARestart() throws Exception {
    int before = Browser2.bookmarks.size();
    add("A");
    add("B");
    add("C");
    list();
    for (int i = 0; i <= before; i++) Host.key(Canvas.DOWN);
    c().navigateTo("o:b", "o:C", null); // Move up: B
    assertTrue(shown(), shown().endsWith("[B]AC"));
    assertTrue(stored().endsWith("BAC"));
    for (int i = 0; i < 2; i++) Host.key(Canvas.DOWN);
    c().navigateTo("o:d", "o:C", null); // Open bookmark: C
    assertEquals("o:j", c().pageView.page.getUrl());
    assertEquals("2/http://" + Host.site("/C"), c().pageView.page.formFields[2].action);
    Host.command(Browser2.commandDiscard);
    assertTrue(shown(), names(shown()).endsWith("BA"));

    Browser b = c().browser;
    b.destroyApp(false);
    Browser2.bookmarks = null;
    BrowserCanvas old = c();
    b.startApp();
    Host.waitFor(() -> Browser2.startStage >= 5 && c() != old);
    assertTrue(names(list()).endsWith("BA"));
    assertEquals("2/http://" + Host.site("/A"), ((String[])Browser2.bookmarks.lastElement())[1]);
    assertTrue(c().pageView.historyStack.contains("2/http://" + Host.site("/C"))); // visited, read at start
  }

  @Test
  public void theEndsDoNotMoveAndLocalPagesAreNotAdded() throws Exception {
    add("A");
    add("B");
    c().navigateTo("o:W", "o:B", null);
    c().navigateTo("o:X", "o:C", null); // the start page is no bookmark
    String all = list();
    assertTrue(all, all.startsWith("[") && names(all).endsWith("AB"));
    more(2); // Move up, on the first
    assertEquals(all, shown());
    for (int i = 1; i < Browser2.bookmarks.size(); i++) Host.key(Canvas.DOWN);
    all = shown();
    assertTrue(all, all.endsWith("[B]"));
    more(3); // Move down, on the last
    assertEquals(all, shown());
    more(1); // Open bookmark
    assertEquals("Bookmark", c().pageView.page.getLabel());
    Host.key(-7); // back to the list
    assertEquals(names(all), names(shown()));
    more(1);
    Host.command(Browser2.commandBackKey);
    assertEquals(names(all), names(shown()));
  }
}
