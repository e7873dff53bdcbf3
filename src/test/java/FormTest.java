/*
 * Exercises forms on site pages served by Host: filling text boxes, ticking boxes, picking from
 * option lists, and checking the exact request each submit sends, read from the last entry of
 * Host.received. open serves a page with the given body and waits until the view shows it. fire
 * moves the cursor with DOWN and presses FIRE, which opens a PhoneNumberBox or an OptionList for
 * text and select items. Edits take effect only after ok sends okCommand to the canvas, which then
 * shows itself again. All tests share one started host, and a page put under a path replaces an
 * earlier one there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  static BrowserCanvas c() { return Host.canvas; }

  /**
   * Requests are recorded as "POST path body", or "GET path?query " with a trailing space, as the
   * assertions show.
   */
  static String last() { return Host.received.get(Host.received.size() - 1); }

  /** Opens a site page with the given body; gives its items. */
  static UiItem[] open(String path, String body) throws Exception {
    Host.pages.put(path, "<html><title>F</title><body>" + body + "</body></html>");
    Host.open(Host.site(path));
    // Loading runs off the test thread, so the view is polled until it shows the new path.
    Host.waitFor(() -> c().pageView.page.getUrl().endsWith(path));
    return c().pageView.page.formFields;
  }

  /** Moves the cursor to item i with DOWN and presses FIRE. */
  static void fire(int i) {
    // Stops after 40 presses so that an item that can't be reached fails the assertion instead of
    // looping.
    for (int n = 0; n < 40 && c().pageView.cursor != i; n++) Host.key(Canvas.DOWN);
    assertEquals(i, c().pageView.cursor);
    Host.key(Canvas.FIRE);
  }

  static PhoneNumberBox box(int i) throws Exception {
    fire(i);
    Host.waitFor(() -> Host.current() instanceof PhoneNumberBox);
    return (PhoneNumberBox) Host.current();
  }

  static void ok(javax.microedition.lcdui.Displayable d) throws Exception {
    c().commandAction(BrowserCanvas.okCommand, d);
    Host.waitFor(() -> Host.current() == c());
  }

  static OptionList list(int i) throws Exception {
    fire(i);
    Host.waitFor(() -> Host.current() instanceof OptionList);
    return (OptionList) Host.current();
  }

  static void waitList(String first) throws Exception {
    Host.waitFor(() -> Host.current() instanceof OptionList && ((OptionList) Host.current()).getString(0).equals(first));
  }

  @Test
  public void fillsTicksPicksAndSends() throws Exception {
    open("/form", "<form action=/send method=post><input name=n><input type=checkbox name=c value=y>"
        + "<input type=checkbox name=u value=z><select name=s><option value=1>One<option value=2>Two</select>"
        + "<input type=hidden name=h value='a b'><input type=submit name=go value=Go></form>");
    PhoneNumberBox box = box(0);
    // The & must be sent as %26 so it does not split the field.
    box.setString("x&y");
    ok(box);
    // Ticks checkbox c; u stays unticked and is left out of the request.
    fire(1);
    OptionList l = list(3);
    assertEquals("One", l.getString(0));
    l.setSelectedIndex(1, true);
    ok(l);
    fire(5);
    Host.waitFor(() -> c().pageView.page.getUrl().endsWith("/send"));
    // The hidden value's space goes out as %20, and the pressed button adds its own name and
    // value.
    assertEquals("POST /send n=x%26y&c=y&s=2&h=a%20b&go=Go", last());
  }

  @Test
  public void eachButtonSendsOnlyItsOwnForm() throws Exception {
    String body = "<form action=/one><input name=a value=1><input type=submit name=go value=One></form>"
        + "<form action=/two method=post><input name=b value=2><input type=submit name=go value=Two></form>";
    open("/forms", body);
    fire(1);
    Host.waitFor(() -> c().pageView.page.getUrl().contains("/one"));
    // A GET form puts its fields in the query, and only the fields of the form that holds the
    // pressed button are sent.
    assertEquals("GET /one?a=1&go=One ", last());
    open("/forms", body);
    fire(3);
    Host.waitFor(() -> c().pageView.page.getUrl().endsWith("/two"));
    assertEquals("POST /two b=2&go=Two", last());
  }

  @Test
  public void phoneNumberKeepsDigitsAndBackLeavesTheValue() throws Exception {
    UiItem[] f = open("/tel", "<form action=/t><input type=tel name=t value=1></form>");
    // 3 is TextField.PHONENUMBER, taken from type=tel.
    assertEquals(3, f[0].constraints);
    PhoneNumberBox box = box(0);
    box.setString("9");
    // Back closes the box without storing the 9, so the value stays "1".
    c().commandAction(BrowserCanvas.backCommand, box);
    Host.waitFor(() -> Host.current() == c());
    assertEquals("1", f[0].text);
    box = box(0);
    assertEquals(3, box.getConstraints());
    box.setString("+1 (5x5) a-b");
    ok(box);
    // Letters are dropped and digits, +, (, ), spaces and - are kept: "+1 (5x5) a-b" becomes "+1
    // (55) -".
    assertEquals("+1 (55) -", f[0].text);
  }

  @Test
  public void selectOf120IsPagedBy50() throws Exception {
    StringBuilder b = new StringBuilder("<form action=/p><select name=s>");
    for (int i = 0; i < 120; i++) b.append("<option value=v" + i + ">o" + i);
    UiItem[] f = open("/sel", b + "</select></form>");
    OptionList l = list(0);
    // The first page shows o0 to o49 plus a "More..." entry, 51 in all.
    assertEquals(51, l.size());
    assertEquals("More...", l.getString(50));
    l.setSelectedIndex(50, true);
    c().commandAction(BrowserCanvas.okCommand, l);
    waitList("o50");
    assertEquals(51, l.size());
    c().commandAction(BrowserCanvas.cycleCommand, l);
    // cycleCommand moves on to the last page, which holds o100 to o119 plus one more entry, 21 in
    // all.
    waitList("o100");
    assertEquals(21, l.size());
    l.setSelectedIndex(5, true);
    ok(l);
    // Index 5 on the page that starts at o100 is o105, so the value sent is v105.
    assertEquals("s=v105", Browser2.buildQuery(f, null));
    c().commandAction(BrowserCanvas.cycleCommand, list(0));
    // Cycling from a newly opened list shows o0 again.
    waitList("o0");
  }

  @Test
  public void radioGroupsMultiSelectAndPassword() throws Exception {
    UiItem[] f = open("/radio", "<form action=/r><input type=radio name=r value=1 checked><input type=radio name=r value=2>"
        + "<input type=radio name=q value=3 checked><select name=m multiple><option>a<option>b<option>c</select>"
        + "<input type=password name=pw value=abc><input name=st value=***></form>");
    // Picking the second r radio clears the first, while q, in another group, stays marked.
    fire(1);
    assertFalse(f[0].marked);
    assertTrue(f[1].marked && f[2].marked);
    OptionList l = list(3);
    l.setSelectedFlags(new boolean[] { true, false, true });
    ok(l);
    // The multiple select sends one pair per chosen option, and the password is sent as typed.
    assertEquals("r=2&q=3&m=a&m=c&pw=abc&st=***", Browser2.buildQuery(f, null));
    // Paints the password field and a plain field holding *** and compares their pixels, so abc
    // must be drawn exactly as ***.
    Image p = Image.createImage(f[4].getWidth(), f[4].getHeight()), x = Image.createImage(f[4].getWidth(), f[4].getHeight());
    f[4].paint(p.getGraphics(), 0, 0, f[4].getHeight());
    f[5].paint(x.getGraphics(), 0, 0, f[5].getHeight());
    int[] a = new int[p.getWidth() * p.getHeight()], b = new int[a.length];
    p.getRGB(a, 0, p.getWidth(), 0, 0, p.getWidth(), p.getHeight());
    x.getRGB(b, 0, p.getWidth(), 0, 0, p.getWidth(), p.getHeight());
    assertArrayEquals(b, a);
  }

  @Test
  public void searchFieldGoesToTheConfiguredEngine() throws Exception {
    c().openUrl("o:W");
    Host.waitFor(() -> "o:W".equals(c().pageView.page.getUrl()));
    // Item 2 of the o:W start page is a search field whose text goes to /search as q.
    PhoneNumberBox box = box(2);
    box.setString("two words");
    ok(box);
    Host.waitFor(() -> c().pageView.page.getUrl().contains("/search"));
    assertEquals("GET /search?q=two%20words ", last());
  }

  @Test
  public void cacheIsEmptiedAtThePageAfterAFormWasSent() throws Exception {
    open("/a", "A");
    open("/post", "<form action=/done method=post><input name=t value=v><input type=submit></form>");
    // Before the post, the earlier page /a is still in the page history.
    assertNotNull(c().findHistoryItem("2/http://" + Host.site("/a"), null));
    fire(1);
    Host.waitFor(() -> c().pageView.page.getUrl().endsWith("/done"));
    assertTrue(Host.received.contains("POST /done t=v")); // the nameless button is not sent
    assertNotNull(c().findHistoryItem("2/http://" + Host.site("/a"), null));
    open("/b", "B");
    // Opening /b after the post leaves /b as the only history entry.
    assertEquals(1, c().history.size());
    assertTrue(((Page) c().history.elementAt(0)).getUrl().endsWith("/b"));
  }
}
