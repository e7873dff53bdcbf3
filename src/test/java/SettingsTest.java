import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Settings Discard and Save, a fresh start reading them (no welcome page), and Exit Yes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
  static BrowserCanvas c;

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
    c = Host.canvas;
    assertEquals("o:H", c.pageView.page.getUrl()); // welcome page on the first start
    Host.key(Canvas.FIRE);
    Host.pages.put("/a", "<title>A</title><p>Some words to wrap over several lines of the small phone screen, in one size and then in another one.</p>");
  }

  /** On the settings page: text size Large from its list, and the clock ticked. */
  static void largeWithClock() throws Exception {
    assertEquals("o:i", c.pageView.page.getUrl());
    Host.key(Canvas.FIRE);
    Host.waitFor(() -> Host.current() instanceof List);
    ((List)Host.current()).setSelectedIndex(2, true);
    Host.command(BrowserCanvas.okCommand);
    Host.waitFor(() -> Host.current() == c);
    Host.key(Canvas.DOWN);
    Host.key(Canvas.FIRE);
  }

  @Test
  public void a_discardSavesNothing() throws Exception {
    byte[] saved = Host.store("s");
    Host.command(Browser2.commandOptions);
    Host.key(Canvas.DOWN);
    Host.key(Canvas.DOWN);
    Host.key(Canvas.FIRE); // Settings
    largeWithClock();
    Host.command(Browser2.commandDiscard);
    assertEquals("o:W", c.pageView.page.getUrl());
    assertEquals(Font.SIZE_MEDIUM, Browser2.font.getSize());
    assertFalse(c.showClock);
    assertArrayEquals(saved, Host.store("s"));
  }

  @Test
  public void b_saveAppliesAndSurvivesRestart() throws Exception {
    Host.open(Host.site("/a"));
    java.util.Vector rows = c.pageView.page.cachedLines;
    Host.more(10);
    Host.key(Canvas.FIRE); // More, Settings
    largeWithClock();
    Host.command(Browser2.commandSave);
    assertEquals(Font.SIZE_LARGE, Browser2.font.getSize());
    assertTrue(c.showClock);
    UiItem[] shown = c.pageView.page.formFields;
    assertTrue(shown[0].checked[0][2] && shown[1].marked);
    Host.command(Browser2.commandDiscard); // back to the cached page, laid out for the new size
    assertEquals("A", c.pageView.page.getLabel());
    assertNotSame(rows, c.pageView.page.cachedLines);
    Host.open(Host.site("/a")); // bytes counted after the Save
    long bytes = Browser2.totalBytes;
    // A fresh start: the program's state as a new VM has it, then the settings from store s
    c.browser.destroyApp(false);
    Browser2.startStage = 0;
    Browser2.totalBytes = 0;
    Browser2.defaultFontSize = Font.SIZE_MEDIUM;
    Browser2.skipHome = false;
    Field clock = Browser2.class.getDeclaredField("clock");
    clock.setAccessible(true);
    clock.set(null, false);
    c.browser.startApp();
    Host.waitFor(() -> Browser2.startStage >= 5 && BrowserCanvas.instance != c);
    c = Host.canvas = BrowserCanvas.instance;
    assertEquals("o:W", c.pageView.page.getUrl());
    assertEquals(Font.SIZE_LARGE, Browser2.font.getSize());
    assertTrue(c.showClock);
    assertEquals(bytes, Browser2.totalBytes);
  }

  @Test
  public void c_exitYesSavesAndQuits() throws Exception {
    Host.open(Host.site("/a"));
    c.openUrl("o:W");
    Browser2.deleteStore("s");
    Browser2.deleteStore("h");
    Host.command(Browser2.commandExit);
    Host.key(Canvas.FIRE); // Yes
    assertNull(MIDletBridge.getMIDletContext(c.browser)); // destroyed
    assertTrue(Browser2.getHistoryList().contains("2/http://" + Host.site("/a")));
    assertEquals(c.pageView.historyStack, Browser2.getHistoryList());
    assertNotNull(Host.store("s"));
  }
}
