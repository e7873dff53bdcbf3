/*
 * Starts the host and checks the start page o:W, passing the welcome page o:H first if it appears:
 * its link actions, its two soft commands and their labels, and that the canvas is shown.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  @Test
  public void startsOnTheStartPage() throws Exception {
    Host.waitFor(() -> "o:W".equals(Host.canvas.pageView.page.getUrl()) || "o:H".equals(Host.canvas.pageView.page.getUrl()));
    // o:H appears on a first start; FIRE on it moves on to o:W.
    if ("o:H".equals(Host.canvas.pageView.page.getUrl())) Host.key(javax.microedition.lcdui.Canvas.FIRE);
    Page page = Host.canvas.pageView.page;
    assertEquals("o:W", page.getUrl());
    assertEquals("goto:///", page.formFields[1].action);
    assertEquals("search:///", page.formFields[2].action);
    assertSame(Browser2.commandOptions, page.softCommand);
    assertEquals("Options", Browser2.commandOptions.getLabel());
    assertSame(Browser2.commandExit, page.altCommand);
    assertEquals("Exit", Browser2.commandExit.getLabel());
    assertSame(Host.canvas, Host.current());
  }
}
