/*
 * Drives the download dialog end to end against a local HTTP server that serves one fixed
 * 20000-byte array, with the disk root "a:/" pointed at a temporary folder. Each test opens a site
 * page that links to the file and chooses Download link to get a four-item form. It then presses
 * commands on whatever screen is shown by calling that screen's listener directly, and checks the
 * notices, the titles and the files written to the folder. The server records every Range header
 * in ranges. Its wait query blocks on a latch that can be released only once, and all tests share
 * it.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {
  static File disk;
  /**
   * The file the server sends; filled with a pattern so that a shifted or missing byte fails
   * assertArrayEquals.
   */
  static byte[] data = new byte[20000];
  static String url;
  /**
   * Range header of each request, null when there was none; a copy-on-write list because the
   * handler adds from server threads while the test reads it.
   */
  static List<String> ranges = new CopyOnWriteArrayList<String>();
  static CountDownLatch answer = new CountDownLatch(1);
  /**
   * Set by the handler after its wait; the || true makes it true even when the ten-second wait
   * timed out, so it only tells that the handler got past the wait.
   */
  static volatile boolean answered;

  @BeforeClass
  public static void start() throws Exception {
    disk = Files.createTempDirectory("disk").toFile();
    // The tests write names as "a:/g.bin" and then read the same file as disk/g.bin.
    System.setProperty("siemens.disk", disk.getPath());
    // Byte i is the low byte of i*7 + i/300; for example, i = 300 gives 2101, stored as 53.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + i / 300);
    // A file server that honours Range with 206. Queries: wait (answers when the test lets it),
    // full (ignores Range), slow (the first byte after a second), huge (claims 2 GB, sends none).
    HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    files.createContext("/f.bin", ex -> {
      // String.valueOf turns a missing query into "null", so the equals checks below need no null
      // test.
      String query = String.valueOf(ex.getRequestURI().getQuery());
      String range = ex.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      if (query.equals("wait")) try { answered = answer.await(10, TimeUnit.SECONDS) || true; } catch (InterruptedException e) { }
      if (query.equals("full")) range = null;
      // Strips every non-digit, so "bytes=7000-" gives 7000; only open-ended "bytes=N-" ranges
      // parse correctly this way.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      ex.getResponseHeaders().set("Accept-Ranges", "bytes");
      // For from = 7000 this gives "bytes 7000-19999/20000".
      if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
      // Sends 206 when a range was honoured; the length is what remains, 13000 for from = 7000;
      // huge announces Integer.MAX_VALUE bytes and then sends none.
      ex.sendResponseHeaders(range == null ? 200 : 206, query.equals("huge") ? Integer.MAX_VALUE : data.length - from);
      try (OutputStream o = ex.getResponseBody()) {
        // Returning here closes the body through try-with-resources, ending the reply with no
        // data.
        if (query.equals("huge")) return;
        if (query.equals("slow")) {
          try { Thread.sleep(1100); } catch (InterruptedException e) { }
          // Sends one byte after 1.1 seconds; from++ keeps the write below from sending it again.
          o.write(data, from++, 1);
          o.flush();
        }
        o.write(data, from, data.length - from);
      }
    });
    // Port 0 binds a free loopback port, and url is built from the port actually bound.
    files.start();
    Host.start();
    url = "http://127.0.0.1:" + files.getAddress().getPort() + "/f.bin";
    Host.pages.put("/p", "<html><title>P</title><body><a href=\"" + url + "\">file</a></body></html>");
  }

  /** Shows a page whose link points at the file, focuses it, chooses Download link (o:Y). */
  static Form openDialog() throws Exception {
    Host.open(Host.site("/p"));
    Browser2 view = Host.canvas.pageView;
    // At most three DOWN presses, stopping once the cursor (-1 when nothing is focused) is on a
    // link item.
    for (int i = 0; i < 3 && (view.cursor < 0 || view.page.formFields[view.cursor].kind != 'a'); i++) Host.key(Canvas.DOWN);
    Host.canvas.navigateTo("o:Y", null, null);
    // The dialog is the Form with four items: address, file name, resume choice and
    // back-to-browser choice.
    Host.waitFor(() -> Host.current() instanceof Form && ((Form) Host.current()).size() == 4);
    return (Form) Host.current();
  }

  /** Chooses the command with that label on the shown screen (null: FIRE on a list entry). */
  static void cmd(String label) throws Exception {
    Displayable d = Host.current();
    // The screen's commands and listener are private in Displayable, so they are read by
    // reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    Field f = Displayable.class.getDeclaredField("listener");
    f.setAccessible(true);
    // The default when no label matches, so cmd(null) acts like FIRE on a list entry.
    Command cmd = javax.microedition.lcdui.List.SELECT_COMMAND;
    for (Object c : (Vector<?>) m.invoke(d)) if (((Command) c).getLabel().equals(label)) cmd = (Command) c;
    // Fails when the label is not on the shown screen.
    assertTrue(label, label == null || cmd.getLabel().equals(label));
    ((CommandListener) f.get(d)).commandAction(cmd, d);
    // Screens are shown later, on the event thread; copying shows none, link info its notice once
    // the site answers.
    if (!"Copy file".equals(label) && !"Info link".equals(label)) Host.waitFor(() -> Host.current() != d);
  }

  /** Waits for the notice; returns its text. */
  static String notice() throws Exception {
    // A notice is a Form with one StringItem.
    Host.waitFor(() -> Host.current() instanceof Form && ((Form) Host.current()).size() == 1);
    return ((StringItem) ((Form) Host.current()).get(0)).getText();
  }

  @Test
  public void downloadsTheLinkToTheDisk() throws Exception {
    Form form = openDialog();
    TextField address = (TextField) form.get(0), name = (TextField) form.get(1);
    assertEquals(url, address.getString());
    assertEquals("a:/f.bin", name.getString());
    name.setString("a:/g.bin");
    ((ChoiceGroup) form.get(2)).setSelectedIndex(0, false); // no resume
    ((ChoiceGroup) form.get(3)).setSelectedIndex(0, false); // no back-to-browser: the notice shows
    // A path the server does not know, so the download ends with the 404 notice below.
    address.setString(url.replace("f.bin", "nope"));
    cmd("Download");
    assertEquals("HTTP 404: Not Found", notice());
    assertEquals("Bermasalah", Host.current().getTitle());
    cmd("OK");
    address.setString(url + "?wait");
    // Uses the blocking query; cmd does not wait for a screen change here, so answered is still
    // false while the server holds the reply.
    cmd("Info link"); // returns while the site is still asked
    assertFalse(answered);
    answer.countDown();
    assertTrue(notice().endsWith("Request Method: GET\n\nResponse Message: OK\n\nResponse Code: 200\n\nLength: 20000"));
    cmd("OK");
    // The address still ends in ?wait, but the latch is already released, so the server answers at
    // once.
    cmd("Download");
    notice();
    assertEquals("Download", Host.current().getTitle());
    assertArrayEquals(data, Files.readAllBytes(new File(disk, "g.bin").toPath()));
    cmd("OK");
    // OK on the notice returns to the same dialog form object.
    assertSame(form, Host.current());
    // The first byte a second late, a speed under 1 B/s: the download still ends well
    address.setString(url + "?slow");
    name.setString("a:/s.bin");
    cmd("Download");
    notice();
    assertEquals("Download", Host.current().getTitle());
    assertArrayEquals(data, Files.readAllBytes(new File(disk, "s.bin").toPath()));
    cmd("OK");
    // More than the free space: No to downloading in parts stops, and nothing is saved
    address.setString(url + "?huge");
    name.setString("a:/h.bin");
    cmd("Download");
    Host.waitFor(() -> Host.current() instanceof Alert);
    // Tidak is chosen in the alert shown for a file larger than the free space.
    cmd("Tidak");
    // Gives any background work time to show a screen or write bytes before the checks.
    Thread.sleep(300);
    assertSame(form, Host.current());
    // File.length is also 0 when the file does not exist, so this holds whether or not a file was
    // created.
    assertEquals(0, new File(disk, "h.bin").length());
  }

  @Test
  public void resumesAPartlyStoredFile() throws Exception {
    // Stores the first 7000 bytes, so resuming must ask for "bytes=7000-".
    Files.write(new File(disk, "f.bin").toPath(), Arrays.copyOf(data, 7000));
    Form form = openDialog();
    ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true); // resume
    ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true); // back to the browser when done
    // Cleared so that only this download's requests are counted.
    ranges.clear();
    cmd("Download");
    Host.waitFor(() -> Host.current() == Host.canvas);
    assertEquals(Arrays.asList("bytes=7000-"), ranges);
    assertArrayEquals(data, Files.readAllBytes(new File(disk, "f.bin").toPath()));
    // A server that ignores the range sends the whole file: it replaces the stored part
    Files.write(new File(disk, "f.bin").toPath(), Arrays.copyOf(data, 7000));
    ((TextField) openDialog().get(0)).setString(url + "?full");
    cmd("Download");
    Host.waitFor(() -> Host.current() == Host.canvas);
    assertArrayEquals(data, Files.readAllBytes(new File(disk, "f.bin").toPath()));
  }

  /**
   * Selects a list entry by its text; the assertion fails when no entry matches.
   */
  static void select(String name) {
    javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) Host.current();
    for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(name)) l.setSelectedIndex(i, true);
    assertEquals(name, l.getString(l.getSelectedIndex()));
  }

  /**
   * Checks the text box title, fills it in and presses OK.
   */
  static void name(String title, String text) throws Exception {
    TextBox box = (TextBox) Host.current();
    assertEquals(title, box.getTitle());
    box.setString(text);
    cmd("OK");
  }

  @Test
  public void fileBrowserManagesFolders() throws Exception {
    Files.write(new File(disk, "x.txt").toPath(), new byte[] { 1, 2, 3 });
    Form form = openDialog();
    cmd("Simpan di ...");
    assertEquals("a:/", Host.current().getTitle());
    cmd("Folder baru");
    name("Nama", "d");
    assertTrue(new File(disk, "d").isDirectory());
    select("d");
    cmd("Ubah nama");
    name("Nama", "e");
    assertTrue(new File(disk, "e").isDirectory() && !new File(disk, "d").exists());
    select("x.txt");
    cmd("Copy file");
    select("e");
    cmd(null); // FIRE enters the folder
    assertEquals("a:/e/", Host.current().getTitle());
    cmd("Paste");
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(disk, "e/x.txt").toPath()));
    cmd("Simpan di sini");
    // Simpan di sini keeps the file name and puts it in the folder being shown.
    assertEquals("a:/e/f.bin", ((TextField) form.get(1)).getString());
    cmd("Simpan di ...");
    assertEquals("a:/e/", Host.current().getTitle());
    cmd("Kembali");
    assertEquals("a:/", Host.current().getTitle());
    select("e");
    cmd("Hapus");
    assertEquals("Hapus e?", ((StringItem) ((Form) Host.current()).get(0)).getText());
    // Tidak in the confirmation keeps the folder and its content.
    cmd("Tidak");
    assertTrue(new File(disk, "e/x.txt").exists());
    select("e");
    cmd("Hapus");
    cmd("Ya");
    assertFalse(new File(disk, "e").exists());
    assertTrue(new File(disk, "x.txt").exists());
    // Batal leaves the file browser and returns to the dialog form.
    cmd("Batal");
    assertSame(form, Host.current());
    ((TextField) form.get(1)).setString("a:/"); // the other tests save in a:/
  }
}
