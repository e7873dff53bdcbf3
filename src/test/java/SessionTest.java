/*
 * Tests the connection check, the server session carried in a cookie, and the memory estimate kept
 * in store s. The /c handler records each request's Cookie header, or "null" when none is sent,
 * and sets id=7 every time, so the next request shows whether the cookie came back. The connection
 * test briefly points serverUrlA at a port with no listener and restores it afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: connection test, server session, memory estimate. */
public class SessionTest {
  /** The Cookie header of each request to /c, which sets a cookie. */
  static final List<String> cookies = new CopyOnWriteArrayList<String>();
  static BrowserCanvas c;

  @BeforeClass
  public static void start() throws Exception {
    Host.pages.put("/f", "<form method=post action=/c><input name=a value=1><input type=submit></form>");
    Host.start();
    c = Host.canvas;
    Host.site.createContext("/c", ex -> {
      cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
      ex.getResponseHeaders().add("Set-Cookie", "id=7; Path=/");
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
  }

  static String connectionTest() throws Exception {
    // Shows the canvas first, so the Alert raised by the connection test is the next screen to
    // wait for.
    c.display.setCurrent(c);
    Host.waitFor(() -> Host.current() == c);
    c.openUrl("o:P"); // Test connection
    Host.waitFor(() -> Host.current() instanceof Alert);
    return ((Alert)Host.current()).getString();
  }

  static String lastCookie() {
    return cookies.get(cookies.size() - 1);
  }

  @Test
  public void testsTheConnection() throws Exception {
    // Against the running page server, the result equals text 101. The port taken from the closed
    // socket then gives the refused message, and finally restores the URL.
    assertEquals(BrowserCanvas.getText(101), connectionTest());
    String server = Browser2.serverUrlA;
    try (ServerSocket s = new ServerSocket(0)) {
      Browser2.serverUrlA = "http://127.0.0.1:" + s.getLocalPort() + "/";
    }
    try {
      assertEquals("No connection to " + Browser2.serverUrlA + ". Connection refused", connectionTest());
    } finally {
      Browser2.serverUrlA = server;
    }
  }

  @Test
  public void watchdogClosesTheSession() throws Exception {
    Host.open(Host.site("/c"));
    Host.open(Host.site("/c"));
    assertEquals("id=7", lastCookie());
    // A PageTask built with 11 serves as the watchdog. With a start time under 15 seconds old it
    // keeps navState; moving watchdogStart back 120001 ms makes it drop navState and empty the
    // cache, so the next /c request sends no cookie.
    PageTask watchdog = new PageTask(c, 11);
    watchdog.timestamp = Browser2.watchdogStart; // the one the last load started
    assertTrue(System.currentTimeMillis() - watchdog.timestamp < 15000);
    watchdog.run();
    assertNotNull(c.navState);
    watchdog.timestamp = Browser2.watchdogStart -= 120001;
    watchdog.run();
    assertNull(c.navState);
    assertEquals(0, c.history.size());
    Host.open(Host.site("/c"));
    assertEquals("null", lastCookie());
  }

  @Test
  public void aSentFormKeepsTheSession() throws Exception {
    Host.open(Host.site("/f"));
    Host.key(Canvas.DOWN);
    Host.key(Canvas.FIRE); // the submit button: POST /c sets the cookie
    Host.waitFor(() -> !c.pageView.isBusy());
    Host.open(Host.site("/c"));
    Host.open(Host.site("/c"));
    assertEquals("id=7", lastCookie());
  }

  @Test
  public void startKeepsTheMemoryEstimate() throws Exception {
    // Skips a UTF string, an int and a boolean to reach the long, which must equal (probeBlocks +
    // 1) * 8192 + 4; for probeBlocks 3 that is 32772.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.store("s")));
    in.readUTF();
    in.readInt();
    in.readBoolean();
    assertEquals((Browser2.probeBlocks + 1) * 8192 + 4, in.readLong());
  }
}
