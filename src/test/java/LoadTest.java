/*
 * Drives the browser through Host against the local site: opening an address typed from the start
 * page, loading from an unreachable port, stopping a load while its request is held, and the
 * address box's rules. All tests share one started host and one canvas, so each test runs from
 * whatever page and screen the test before it left. Requests to /slow block until the latch slow
 * is released, which lets the stop test catch a load while its request is still open.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 3: opening an address through the page server, stop and errors; the address box. */
public class LoadTest {
  /**
   * Starts at one, so every /slow request blocks in its handler; the stop test counts it down only
   * after the stop has settled, so the late answer can be shown to change nothing.
   */
  static final CountDownLatch slow = new CountDownLatch(1);
  static BrowserCanvas c;

  @BeforeClass
  public static void start() throws Exception {
    Host.pages.put("/a.html", "<title>Page A</title><p>Hello there</p><a href='b.html'>To B</a>");
    Host.start();
    c = Host.canvas;
    // Added after Host.start, while the site is already serving; the handler waits on the latch,
    // then answers 200 with length -1, which sends no body.
    Host.site.createContext("/slow", ex -> { // answers when the test lets it
      try { slow.await(); } catch (InterruptedException e) { }
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
  }

  /** Menu entry Address. */
  static TextBox addressBox() throws Exception {
    // The address box may become current only after the call returns, so the helper polls until a
    // TextBox is shown.
    Host.onEventThread(() -> c.openUrl("o:Q"));
    Host.waitFor(() -> Host.current() instanceof TextBox);
    return (TextBox)Host.current();
  }

  static void type(String address) throws Exception {
    TextBox box = addressBox();
    box.setString(address);
    // OK submits the box's text as the address; type does not wait for any load to end.
    Host.command(BrowserCanvas.okCommand);
  }

  @Test
  public void opensAnAddressFromTheStartPage() throws Exception {
    // Starting from the start page puts DOWN on its address field.
    c.openUrl("o:W");
    Host.key(Canvas.DOWN); // the address field
    Host.key(Canvas.FIRE);
    Host.waitFor(() -> Host.current() instanceof TextBox);
    TextBox box = (TextBox)Host.current();
    box.setString(Host.site("/a.html"));
    // The wait below covers both the switch back to the canvas and the end of the load that OK
    // started.
    c.commandAction(BrowserCanvas.okCommand, box);
    Host.waitFor(() -> Host.current() == c && !c.pageView.isBusy());
    Page p = c.pageView.page;
    assertEquals("Page A", p.getLabel());
    assertEquals("Hello there", p.formFields[0].text);
    assertEquals("To B", p.formFields[1].text);
    // The relative href b.html resolves against /a.html to /b.html; the link's action carries the
    // 2/ prefix and a full http URL.
    assertEquals("2/http://" + Host.site("/b.html"), p.formFields[1].action);
    assertEquals(p.getUrl(), c.pageView.historyStack.lastElement());
    assertSame(p, c.history.lastElement());
  }

  @Test
  public void anUnreachableSiteEndsInAnAlert() throws Exception {
    Page old = c.pageView.page;
    int port;
    // Closing the socket frees a port that nothing listens on, so the load is refused.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    Host.open("127.0.0.1:" + port + "/x");
    Host.waitFor(() -> Host.current() instanceof Alert);
    assertEquals("HTTP 502 ConnectException: Connection refused", ((Alert)Host.current()).getString());
    assertSame(old, c.pageView.page);
  }

  @Test
  public void stopEndsTheLoadAndKeepsThePage() throws Exception {
    c.display.setCurrent(c);
    Page old = c.pageView.page;
    c.openUrl("1/" + Host.site("/slow"));
    // Stop is pressed only once the pending load has reached loadState 3, so it lands while the
    // /slow handler still holds the request.
    Host.waitFor(() -> c.pageView.isBusy() && c.pageView.pendingLoad.loadState == 3);
    Host.command(Browser2.commandStop);
    Host.waitFor(() -> !c.pageView.isBusy() && !Browser2.stopping);
    // The held request is released only after the stop has settled; the half second lets its late
    // answer arrive, and the asserts show that it neither replaced the page nor took the screen.
    slow.countDown();
    Thread.sleep(500);
    assertSame(old, c.pageView.page);
    assertSame(c, Host.current());
  }

  @Test
  public void addressBoxRules() throws Exception {
    // The request count shows that the two rejected entries below reach no server.
    int requests = Host.serverRequests;
    assertEquals("www.", addressBox().getString()); // a host is typed after the dot
    type("www.");
    type("abc");
    assertEquals(requests, Host.serverRequests);
    assertFalse(Browser2.getUrlList().contains("abc"));
    // Twelve addresses go into a list that keeps eleven, so the oldest, /p1, is dropped and /p2
    // comes first.
    for (int i = 1; i <= 12; i++) type(Host.site("/p" + i));
    Host.waitFor(() -> !c.pageView.isBusy());
    Vector kept = Browser2.getUrlList();
    assertEquals(11, kept.size());
    assertEquals(Host.site("/p2"), kept.firstElement());
    TextBox box = addressBox();
    Host.command(Browser2.commandHistory);
    // The history list shows the newest address first: index 0 is /p12, so index 2 is /p10, which
    // SELECT copies into the box.
    Host.waitFor(() -> Host.current() instanceof List);
    List list = (List)Host.current();
    assertEquals(Host.site("/p12"), list.getString(0));
    list.setSelectedIndex(2, true);
    Host.command(List.SELECT_COMMAND);
    Host.waitFor(() -> Host.current() == box);
    assertEquals(Host.site("/p10"), box.getString());
    Host.command(Browser2.commandClear);
    assertEquals("www.", box.getString());
  }
}
