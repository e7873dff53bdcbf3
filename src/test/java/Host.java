import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Test helper: starts the page-server stand-in, a web site serving the test's pages, and the
 * MIDlet in MicroEmulator's headless host, then waits for start-up stage 5.
 */
public final class Host {
  /** The site's pages by path; a page is served as HTML. */
  public static final Map<String, String> pages = Collections.synchronizedMap(new HashMap<String, String>());
  /** What the site received: "METHOD path?query body". */
  public static final List<String> received = new CopyOnWriteArrayList<String>();
  /** How many requests the page server got. */
  public static volatile int serverRequests;
  public static HttpServer pageServer, site;
  public static BrowserCanvas canvas;

  public static void start() throws Exception {
    startServers();
    startBrowser(pageServer.getAddress().getPort());
  }

  public static void startServers() throws Exception {
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", ex -> {
      byte[] body = readAll(ex.getRequestBody());
      received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
      String page = pages.get(ex.getRequestURI().getPath());
      byte[] out = (page == null ? "<html><title>Missing</title></html>" : page).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      ex.sendResponseHeaders(page == null ? 404 : 200, out.length);
      try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    });
    site.start();
    // The page-server stand-in, its requests counted.
    System.setProperty("jsoup.useHttpClient", "false");
    PageServer handler = new PageServer();
    handler.engines.put("web", "http://" + site("/search"));
    pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pageServer.createContext("/", ex -> { serverRequests++; handler.handle(ex); });
    pageServer.start();
  }

  /** The address of a page of the site, without scheme, as a user types it. */
  public static String site(String path) {
    return "127.0.0.1:" + site.getAddress().getPort() + path;
  }

  public static void startBrowser(int serverPort) throws Exception {
    File jad = File.createTempFile("browser", ".jad");
    jad.deleteOnExit();
    Files.write(jad.toPath(), ("MIDlet-1: Browser, , Browser\nMIDlet-Name: Browser\nMIDlet-Vendor: test\n"
        + "MIDlet-Version: 1.0\nOperette-Host: http://127.0.0.1:" + serverPort + "/\n").getBytes("UTF-8"));
    Headless.main(new String[] { "--appclassloader", "system", "Browser", "--propertiesjad", jad.getPath() });
    waitFor(() -> Browser2.startStage >= 5 && BrowserCanvas.instance != null);
    canvas = BrowserCanvas.instance;
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Presses and releases a key given by its game action (Canvas.UP...) or key code. */
  public static void key(int gameActionOrCode) {
    int code = gameActionOrCode;
    try {
      if (gameActionOrCode > 0 && gameActionOrCode < 9) code = canvas.getKeyCode(gameActionOrCode);
    } catch (IllegalArgumentException e) {
    }
    final int k = code;
    onEventThread(() -> { canvas.keyPressed(k); canvas.keyReleased(k); });
  }

  public static void command(Command c) {
    onEventThread(() -> canvas.commandAction(c, canvas.display.getCurrent()));
  }

  /** Runs an action on the host's event thread, as the window delivers keys and commands. */
  public static void onEventThread(Runnable action) {
    if (Thread.currentThread().getName().equals("event-thread")) {
      action.run();
      return;
    }
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] thrown = new Throwable[1];
    canvas.display.callSerially(() -> {
      try {
        action.run();
      } catch (Throwable t) {
        thrown[0] = t;
      }
      done.countDown();
    });
    try {
      if (!done.await(15, TimeUnit.SECONDS)) throw new AssertionError("event thread timed out");
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (thrown[0] instanceof Error) throw (Error) thrown[0];
    if (thrown[0] != null) throw (RuntimeException) thrown[0];
  }

  public static Displayable current() {
    return canvas.display.getCurrent();
  }

  /** Opens an address as the user does through the address box; waits until it is shown. */
  public static void open(String address) throws Exception {
    onEventThread(() -> canvas.openUrl("1/" + address));
    waitFor(() -> !canvas.pageView.isBusy());
    onEventThread(() -> { }); // the view ends a load on the event thread: let it finish
  }

  /** Menu, RIGHT to More, DOWN to its entry n. */
  public static void more(int n) {
    command(Browser2.commandMenu);
    key(Canvas.RIGHT);
    for (int i = 0; i < n; i++) key(Canvas.DOWN);
  }

  /** Record 1 of a store, where the program keeps its settings and lists. */
  public static byte[] store(String name) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, false);
    try {
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }

  static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = in.read(chunk)) > 0;) b.write(chunk, 0, n);
    return b.toByteArray();
  }
}
