/*
 * Runs the browser's main screen, a MIDP Canvas that starts up in stages, paints a page view with
 * optional popup panels over it, and turns keys and soft-key commands into navigation. The
 * constructor probes the display, builds fonts and commands and shows the canvas, and run() then
 * advances Browser2.startStage one step per call. Until stage 4 sets ready, paint shows only a
 * splash and updateCommands does nothing. Keys pass through mapKey, then handleKey sends them to
 * the sub-panel, the popup base view or pageView, while commands reach commandAction, which
 * branches on command identity and ends by rebuilding the two soft keys in updateCommands. A
 * Vector of Page objects acts as a page cache that findHistoryItem searches, and static helpers
 * cover URL encoding, text truncation, string lookup, memory probing and frame drawing.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class BrowserCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Page cache: addHistory appends and moves a re-added page to the end, popHistory drops the
     * first (oldest) entry, and findHistoryItem searches it by key and label.
     */
    public Vector history;
    public Display display;
    public Browser browser;
    /**
     * pageView shows the current page; menuPanel and optionsPanel are popup panels built by
     * openMenu and openOptionsPanel; baseView is the panel painted and given keys while popupMode
     * is set.
     */
    public Browser2 pageView, baseView, menuPanel, optionsPanel;
    /**
     * subPanel is a second-level panel opened from a command-code-67 URL; activePanel is the panel
     * the select command sends FIRE to and follows baseView or subPanel.
     */
    private Browser2 subPanel, activePanel;
    public static MenuCommand backCommand, okCommand, cycleCommand;
    /**
     * The two soft keys chosen by updateCommands; emptyCommand in either slot means that slot
     * stays empty.
     */
    public MenuCommand primaryCommand;
    private MenuCommand secondaryCommand;
    public static MenuCommand emptyCommand;
    public ByteBufferStream navState;
    /**
     * When pendingLink is set, an address confirmed in the address box is also copied into its
     * text; searchLink is the last item submitted as a search query.
     */
    public UiItem pendingLink, searchLink;
    public static BrowserCanvas instance;
    private TextBox addressBox;
    public Image offscreenImage;
    /**
     * Keys that start auto-repeat on press; with Browser2.filterKeys set, any other key is handled
     * on release instead of on press.
     */
    private int repeatKeys[] = new int[] { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.KEY_POUND };
    private TimerTask idleTask;
    public TimerTask repeatTask;
    public String pendingUrl;
    /**
     * Reused by drawProgress so the label is rebuilt on each paint without a new buffer.
     */
    private StringBuffer textBuffer;
    /**
     * lastKey and keyHeld describe the key currently held; keyReleased stops repeat only when the
     * released key matches lastKey.
     */
    public int lastKey;
    public long lastKeyTime;
    public boolean keyHeld, popupMode, repeating;
    /**
     * Start time of the current hold; keyRepeated passes the time since then to handleKey as the
     * repeat count.
     */
    public long keyDownTime;
    public boolean painting;
    public long lastPaintTime;
    /**
     * barHeight is the height of the progress strip at the bottom edge, set by initFonts; paint
     * shrinks the page view by it while a load is busy.
     */
    public int barHeight, startOffset;
    /**
     * Sliding window of the most recent mapped keys, the same length as Browser2.toggleKeys,
     * filled by recordKey.
     */
    private int keyHistory[];
    /**
     * When true, the next commandAction call is swallowed and the flag is cleared.
     */
    public boolean skipNextCommand;
    /**
     * Addresses typed into the address box, oldest first, kept at no more than 11 entries by
     * addRecentUrl and saved through Browser2.setUrlList.
     */
    private Vector recentUrls;
    public static Font titleFont;
    /**
     * Link index under the cursor, recorded for command code 100 and used by commandDiscard to
     * remove a bookmark; -1 means none.
     */
    public int selectedIndex;
    public Timer timer;
    public boolean ready;
    /**
     * Counts splash paints after stage 5 so the splash dots keep moving while startStage no longer
     * changes.
     */
    private int loadTicks;
    /**
     * scrolling and rendering are set during scrollAnimate and renderOffscreen; skipScroll makes
     * the next scrollAnimate return at once; scrollForward picks the slide direction.
     */
    public boolean hashHeld, scrolling, rendering, scrollForward, skipScroll;
    public int scrollOffset;
    public OptionList resultList;
    /**
     * Cleared elsewhere while another screen owns input; keyPressed, keyReleased and keyRepeated
     * ignore keys while it is false, and closing a TextBox or OptionList sets it back to true.
     */
    public boolean keysEnabled;
    /**
     * Platform number; -1 until detectPlatform matches a device, and detectDisplay may change it
     * to 3.
     */
    public static int platform = -1;
    public static byte[] resourceBytes = null;
    public static Font bodyFont;
    public static boolean compactDisplay = false;
    /**
     * Set by collectGarbage so the next paint overlays the free memory once instead of the clock.
     */
    private boolean gcDone;
    /**
     * While set, paint shows only the splash and byte counters, commandAction ignores commands and
     * handleKey passes only '#'.
     */
    public boolean debugView;
    public long lastActivity;
    public boolean panelOpen;
    public boolean showClock;

    public BrowserCanvas(Browser browser_) {
        history = new Vector(20);
        popupMode = false;
        navState = new ByteBufferStream();
        painting = false;
        barHeight = 0;
        startOffset = 0;
        textBuffer = new StringBuffer();
        keyHistory = new int[Browser2.toggleKeys.length];
        skipNextCommand = false;
        recentUrls = new Vector();
        selectedIndex = -1;
        loadTicks = 0;
        hashHeld = false;
        pendingLink = null;
        searchLink = null;
        addressBox = null;
        offscreenImage = null;
        scrolling = false;
        rendering = false;
        scrollForward = true;
        skipScroll = false;
        keysEnabled = true;

        // detectDisplay runs before createCommands because it can change platform and set
        // is208x172 and flagA2-style flags that createCommands switches on.
        detectDisplay(browser_, this);
        // initFonts also fixes barHeight, which drawProgress and paint use to size the progress
        // strip.
        initFonts();
        createCommands();
        // Builds the menu panel ahead of time without entering popup mode, so baseView and
        // activePanel stay null until a popup opens.
        openMenu(false);
        browser = browser_;
        display = browser_.myDisplay;
        display.setCurrent(this);
        if (Browser2.addExitFlag) {
            super.addCommand(Browser2.commandQuit);
        }
        Browser2.sessionBytes = 0L;
        getWidth();
        repaint();
        // Resets the stage counter so that run() starts at stage 0.
        Browser2.startStage = 0;
        if (Browser2.isNokia) {
            Browser2.flagX = true;
        }
        // An application property, when present, replaces both server URLs.
        String serverUrlName = browser_.getAppProperty("Operette-Host");
        if (serverUrlName != null) {
            Browser2.serverUrlA = serverUrlName;
            Browser2.serverUrlB = serverUrlName;
        }
    }
    /**
     * Reads the stored address list and history list; the history list goes to pageView only when
     * it exists, so stage 0 calls this after building pageView.
     */
    private void loadLists() {
        recentUrls = Browser2.getUrlList();
        if (pageView != null) {
            pageView.historyStack = Browser2.getHistoryList();
        }
        Browser2.initBookmarks();
    }
    /**
     * The command types decide where the device places each soft key; platform 3 and platform 0 on
     * some screen sizes swap them around.
     */
    private void createCommands() {
        int buttonPos = Command.OK;
        int buttonNeg = Command.CANCEL;
        int buttonDig = Command.BACK;
        int buttonMenu = Command.STOP;
        int buttonHome = Command.SCREEN;
        int cycleMode = Command.SCREEN;
        // The old close and save commands are removed before new instances replace the references,
        // since afterwards the old objects could no longer be removed from the canvas.
        if (Browser2.commandClose != null) {
            removeCommand(Browser2.commandClose);
        }
        if (Browser2.commandSave != null) {
            removeCommand(Browser2.commandSave);
        }
        switch (platform) {
            case 3:
                if (Browser2.is208x172) {
                    buttonPos = Command.SCREEN; buttonDig = Command.SCREEN; buttonNeg = Command.SCREEN; buttonHome = Command.BACK;
                } else if (Browser2.flagA2) {
                    buttonNeg = Command.HELP; buttonMenu = Command.HELP;
                } else {
                    buttonNeg = Command.BACK;
                }
                break;
            case 0:
                if (Browser2.is176x144) {
                    buttonPos = Command.CANCEL; buttonHome = Command.CANCEL; cycleMode = Command.CANCEL; buttonNeg = Command.SCREEN;
                }
                break;
            default:
                break;
        }
        Browser2.commandMenu = new MenuCommand(this, getText(29), buttonHome, 1);
        Browser2.commandSelect = new MenuCommand(this, getText(47), cycleMode, 1);
        Browser2.commandOptions = new MenuCommand(this, getText(110), buttonHome, 1);
        Browser2.commandClose = new MenuCommand(this, getText(1), buttonNeg, 2, 10);
        Browser2.commandStop = new MenuCommand(this, getText(3), buttonMenu, 3);
        Browser2.commandHistory = new MenuCommand(this, getText(6), Command.ITEM, 2);
        Browser2.commandClear = new MenuCommand(this, getText(20), Command.ITEM, 1);
        Browser2.commandExit = new MenuCommand(this, getText(46), Command.ITEM, 1);
        Browser2.commandReload = new MenuCommand(this, getText(5), 2);
        Browser2.commandQuit = new MenuCommand(this, getText(10), Command.EXIT, 2);
        backCommand = new MenuCommand(this, getText(4), buttonDig, 2);
        Browser2.commandDiscard = new MenuCommand(this, getText(11), buttonPos, 1);
        Browser2.commandBackKey = new MenuCommand(this, getText(12), buttonNeg, 2);
        Browser2.commandSubmit = new MenuCommand(this, getText(85), 1);
        okCommand = new MenuCommand(this, getText(0), buttonPos, 1);
        Browser2.commandSave = new MenuCommand(this, getText(18), 1);
        cycleCommand = new MenuCommand(this, getText(98), 2);
        // emptyCommand is created once and shared; it only marks an empty soft-key slot and
        // updateCommands never adds it.
        if (emptyCommand == null) {
            emptyCommand = new MenuCommand(this, "", Command.BACK, 2);
        }
        primaryCommand = emptyCommand;
        secondaryCommand = emptyCommand;
        addressBox = createAddressBox();
    }
    /**
     * Tries a 400-character URL-constrained box first; if the device rejects these settings with
     * IllegalArgumentException, it falls back to a 200-character unconstrained box.
     */
    private static TextBox createAddressBox() {
        try {
            return new TextBox(getText(43), "www.", 400, TextField.URL);
        } catch (IllegalArgumentException _ex) {
            return new TextBox(getText(43), "www.", 200, TextField.ANY);
        }
    }
    /**
     * Staged start-up. Each call runs one stage, picked by Browser2.startStage, and then queues
     * itself again. With singleThread it recurses directly; otherwise it uses callSerially, so
     * events and painting get through between stages. The chain stops once the counter passes
     * maxStage. Any Throwable is swallowed and also ends the chain, leaving the later stages
     * unrun.
     */
    public final void run() {
        try {
            int maxStage;
            switch (Browser2.startStage) {
                case 0:
                    // Stage 0 builds the page view sized to the canvas, then loads the stored
                    // lists into it.
                    pageView = new Browser2(this, getWidth(), getHeight(), 0, startOffset, 4, 4);
                    loadLists();
                    Browser2.startStage++;
                    break;
                case 1:
                    Browser2.checkImageSupport();
                    // The command listener is attached only at stage 1, so soft-key presses before
                    // that reach no handler.
                    setCommandListener(this);
                    // startIdleTimer and startWatchdog schedule on this timer without a null
                    // check, so they can run only after stage 1.
                    timer = new Timer();
                    if (!Browser2.isNokia) {
                        openUrl(Browser2.homeUrl);
                    }
                    Browser2.startStage++;
                    break;
                case 2:
                    if (!Browser2.wantsLoad && !Browser2.skipHome && !Browser2.isNokia) {
                        openUrl(messageCode(72));
                    }
                    Browser2.startStage++;
                    break;
                case 3:
                    measureMemory();
                    Browser2.startStage++;
                    break;
                case 4:
                    ready = true;
                    repaint();
                    serviceRepaints();
                    updateCommands();
                    if (Browser2.limitMemory) {
                        long adjust;
                        // If the memory estimate exceeds current free memory, it is pulled halfway
                        // down: estimate 400000 with 200000 free gives 200000 + (200000 >> 1) =
                        // 300000.
                        if (Browser2.memoryEstimate > (adjust = Runtime.getRuntime().freeMemory())) {
                            Browser2.memoryEstimate = adjust + (Browser2.memoryEstimate - adjust >> 1);
                        }
                    }
                    Browser2.startStage++;
                    Browser2.saveSettings();
                    break;
                case 5:
                    Browser2.startStage++;
                    // Stage 5 runs only when isNokia is set, because maxStage is 4 otherwise and
                    // the chain stops after stage 4.
                    if (Browser2.isNokia) {
                        pageView.keepPosition = false;
                        TimerTask pageTask = new PageTask(this, 6);
                        timer.schedule(pageTask, 500L);
                    }
                    break;
            }
            repaint();
            maxStage = 4;
            if (Browser2.isNokia) {
                maxStage++;
            }
            if (Browser2.startStage < 0 || Browser2.startStage > maxStage) {
                return;
            }
            // In single-thread mode the recursion is at most six calls deep, one per stage.
            if (Browser2.singleThread) {
                run();
            } else {
                display.callSerially(this);
            }
        } catch (Throwable _ex) {
        }
    }

    /**
     * Clamps a negative left or top edge to 0 while keeping the right and bottom edges: x = -5,
     * width = 20 repaints from 0 with width 15.
     */
    public final void repaintRect(int x, int y, int width, int height) {
        int clippedX = Math.max(x, 0);
        int clippedY = Math.max(y, 0);
        repaint(clippedX, clippedY, (x + width) - clippedX, (y + height) - clippedY);
    }
    public final void repaintAll() {
        repaintRect(0, 0, getWidth(), getHeight());
    }
    public final void repaintStatusBar() {
        repaintRect(0, getHeight() - barHeight, getWidth(), barHeight);
    }

    /**
     * Draws the load progress bar only while pageView is busy and has a pending load. The bar is
     * filled in proportion to loaded bytes, with up to three shaded edge lines at the boundary,
     * and a state label on top.
     */
    private void drawProgress(Graphics graphics, int x, int y, int width, int height) {
        Page loading = pageView.pendingLoad;
        if (!pageView.isBusy() || loading == null) {
            return;
        }
        graphics.setColor(Browser2.themeColors[26]);
        graphics.drawRect(x, y, width - 1, height);
        x++;
        y++;
        width -= 2;
        height--;
        int total = loading.getSize();
        int loaded = loading.getProgress();
        // Filled width is width * loaded / total, so an inner width of 100 with 3000 of 12000
        // bytes gives 25; a zero total leaves the bar empty instead of dividing by zero.
        int filled = total == 0 ? 0 : (width * loaded) / total;
        Browser2.fillGradient(graphics, x, y, x + filled, height + 1, Browser2.themeColors[27], 0);
        int remaining = width - filled;
        Browser2.fillGradient(graphics, x + filled, y, width - filled, height + 1, Browser2.themeColors[29], Browser2.themeColors[30]);
        if (remaining >= 1) {
            graphics.setColor(Browser2.themeColors[21]);
            graphics.drawLine(x + filled, y, x + filled, (y + height) - 1);
        }
        if (remaining >= 2) {
            graphics.setColor(Browser2.themeColors[22]);
            graphics.drawLine(x + filled + 1, y, x + filled + 1, (y + height) - 1);
            graphics.drawLine(x + filled + 1, y, width, y);
        }
        if (remaining >= 3) {
            graphics.setColor(Browser2.themeColors[23]);
            graphics.drawLine(x + filled + 2, y + 1, x + filled + 2, (y + height) - 1);
            graphics.drawLine(x + filled + 2, y + 1, width, y + 1);
        }
        graphics.setColor(Browser2.themeColors[28]);
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }
        textBuffer.delete(0, textBuffer.length());
        int labelMode = 1;
        String label;
        // A stop in progress overrides the load state label; profileDetected, set at the end of
        // detectPlatform, swaps the label for states 1 and 2.
        if (Browser2.stopping) {
            label = getText(100);
        } else {
            switch (loading.loadState) {
                case 1:
                    label = getText(21);
                    if (Browser2.profileDetected) {
                        label = getText(23);
                    }
                    break;
                case 2:
                    label = getText(22);
                    if (Browser2.profileDetected) {
                        label = getText(23);
                    }
                    break;
                case 3:
                    label = getText(23);
                    break;
                case 5:
                case 6:
                    label = getText(24);
                    labelMode = 2;
                    break;
                default:
                    label = "";
                    break;
            }
        }
        textBuffer.append(label);
        int baseLabelWidth = textWidth(Browser2.font, textBuffer.toString());
        // Mode 1 appends 0 to 3 dots, one more every 500 ms since the last load started; mode 2
        // appends kilobytes, so 12345 of 50000 bytes shows " 12/50 kB".
        if (labelMode == 1) {
            long elapsed = (System.currentTimeMillis() - pageView.lastLoadTime) / 500L;
            int dotCount = (int)elapsed % 4;
            for (int i = 0; i < dotCount; i++) {
                textBuffer.append(".");
            }
        } else if (labelMode == 2 && total > 0) {
            textBuffer.append(" ");
            textBuffer.append(loaded / 1000);
            textBuffer.append("/");
            textBuffer.append(total / 1000);
            textBuffer.append(" kB");
        }
        String composedLabel = textBuffer.toString();
        int labelWidth = textWidth(Browser2.font, composedLabel);
        // In mode 1 the centring uses the width without dots, so the label does not shift as dots
        // appear; in mode 2 the full width is used.
        if (labelMode == 2) {
            baseLabelWidth = labelWidth;
        }
        // When the label is too wide, the buffer keeps only the suffix (dots, or "..." plus the kB
        // count), drawn right-aligned, and the base label is drawn left-aligned under a clip that
        // stops short of the suffix.
        if (labelWidth > width) {
            textBuffer.delete(0, label.length());
            if (labelMode != 1) {
                textBuffer.insert(0, "...");
            }
            String displayedText = textBuffer.toString();
            int displayedWidth = textWidth(Browser2.font, displayedText);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clampedWidth = Math.min(clipWidth, width - displayedWidth - clipX);
            graphics.setClip(clipX, clipY, clampedWidth, clipHeight);
            Browser2.drawText(graphics, Browser2.font, label, x, y + 1, Graphics.TOP | Graphics.LEFT, 0, true);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            Browser2.drawText(graphics, Browser2.font, displayedText, width, y + 1, Graphics.TOP | Graphics.RIGHT, 0, true);
            return;
        }
        Browser2.drawText(graphics, Browser2.font, composedLabel, x + (width >> 1) - (baseLabelWidth >> 1), y + 1, Graphics.TOP | Graphics.LEFT, 0, true);
    }

    public final void openUrl(String url) {
        navigateTo(url, null, null);
    }
    /**
     * Swaps the bookmark under the cursor with its neighbour. It then moves the cursor the same
     * way (UP or DOWN) and reloads the list without the slide animation.
     */
    private void moveBookmark(int delta) {
        int index;
        // Finds the cursor's link index and swaps that bookmark with the one delta places away.
        Browser2.swapBookmarks(index = pageView.page.indexOfLink(pageView.cursor), index + delta);
        handleKey(delta <= 0 ? Canvas.UP : Canvas.DOWN, 0);
        // skipScroll is set before the reload so that the next scrollAnimate returns without
        // sliding.
        skipScroll = true;
        commandAction(Browser2.commandReload, this);
    }

    /**
     * Internal command codes are handled before any page load. The first three act while a popup
     * is still open. The rest close the popup or sub-menu and bring the canvas back first. A
     * null url, or one shorter than 3 characters, loads the home page.
     */
    public final void navigateTo(String url, String referer, String postData) {
        if (url == null || url.length() < 3) {
            url = Browser2.homeUrl;
        }
        // Command codes 67, 79 and 80 run before the panel is closed, so a sub-menu can open
        // inside the popup and quit works from anywhere.
        int commandCode = Browser2.commandCode(url);
        if (commandCode == 67) {
            showSubPanel(url);
            return;
        }
        if (commandCode == 79) {
            commandAction(Browser2.commandQuit, this);
            return;
        }
        if (commandCode == 80) {
            new Thread(new PageTask(this, 9)).start();
            return;
        }
        if (subPanel != null || popupMode) {
            closePanel();
        }
        if (display != null) {
            display.setCurrent(this);
        }
        if (commandCode == 81) {
            showAddressBox(null);
            return;
        }
        if (commandCode == 82) {
            commandAction(backCommand, this);
            return;
        }
        if (commandCode == 83) {
            pageView.goForward();
            return;
        }
        if (commandCode == 98) {
            moveBookmark(-1);
            return;
        }
        if (commandCode == 99) {
            moveBookmark(1);
            return;
        }
        if (commandCode == 100) {
            // Records the cursor's link index for later bookmark commands; without a link under
            // the cursor nothing loads.
            selectedIndex = pageView.page.indexOfLink(pageView.cursor);
            if (selectedIndex == -1) {
                return;
            }
            pageView.load(messageCode(106), false, false, null, null);
            return;
        }
        if (commandCode == 84) {
            commandAction(Browser2.commandReload, this);
            return;
        }
        if (commandCode == 85) {
            pageView.scrollTop();
            return;
        }
        if (commandCode == 86) {
            pageView.scrollBottom();
            return;
        }
        // Any URL that is not an internal command is loaded with the given referer and post data.
        pageView.load(url, false, true, referer, postData);
    }

    /**
     * Dispatches on command identity. The branch for backCommand or a TextBox close comes before
     * the general close branch, so a close from a TextBox returns to the canvas instead of going
     * back a page. Every path that does not return early ends in updateCommands.
     */
    public final void commandAction(Command command, Displayable sourceDisplay) {
        if (debugView) {
            return;
        }
        if (skipNextCommand) {
            skipNextCommand = false;
            return;
        }
        Page anchor = null;
        if (pageView != null) {
            anchor = pageView.page;
        }
        if (command == Browser2.commandMenu || command == Browser2.commandOptions) {
            // Pressing Menu or Options while a popup is open acts as Close; the recursive call
            // reaches the close branch, which calls closePanel because popupMode is set.
            if (popupMode) {
                commandAction(Browser2.commandClose, sourceDisplay);
            } else {
                if (command == Browser2.commandMenu) {
                    openMenu(true);
                } else {
                    openOptionsPanel(true);
                }
                secondaryCommand = Browser2.commandClose;
            }
        } else if (command == Browser2.commandSelect) {
            // With QWERTY keys, select goes through this canvas's routing; otherwise FIRE goes
            // straight to the active panel or, failing that, the page.
            if (Browser2.qwertyKeys) {
                handleKey(Canvas.FIRE, 0);
            } else if (activePanel != null) {
                activePanel.handleKey(Canvas.FIRE, 0);
            } else if (pageView != null && anchor != null) {
                pageView.handleKey(Canvas.FIRE, 0);
            }
        } else if (command == Browser2.commandSave && pageView != null && anchor != null) {
            // Re-posts the current page's form fields to its own URL, keeping the scroll position
            // and skipping the slide animation.
            skipScroll = true;
            pageView.keepPosition = true;
            pageView.load(anchor.getUrl(), false, false, null, Browser2.buildQuery(anchor.formFields, null));
        } else if (command == Browser2.commandDiscard) {
            // What discard does depends on the page: a history page wipes all history and goes
            // home, a bookmarks page removes the bookmark at selectedIndex and reopens the list,
            // and an editable page goes back.
            if (anchor != null && pageView != null) {
                if (anchor.isHistory) {
                    clearHistory();
                    openUrl(Browser2.homeUrl);
                } else if (anchor.isBookmarked) {
                    Browser2.removeBookmark(selectedIndex);
                    openUrl(messageCode(97));
                } else if (anchor.canEdit && pageView != null) {
                    pageView.goBack(false);
                }
            }
        } else if (command == Browser2.commandBackKey && pageView != null) {
            if (pageView != null && pageView.page != null && pageView.page.isHistory) {
                openUrl(messageCode(87));
            } else if (pageView != null && pageView.page != null && pageView.page.isBookmarked) {
                openUrl(messageCode(97));
            } else {
                pageView.goBack(false);
            }
        } else if (command == Browser2.commandSubmit && pageView != null && anchor != null) {
            // Submits the form through the link under the cursor, posting to the link's action or,
            // if it has none, to the page's defaultUrl.
            UiItem activeLink = pageView.linkAt(pageView.cursor);
            if (activeLink == null) {
                return;
            }
            String targetUrl = activeLink.action;
            String referer = anchor.defaultUrl;
            String encodedForm = Browser2.buildQuery(anchor.formFields, activeLink);
            pageView.load(targetUrl == null ? anchor.defaultUrl : targetUrl, false, true, referer, encodedForm);
        } else if (command == Browser2.commandStop && pageView != null) {
            stopLoad();
        } else if (command == backCommand || (command == Browser2.commandClose && (sourceDisplay instanceof TextBox))) {
            // A Form or TextBox/OptionList returns to the canvas, and the latter also re-enables
            // keys; the recent-address List returns to the address box; any other source steps the
            // page back.
            if (sourceDisplay instanceof Form) {
                display.setCurrent(this);
            } else if (sourceDisplay instanceof TextBox || sourceDisplay instanceof OptionList) {
                if (display != null) {
                    display.setCurrent(this);
                }
                keysEnabled = true;
            } else if ((sourceDisplay instanceof List) && display != null) {
                display.setCurrent(addressBox);
            } else if (pageView != null) {
                pageView.goBack(false);
            }
        } else if (command == Browser2.commandQuit && browser != null) {
            // Quit returns at once and skips updateCommands, since the MIDlet is shutting down.
            browser.destroyApp(false);
            browser.notifyDestroyed();
            return;
        } else if (command == Browser2.commandReload && pageView != null) {
            pageView.reload();
        } else if (command == okCommand || command == List.SELECT_COMMAND || command == cycleCommand) {
            // Confirming the history Form clears the cache through resetHistory.
            if (sourceDisplay instanceof Form) {
                display.setCurrent(this);
                resetHistory();
                return;
            }
            PhoneNumberBox numberBox;
            OptionList optionList;
            List list;
            TextBox textBox;
            Displayable nextDisplay = this;
            if (sourceDisplay instanceof PhoneNumberBox) {
                if (pageView != null) {
                    numberBox = (PhoneNumberBox)sourceDisplay;
                    if (numberBox == null || numberBox.owner == null) {
                        return;
                    }
                    // Copies the edited text back into the owning item and clears wrappedText so
                    // it is re-wrapped on the next layout.
                    numberBox.owner.text = numberBox.getString();
                    numberBox.owner.wrappedText = null;
                    if (numberBox.owner.action != null && numberBox.owner.action.startsWith("search:///")) {
                        searchLink = numberBox.owner;
                        String queryData = Browser2.buildQuery(new UiItem[]{ searchLink }, null);
                        String targetUrl = "search:///";
                        String query = queryData + "&source=" + Browser2.searchEngine;
                        pageView.load(targetUrl, false, true, null, query);
                    }
                    pageView.activateLink(numberBox.owner);
                }
            } else if (sourceDisplay instanceof OptionList) {
                optionList = (OptionList)sourceDisplay;
                boolean[] checked;
                // Multi-select lists of kind 's' copy every checked flag back to the owner; in a
                // single-select list with more than 50 items, choosing the last entry is treated
                // as the cycle command.
                if (optionList.owner.kind == 's' && optionList.owner.multiSelect) {
                    checked = new boolean[optionList.size()];
                    optionList.getSelectedFlags(checked);
                    optionList.owner.setChecked(checked);
                } else if (!optionList.owner.multiSelect && optionList.owner.itemCount > 50 && optionList.getSelectedIndex() == optionList.size() - 1) {
                    command = cycleCommand;
                } else if (command != cycleCommand) {
                    optionList.owner.markChecked(optionList.getSelectedIndex());
                }
                optionList.owner.wrappedText = null;
                // Cycling moves to the next page of values and wraps around, so page 2 of 3 goes
                // to 0; the list is shown again and the display is not reset.
                if (command == cycleCommand) {
                    optionList.owner.page = (optionList.owner.page + 1) % optionList.owner.values.length;
                    optionList.owner.show(this, 0);
                    return;
                }
                keysEnabled = true;
                if (pageView != null && optionList != null) {
                    pageView.activateLink(optionList.owner);
                }
            } else if (sourceDisplay instanceof List) {
                list = (List)sourceDisplay;
                if (list == null) {
                    return;
                }
                int selected;
                // Copies the picked address into the address box and shows that box instead of the
                // canvas.
                if ((selected = list.getSelectedIndex()) != -1 && addressBox != null) {
                    addressBox.setString(list.getString(selected));
                }
                nextDisplay = addressBox;
            } else if (sourceDisplay instanceof TextBox) {
                textBox = (TextBox)sourceDisplay;
                if (textBox == null) {
                    return;
                }
                String address;
                if (!(address = textBox.getString()).equals("www.") && address.length() >= 4) {
                    addRecentUrl(address);
                    if (pendingLink != null) {
                        pendingLink.text = address;
                        pendingLink.wrappedText = null;
                    }
                    openUrl("1/" + address);
                }
            } else if (pageView != null && anchor != null && anchor.hasInput) {
                pageView.goBack(true);
            }
            // nextDisplay defaults to this canvas and is only changed by the List branch.
            if (display != null) {
                display.setCurrent(nextDisplay);
            }
        } else if (command == Browser2.commandClose) {
            if (anchor != null && pageView != null && !popupMode) {
                pageView.goBack(false);
            } else if (popupMode) {
                closePanel();
            } else if (display != null) {
                display.setCurrent(this);
            }
        } else if (command == Browser2.commandHistory) {
            showRecentList();
        } else if (command == Browser2.commandClear) {
            // Clear resets the address box only while that box is on screen.
            if (addressBox != null && display != null && display.getCurrent() == addressBox) {
                addressBox.setString("www.");
            }
        } else if (command == Browser2.commandExit && pageView != null) {
            pageView.load(messageCode(103), false, false, null, null);
        }
        updateCommands();
    }
    public final void stopLoad() {
        pageView.stopLoad();
        repaintStatusBar();
        repaintAll();
    }
    /**
     * The oldest address is dropped when more than 10 are stored, and a duplicate is moved to the
     * end. Adding to 11 entries removes one and adds one, so the list never exceeds 11.
     */
    private void addRecentUrl(String url) {
        if (recentUrls == null) {
            recentUrls = new Vector();
        }
        if (recentUrls.size() > 10) {
            recentUrls.removeElement(recentUrls.firstElement());
        }
        if (recentUrls.contains(url)) {
            recentUrls.removeElement(url);
        }
        recentUrls.addElement(url);
        Browser2.setUrlList(recentUrls);
    }
    public final void showAddressBox(String initialText) {
        // With reuseAddressBox set a new TextBox is built each time; otherwise the existing box's
        // commands are removed first, so the history command is not left behind once the recent
        // list is empty.
        if (Browser2.reuseAddressBox) {
            addressBox = createAddressBox();
        } else {
            addressBox.removeCommand(okCommand);
            addressBox.removeCommand(Browser2.commandClose);
            addressBox.removeCommand(Browser2.commandHistory);
            addressBox.removeCommand(Browser2.commandQuit);
            addressBox.removeCommand(Browser2.commandClear);
        }
        addressBox.addCommand(okCommand);
        addressBox.addCommand(Browser2.commandClose);
        addressBox.addCommand(Browser2.commandClear);
        if (recentUrls != null && recentUrls.size() > 0) {
            addressBox.addCommand(Browser2.commandHistory);
        }
        addExitCommand(addressBox);
        addressBox.setCommandListener(this);
        if (initialText == null) {
            addressBox.setString("www.");
        } else {
            addressBox.setString(initialText);
        }
        display.setCurrent(addressBox);
    }
    /**
     * Lists recent addresses newest first. The list is IMPLICIT, so picking an entry fires
     * SELECT_COMMAND.
     */
    private void showRecentList() {
        List list = new List(getText(6), List.IMPLICIT);
        if (recentUrls == null) {
            return;
        }
        for (int i = recentUrls.size() - 1; i >= 0; i--) {
            list.append((String)recentUrls.elementAt(i), null);
        }
        list.addCommand(okCommand);
        list.addCommand(backCommand);
        addExitCommand(list);
        list.setCommandListener(this);
        display.setCurrent(list);
    }
    public static void addExitCommand(Screen screen) {
        if (screen != null && Browser2.addExitFlag) {
            screen.addCommand(Browser2.commandQuit);
        }
    }

    /**
     * Rebuilds the two soft keys from the current state, then removes every known command not
     * chosen and adds the chosen ones. Before stage 4 sets ready it does nothing.
     */
    public final void updateCommands() {
        if (!ready) return;
        Browser2 view = pageView;
        boolean busy = false;
        boolean hasInput = false;
        Page page = null;
        if (view != null) {
            page = view.page;
            busy = view.isBusy();
            if (page != null) hasInput = page.hasInput;
        }
        // The primary key starts as Options when the page has input, is idle, and names
        // commandOptions as its soft command; otherwise it is Menu.
        primaryCommand = (hasInput && !busy && page != null && page.softCommand == Browser2.commandOptions)
                ? Browser2.commandOptions : Browser2.commandMenu;
        secondaryCommand = emptyCommand;
        // In popup mode devices without pointer events get Select and Close; with pointer events
        // only Menu is shown.
        if (popupMode) {
            if (!hasPointerEvents()) {
                secondaryCommand = Browser2.commandClose;
                primaryCommand = Browser2.commandSelect;
            } else {
                primaryCommand = Browser2.commandMenu;
                secondaryCommand = emptyCommand;
            }
        } else if (view != null) {
            // Outside popup mode the page's own pair wins when both are set and no load runs; a
            // busy load shows only Stop; otherwise Back appears when there is history and the page
            // has no input.
            if (!busy && page != null && page.softCommand != null && page.altCommand != null) {
                primaryCommand = page.softCommand;
                secondaryCommand = page.altCommand;
            } else if (busy) {
                secondaryCommand = Browser2.commandStop;
                primaryCommand = emptyCommand;
            } else if (!busy && view != null && view.hasBack()) {
                if (!hasInput) secondaryCommand = backCommand;
            }
        }
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandClose);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandOptions);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandMenu);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandSelect);
        removeCommandUnless(primaryCommand, secondaryCommand, backCommand);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandStop);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandSave);
        removeCommandUnless(primaryCommand, secondaryCommand, okCommand);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandSubmit);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandClear);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandExit);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandDiscard);
        removeCommandUnless(primaryCommand, secondaryCommand, Browser2.commandBackKey);
        if (primaryCommand != emptyCommand) addCommand(primaryCommand);
        if (secondaryCommand != emptyCommand) addCommand(secondaryCommand);
    }

    /**
     * Removes keepTarget unless it is one of the two chosen commands, so chosen commands stay on
     * the canvas.
     */
    private void removeCommandUnless(Command command1, Command command2, Command keepTarget) {
        if (command1 == keepTarget || command2 == keepTarget) {
            return;
        }
        removeCommand(keepTarget);
    }
    /**
     * Remove then add, so the select command appears at most once and only when visible is true.
     */
    private void setSelectCommandVisible(boolean visible) {
        removeCommand(Browser2.commandSelect);
        if (visible) {
            addCommand(Browser2.commandSelect);
        }
    }

    /**
     * Reuses the menu panel when its page has menu labels, with focus on the first label.
     * Otherwise it builds a 200x80 panel 82 px above the bottom edge. baseView changes only in
     * popup mode, and activePanel always follows it.
     */
    public final void openMenu(boolean isPopup) {
        panelOpen = true;
        popupMode = isPopup;
        Browser2 previous = menuPanel;
        if (previous != null && previous.page != null && previous.page.menuLabels != null) {
            previous.setPage(previous.page);
            previous.focusLabel(previous.page.menuLabels[0]);
            repaint();
        } else {
            menuPanel = new Browser2(this, 200, 80, 2, getHeight() - 80 - 2, 2, 2);
            menuPanel.load(messageCode(66), false, false, null, null);
        }
        if (isPopup) {
            baseView = menuPanel;
        }
        activePanel = baseView;
    }

    /**
     * Always builds a fresh options panel at the same place as the menu panel; baseView changes
     * only in popup mode.
     */
    public final void openOptionsPanel(boolean isPopup) {
        panelOpen = true;
        popupMode = isPopup;
        optionsPanel = new Browser2(this, 200, 80, 2, getHeight() - 80 - 2, 2, 2);
        optionsPanel.load(messageCode(68), false, false, null, null);
        if (isPopup) {
            baseView = optionsPanel;
        }
        activePanel = baseView;
    }
    /**
     * Places the sub-panel relative to baseView's width, so a base view must already be open.
     */
    private void showSubPanel(String url) {
        subPanel = new Browser2(this, 200, 55, baseView.width - 12, getHeight() - 80 - 2 - 14, 2, 2);
        subPanel.load(url, false, false, null, null);
        activePanel = subPanel;
    }
    /**
     * Leaves popup mode and drops the options panel and sub-panel, but keeps menuPanel and
     * baseView so openMenu can reuse the menu. The page is marked dirty so the area under the
     * panel is redrawn.
     */
    public final void closePanel() {
        panelOpen = false;
        popupMode = false;
        optionsPanel = null;
        subPanel = null;
        activePanel = null;
        if (pageView != null) {
            pageView.dirty = true;
        }
        updateCommands();
        repaint();
        // In wide mode the repaint is forced at once.
        if (Browser2.wideMode) {
            serviceRepaints();
        }
    }
    /**
     * Steps back from a sub-panel to the base panel; it needs pageView to be non-null.
     */
    private void resetPanel() {
        subPanel = null;
        activePanel = baseView;
        pageView.dirty = true;
        repaint();
    }

    /**
     * The parameters come in text, title order and are passed on as title, text; the alert uses
     * the default timeout and returns to this canvas.
     */
    public final void showAlert(String text, String title) {
        showTimedAlert(title, text, false);
    }

    public final void showTimedAlert(String title, String text, boolean persistent) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        // A persistent alert stays until the user dismisses it.
        if (persistent) alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, this);
    }
    public final void showInfo(String text) {
        showTimedAlert(getText(38), text, true);
    }

    /**
     * Maps a raw key code to the code handleKey expects. Key names are checked first (lowercased),
     * then platform-specific codes are zeroed, then lists of raw codes map to FIRE or -7, digits,
     * star and pound pass through, and only after that does the game action apply. Named keys for
     * clear, back and escape all give -7.
     */
    private int mapKey(int keyCode) {
        int gameAction = 0;
        // Either lookup may reject an unknown code; the exception is swallowed and the value stays
        // at 0 or null.
        try { gameAction = getGameAction(keyCode); } catch (IllegalArgumentException iae) {}
        String keyName = null;
        try { keyName = getKeyName(keyCode); } catch (IllegalArgumentException iae) {}
        if (keyName != null) {
            keyName = keyName.toLowerCase();
            if (keyName.equals("clear") || keyName.equals("back")) return -7;
            if (keyName.equals("start") || keyName.equals("send")) return Canvas.GAME_A;
            if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("enter")) return Canvas.FIRE;
            if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow")) return Canvas.UP;
            if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow")) return Canvas.DOWN;
            if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow") || keyName.equals("sideup")) return Canvas.LEFT;
            if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow") || keyName.equals("sidedown")) return Canvas.RIGHT;
            if (Browser2.qwertyKeys) {
                // QWERTY letters laid out like the 1-9 keypad
                int qwertyIdx = "wersdfzxc".indexOf(keyName);
                if (qwertyIdx >= 0) return Canvas.KEY_NUM1 + qwertyIdx;
                if (keyCode == 137) return Canvas.KEY_NUM0;
            }
            if (keyName.equals("escape")) return -7;
        }
        // These checks come before the raw-code lists, so -11 on platform 0 becomes 0 instead of
        // the -7 it would get below.
        if (keyCode == -11 && platform == 0) return 0;
        if (keyCode == -22 && platform == 2) return 0;
        boolean specialKey = keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14 || keyCode == -26 || keyCode == -200 || keyCode == 13;
        if (specialKey) return Canvas.FIRE;
        specialKey = keyCode == -8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204;
        if (specialKey) return -7;
        if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        if (gameAction != 0) return gameAction;
        return keyCode;
    }
    /**
     * Wipes all history: page history stacks, both positions reset to -1, the page cache, the
     * recent addresses and both stored record stores; resetFlag is then set.
     */
    private void clearHistory() {
        if (pageView != null) {
            if (pageView.historyStack != null) {
                pageView.historyStack.removeAllElements();
            }
            if (pageView.history != null) {
                pageView.history.removeAllElements();
            }
            pageView.historyPos = -1;
            pageView.historyIndex = -1;
            clearCache();
        }
        if (recentUrls != null) {
            recentUrls.removeAllElements();
        }
        Browser2.deleteStore("eurls");
        Browser2.deleteStore("h");
        Browser2.resetFlag = true;
    }

    public final void showHistoryForm() {
        // Shows how many pages are cached; OK on this Form reaches resetHistory through
        // commandAction, and Back returns to the canvas.
        Form form = new Form(getText(133));
        form.append(getText(134) + (history == null ? 0 : history.size()));
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    /**
     * Keeps only the page currently shown, after a null slot: history [a, b, c] with b shown
     * becomes [null, b]. It reads pageView without a check, so pageView must exist.
     */
    private void resetHistory() {
        if (history != null) {
            history.removeAllElements();
        }
        if (pageView.history != null) {
            Object current = pageView.history.elementAt(pageView.shown());
            pageView.history.removeAllElements();
            pageView.history.addElement(null);
            pageView.history.addElement(current);
            pageView.historyPos = -1;
            pageView.historyIndex = -1;
        }
        navState = null;
        System.gc();
    }

    /**
     * gcDone makes the next paint overlay the free memory once.
     */
    public final void collectGarbage() {
        System.gc();
        gcDone = true;
        repaint();
    }

    public final void toggleDebug() {
        debugView = !debugView;
        repaint();
    }

    /**
     * Routes a mapped key to the sub-menu first, then the popup's base view, then the page. In
     * debug view only '#' gets through.
     */
    public final void handleKey(int keyCode, int repeatCount) {
        // In debug view only '#' gets through.
        if (debugView && keyCode != Canvas.KEY_POUND) {
            return;
        }
        // the first press of '#' is only recorded
        if (!hashHeld && keyCode == Canvas.KEY_POUND) {
            lastActivity = System.currentTimeMillis();
            hashHeld = true;
            return;
        }
        if (popupMode) {
            try {
                // On the menu page (command code 66), right or 6 moves focus to the fourth menu
                // label and is then delivered as FIRE. Left or 4 closes the sub-menu if one is
                // open, otherwise the whole popup. Exceptions from a page without menu labels are
                // swallowed and the key falls through to normal routing.
                if ((keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && subPanel == null
                        && Browser2.commandCode(baseView.page.getUrl()) == 66) {
                    baseView.focusLabel(baseView.page.menuLabels[3]);
                    keyCode = Canvas.FIRE;
                } else if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    if (subPanel != null) {
                        resetPanel();
                        return;
                    }
                    closePanel();
                    hashHeld = false;
                    return;
                }
            } catch (Exception _ex) {
            }
        }
        // Routing order: an open sub-panel, then the popup base view, then the page; with no page,
        // the key is dropped.
        Browser2 target;
        if (subPanel != null) {
            target = subPanel;
        } else if (popupMode && baseView != null) {
            target = baseView;
        } else {
            if (pageView == null) {
                return;
            }
            target = pageView;
        }
        target.handleKey(keyCode, repeatCount);
    }
    private boolean isRepeatKey(int keyCode) {
        for (int i = repeatKeys.length - 1; i >= 0; i--) {
            if (keyCode == repeatKeys[i]) return true;
        }
        return false;
    }
    /**
     * Records the hold, and creates a repeat task only if none exists. With repeatOnly, a task is
     * created only while the page has a hover item; it first runs after 400 ms and then every 50
     * ms.
     */
    private void startRepeat(int keyCode) {
        repeating = true;
        keyDownTime = System.currentTimeMillis();
        lastKey = keyCode;
        keyHeld = true;
        if (repeatTask != null) return;
        if (!Browser2.repeatOnly || pageView.hoverIndex >= 0) {
            repeatTask = new PageTask(this, 2);
            if (timer != null) {
                timer.schedule(repeatTask, 400L, 50L);
            }
        }
    }
    /**
     * Only clears keyHeld; the repeat task itself is left scheduled.
     */
    public final void stopRepeat() {
        keyHeld = false;
    }

    /**
     * Maps the key, ends any previous hold, and with filterKeys drops non-repeat keys here because
     * keyReleased handles them. Then it records and dispatches the key and starts repeat for arrow
     * and '#' keys.
     */
    public final void keyPressed(int keyCode) {
        if (!keysEnabled) {
            return;
        }
        int mappedKey = mapKey(keyCode);
        stopRepeat();
        if (Browser2.filterKeys && !isRepeatKey(mappedKey)) {
            return;
        }
        recordKey(mappedKey);
        handleKey(mappedKey, 0);
        lastKeyTime = System.currentTimeMillis();
        if (isRepeatKey(mappedKey)) {
            startRepeat(mappedKey);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!keysEnabled) return;
        int mappedKey = mapKey(keyCode);
        // With filterKeys, non-repeat keys are dispatched on release; otherwise releasing the held
        // key ends its repeat.
        if (Browser2.filterKeys && !isRepeatKey(mappedKey)) {
            recordKey(mappedKey);
            handleKey(mappedKey, 0);
        } else if (mappedKey == lastKey) {
            stopRepeat();
        }
        lastKeyTime = System.currentTimeMillis();
    }

    public final void keyRepeated(int keyCode) {
        if (!keysEnabled) return;
        // Only in repeatOnly mode, with the hold time in ms as the repeat count: a 1.2 s hold
        // passes 1200.
        if (Browser2.repeatOnly) {
            int mappedKey = mapKey(keyCode);
            if (isRepeatKey(mappedKey)) {
                handleKey(mappedKey, (int)(System.currentTimeMillis() - keyDownTime));
            }
        }
    }

    // Keeps the latest keys and toggles a hidden flag when they match the stored key sequence
    private void recordKey(int mappedKey) {
        // Each call shifts the window left, dropping the oldest key, and the flag flips each time
        // the whole window equals toggleKeys element by element.
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = mappedKey;
        for (int i = 0; i < keyHistory.length; i++) {
            if (keyHistory[i] != Browser2.toggleKeys[i]) {
                return;
            }
            if (i == keyHistory.length - 1) {
                Browser2.toggled = !Browser2.toggled;
            }
        }
    }

    /**
     * Runs at most one idle task, first at once and then every 200 ms; stopIdleTimer cancels it
     * and clears the reference so it can start again.
     */
    public final void startIdleTimer() {
        if (idleTask != null) return;
        idleTask = new PageTask(this, 0);
        timer.schedule(idleTask, 0L, 200L);
    }
    public final void stopIdleTimer() {
        if (idleTask == null) return;
        idleTask.cancel();
        idleTask = null;
    }
    public final void startWatchdog() {
        // First fires after 60 s, then every 12 s. Browser2.watchdogStart holds this task's start time,
        // and resetTimeout sets it to -1.
        PageTask watchTask = new PageTask(this, 11);
        // Each call schedules a new task, and watchdogStart holds the start time of the latest
        // call.
        Browser2.watchdogStart = watchTask.timestamp = System.currentTimeMillis();
        timer.schedule(watchTask, 60000L, 12000L);
    }

    public static void resetTimeout() {
        Browser2.watchdogStart = -1L;
    }
    /**
     * Draws a border one colour around the panel, then a frame 2 px outside it, then lets the
     * panel paint its own content on top.
     */
    private static void drawPanel(Graphics graphics, Browser2 panel) throws Exception {
        if (graphics == null || panel == null) return;
        int vx = panel.viewX;
        int vy = panel.viewY;
        int w = panel.width;
        int h = panel.height;
        graphics.setColor(Browser2.themeColors[4]);
        graphics.drawRect(vx, vy - 2, w - 1, h + 2);
        int borderHeight = 4;
        drawFrame(graphics, vx - 2, vy - 2, w + borderHeight, h + borderHeight);
        panel.paint(graphics);
    }

    /**
     * White background over the clip, the app name near the bottom, and a status label with dots.
     * Without isNokia the dot count equals startStage; with it, (startStage + loadTicks) % 5
     * cycles through 0 to 4 dots. xPos is computed before the dots are added, so the text grows to
     * the right.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font sizedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        graphics.setFont(smallFont);
        graphics.drawString(Browser2.appName, getWidth() / 2, getHeight() - 24, Graphics.HCENTER | Graphics.BOTTOM);
        String statusText = getText(debugView ? 132 : 24);
        // Debug view shows the current time in a large font in the middle of the screen.
        if (debugView) {
            graphics.setFont(sizedFont);
            String clockText = formatClock(-1);
            textWidth(smallFont, clockText);
            getWidth();
            graphics.drawString(clockText, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.setFont(smallFont);
        int width = textWidth(smallFont, statusText);
        int xPos = getWidth() / 2 - width / 2;
        if (!debugView) {
            for (int i = 0; i < (Browser2.isNokia ? (Browser2.startStage + loadTicks) % 5 : Browser2.startStage); i++) {
                statusText = statusText + ".";
            }
        }
        int yPos = getHeight() - 20 + fontHeight(smallFont);
        graphics.drawString(statusText, xPos, yPos, Graphics.LEFT | Graphics.BOTTOM);
    }
    private static String formatClock(int hour) {
        // An hour outside 0..23 means the current hour. For example, 9:05 becomes "09:05".
        Calendar cal = Browser2.now();
        int min = cal.get(Calendar.MINUTE);
        if (hour < 0 || hour > 23) hour = cal.get(Calendar.HOUR_OF_DAY);
        return (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min;
    }
    /**
     * Draws text in bodyFont on a white box flush with the top-right corner, one pixel wider than
     * the text.
     */
    private void drawOverlayText(Graphics graphics, String text) {
        Font font = bodyFont;
        graphics.setColor(16777215);
        int width = font.stringWidth(text) + 1;
        int height = font.getHeight();
        int xPos = getWidth() - width;
        graphics.fillRect(xPos, 0, width, height);
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, xPos, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics graphics) {
        // Debug view replaces the page with the splash and two byte counters, and marks the page
        // as not shown.
        if (debugView) {
            drawSplash(graphics);
            String stats = "" + Browser2.totalBytes + " b  :  " + Browser2.sessionBytes + " b";
            drawOverlayText(graphics, stats);
            lastPaintTime = System.currentTimeMillis();
            pageView.wasShown = false;
            return;
        }
        painting = true;
        // Before stage 4, or while isNokia and flagX are both set, only the splash is drawn; after
        // stage 5 each such paint advances loadTicks to move the splash dots.
        if (!ready || (Browser2.isNokia && Browser2.flagX)) {
            drawSplash(graphics);
            if (Browser2.isNokia && Browser2.startStage > 5) {
                loadTicks++;
            }
            lastPaintTime = System.currentTimeMillis();
            painting = false;
            return;
        }
        try {
            if (pageView != null) {
                // While busy, the page view is made shorter by barHeight so the progress strip
                // fits below it.
                int viewHeight = getHeight() - pageView.viewY;
                if (pageView.isBusy()) {
                    viewHeight -= barHeight;
                }
                pageView.setViewHeight(viewHeight);
                drawProgress(graphics, 0, getHeight() - barHeight, pageView.width, barHeight);
            }
            if (pageView != null) {
                pageView.paint(graphics);
            }
            // Painting order sets the stacking: page first, then the popup base view, then the
            // sub-panel on top.
            if (popupMode) {
                drawPanel(graphics, baseView);
            }
            if (subPanel != null) {
                drawPanel(graphics, subPanel);
            }
        } catch (Throwable thrown) {
            thrown.printStackTrace();
            lastPaintTime = System.currentTimeMillis();
            painting = false;
        }
        lastPaintTime = System.currentTimeMillis();
        painting = false;
        // The clock overlay is skipped on the paint that shows free memory, so the two do not
        // overlap.
        if (showClock && !gcDone) {
            drawOverlayText(graphics, formatClock(-1));
        }
        if (gcDone && !debugView) {
            gcDone = false;
            Runtime rt = Runtime.getRuntime();
            long freeMem = rt.freeMemory();
            drawOverlayText(graphics, "" + freeMem);
        }
        // On QWERTY devices the select command is shown only while something is hovered or a popup
        // is open.
        if (pageView != null && Browser2.qwertyKeys) {
            setSelectCommandVisible(pageView.hasHover || popupMode);
        }
    }

    /**
     * Paints one frame into offscreenImage with both rendering flags set; without an offscreen
     * image it does nothing.
     */
    public final void renderOffscreen() {
        if (offscreenImage == null) {
            return;
        }
        try {
            rendering = true;
            Browser2.painting = true;
            Graphics graphics = offscreenImage.getGraphics();
            paint(graphics);
            Browser2.painting = false;
        } catch (Throwable _ex) {
            rendering = false;
            return;
        }
        rendering = false;
    }
    /**
     * Slides the page in over a few frames, each painted synchronously with serviceRepaints. Each
     * step moves width / divisor pixels and the last step takes the remainder, so the steps add up
     * to exactly the width. A width of 176 with divisors {4, 3, 3, 12} moves 44, 58, 58 and then
     * 16, so a forward slide goes 176, 132, 74, 16, 0.
     */
    public final void scrollAnimate() {
        if (offscreenImage == null) {
            return;
        }
        // skipScroll suppresses a single slide and is then cleared.
        if (skipScroll) {
            skipScroll = false;
            scrollForward = true;
            return;
        }
        try {
            rendering = true;
            scrolling = true;
            scrollOffset = scrollForward ? getWidth() : 0;
            int steps[] = { 4, 3, 3, 12 };
            int steps6[] = { 6, 3, 6, 6, 12, 12 };
            int totalSteps[] = Browser2.wideLayout ? steps6 : steps;
            int scrolled = 0;
            for (int i = 0; i < totalSteps.length; i++) {
                int change = getWidth() / totalSteps[i];
                if (i < totalSteps.length - 1) {
                    scrolled += change;
                } else {
                    change = getWidth() - scrolled;
                }
                scrollOffset += scrollForward ? (-change) : change;
                // rendering is cleared before the final frame is painted.
                if (i == totalSteps.length - 1) {
                    rendering = false;
                }
                repaintAll();
                serviceRepaints();
            }
            pageView.viewX = 0;
            scrollOffset = 0;
            scrolling = false;
            repaint();
        } catch (Throwable _ex) {
            rendering = false;
            scrolling = false;
            scrollForward = true;
            return;
        }
        rendering = false;
        scrolling = false;
        scrollForward = true;
    }

    /**
     * Marks the page dirty when the canvas is shown again, so it is fully redrawn after another
     * screen covered it.
     */
    public final void showNotify() {
        if (pageView != null) {
            pageView.dirty = true;
        }
        repaint();
    }
    /**
     * Closes an open popup and its sub-panel, then drops every panel reference, so the next
     * openMenu builds a new menu panel; the popup path needs pageView.
     */
    private void closeAllPanels() {
        if (popupMode) {
            closePanel();
            resetPanel();
        }
        baseView = null;
        subPanel = null;
        menuPanel = null;
        optionsPanel = null;
    }

    public final void dismissPanel() {
        closeAllPanels();
        openMenu(false);
    }

    /**
     * Frees memory according to the state value: 2 drops the current page, the cache and
     * bookmarks; 3 clears the cache only if clearFlag is set, and then clears the flag; 1 drops
     * the page's cached lines, the cache and bookmarks; 0 drops the oldest cached page and
     * bookmarks. Each case ends with a garbage collection.
     */
    public final void handleStateChange(int state) {
        switch (state) {
            case 2:
                if (pageView != null) {
                    pageView.page = null;
                    clearCache();
                    Browser2.bookmarks = null;
                }
                break;
            case 3:
                if (Browser2.clearFlag) {
                    Browser2.clearFlag = false;
                    clearCache();
                }
                break;
            case 1:
                if (pageView != null && pageView.page != null && pageView.page.cachedLines != null) {
                    pageView.page.cachedLines = null;
                }
                if (pageView != null) {
                    clearCache();
                    Browser2.bookmarks = null;
                }
                break;
            case 0:
                if (pageView != null) {
                    popHistory();
                    Browser2.bookmarks = null;
                }
                break;
            default:
                break;
        }
        System.gc();
    }

    public final void addHistory(Page item) {
        // Only cacheable pages with a store key are kept; an earlier entry that matches by key and
        // label is removed, so the page moves to the end. Any error empties the whole cache and
        // drops navState.
        if (item == null || item.storeKey == null || !item.cacheable) return;
        try {
            Page existing = findHistoryItem(item.getKey(false), item.getLabel());
            if (existing != null) {
                history.removeElement(existing);
            }
            history.addElement(item);
        } catch (Throwable _ex) {
            navState = null;
            history.removeAllElements();
        }
    }

    public final void clearCache() {
        navState = null;
        if (history != null) {
            history.removeAllElements();
        }
        System.gc();
    }

    /**
     * Releases and removes the first (oldest) cached page; returns false when the cache is empty.
     */
    public final boolean popHistory() {
        if (history == null || history.isEmpty()) {
            return false;
        }
        Page lastItem = (Page)history.firstElement();
        lastItem.release();
        return history.removeElement(lastItem);
    }
    /**
     * The part after '#' is dropped from both key and label, so "a#x" looks up "a". An exact key
     * match returns at once. Otherwise a label match counts only when the key is empty and no
     * candidate exists yet. A prefix-stripped key match or a search match replaces the candidate,
     * so the last such entry wins.
     */
    public final Page findHistoryItem(String key, String label) {
        if (key == null) key = "";
        if (label == null) label = "";
        int hashPos = key.indexOf('#');
        if (hashPos != -1) key = key.substring(0, hashPos);
        int labelPos = label.indexOf('#');
        if (labelPos != -1) label = label.substring(0, labelPos);
        Page best = null;
        for (int i = 0; i < history.size(); i++) {
            Page item = (Page)history.elementAt(i);
            String itemKey = item.getKey(false);
            String itemLabel = item.getLabel();
            if (key.equals(itemKey)) {
                return item;
            }
            if (label.equals(itemLabel) && best == null && key.length() == 0) {
                best = item;
            }
            if (key.equals(Browser2.stripPrefix(itemKey)) || matchesSearch(key, itemKey)) {
                best = item;
            }
        }
        return best;
    }
    /**
     * Compares "N/query" keys: true when the query parts are equal and the first key's leading
     * digit is smaller, so "1/foo" vs "3/foo" is true and "3/foo" vs "1/foo" is false. When a
     * slash is present, the first character must be a digit or parseInt throws; keys without a
     * slash count as index 0 with an empty query.
     */
    private static boolean matchesSearch(String search1, String search2) {
        int index1 = 0;
        int index2 = 0;
        String query1 = "";
        String query2 = "";
        int slash1 = search1 == null ? -1 : search1.indexOf('/');
        if (slash1 != -1) {
            query1 = search1.substring(slash1 + 1);
            index1 = Integer.parseInt(search1.substring(0, 1));
        }
        int slash2 = search2 == null ? -1 : search2.indexOf('/');
        if (slash2 != -1) {
            query2 = search2.substring(slash2 + 1);
            index2 = Integer.parseInt(search2.substring(0, 1));
        }
        if (query1.equals(query2) && index1 < index2) {
            return true;
        }
        return false;
    }

    /**
     * Closes all panels, then sets the fonts, the title's bold. barHeight is the title font height,
     * at least 10, plus 3, so a 14 px font gives 17.
     */
    public final void initFonts() {
        closeAllPanels();
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Browser2.defaultFontSize);
        Browser2.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Browser2.defaultFontSize);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Browser2.defaultFontSize);
        barHeight = Math.max(10, fontHeight(titleFont)) + 3;
    }
    /**
     * Fills the button, draws an optional image 3 px in and centred vertically, outlines it, then
     * adds highlight lines along the top and left inner edges.
     */
    public static void drawButton(Graphics graphics, int color, int x, int y, int width, int height, Image image) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(6052956);
        if (image != null) {
            graphics.drawImage(image, x + 3, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.LEFT);
        }
        graphics.drawRect(x, y, width, height);
        graphics.setColor(13684944);
        graphics.drawLine(x + 1, y + 1, (x + width) - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, (y + height) - 1);
    }
    public static short fontHeight(Font font) {
        return (short)font.getHeight();
    }
    /**
     * Percent-encodes or decodes a string as UTF-8. Characters above U+007F are always encoded as
     * escapes, so U+20AC gives %e2%82%ac. With doEncode, '%' becomes %25, control characters and
     * spaces become zero-padded escapes, and with encodeReserved the listed reserved characters
     * become escapes too. Without doEncode, an existing %xx sequence is decoded instead. A null
     * string is returned as null.
     */
    public static String urlEncode(String str, boolean encodeReserved, boolean doEncode) {
        if (str == null) {
            return str;
        }
        StringBuffer enc = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '\001' && c <= '\177') {
                if (c == '%' && doEncode) {
                    enc.append('%');
                    enc.append('2');
                    enc.append('5');
                } else if (c == '%') {
                    // Decoding reads the lead byte and, for two- or three-byte sequences, the
                    // following %xx groups: "%C3%A9" gives ((0xC3 & 31) << 6) | (0xA9 & 63) = 233,
                    // and i skips past the consumed escapes. A code below 32 keeps the '%' as a
                    // literal.
                    int code = Integer.parseInt(str.substring(i + 1, i + 3), 16);
                    if (code < 32) {
                        enc.append(c);
                    } else if (code <= 127) {
                        enc.append((char)code);
                        i += 2;
                    } else if (code <= 223) {
                        char b2 = (char)(Integer.parseInt(str.substring(i + 4, i + 6), 16) & 63);
                        code = (code & 31) << 6;
                        enc.append((char)(code | b2));
                        i += 5;
                    } else if (code <= 239) {
                        char b2 = (char)(Integer.parseInt(str.substring(i + 4, i + 6), 16) & 63);
                        char b3 = (char)(Integer.parseInt(str.substring(i + 7, i + 9), 16) & 63);
                        code = (code & 15) << 12;
                        b2 = (char)(b2 << 6);
                        enc.append((char)(code | b2 | b3));
                        i += 8;
                    }
                } else {
                    if (doEncode && encodeReserved && (c == '$' || c == '&' || c == '+' || c == ',' || c == '/' || c == ':' || c == ';' || c == '=' || c == '?' || c == '@' || c == '#' || c == '~')) {
                        enc.append('%');
                        enc.append(Integer.toHexString(c));
                    } else if (doEncode && c <= ' ') {
                        enc.append('%');
                        if (c < '\020') {
                            enc.append('0');
                        }
                        enc.append(Integer.toHexString(c));
                    } else {
                        enc.append(c);
                    }
                }
            } else if (c > '\u07FF') {
                int be = 224 | (c >> 12 & 15);
                int mb = 128 | (c >> 6 & 63);
                int lb = 128 | (c & 63);
                enc.append('%');
                enc.append(Integer.toHexString(be));
                enc.append('%');
                enc.append(Integer.toHexString(mb));
                enc.append('%');
                enc.append(Integer.toHexString(lb));
            } else {
                int be = 192 | (c >> 6 & 31);
                int mb = 128 | (c & 63);
                enc.append('%');
                enc.append(Integer.toHexString(be));
                enc.append('%');
                enc.append(Integer.toHexString(mb));
            }
        }
        return enc.toString();
    }
    /**
     * Returns the text unchanged if it fits. Otherwise it binary-searches the longest prefix
     * narrower than the width left after "..." and appends "...". The search keeps the width of
     * chars[0..left) below maxWidth, and right starts at the length rounded down to even.
     */
    public static String truncateText(Font font, String text, int availableWidth, boolean edgeTruncate) {
        if (textWidth(font, text) <= availableWidth) {
            return text;
        }
        int maxWidth = availableWidth - textWidth(font, "...");
        char[] chars = text.toCharArray();
        int left = 0;
        int right = chars.length & ~1;
        int index = 0;
        while (right - left > 1) {
            index = left + right >> 1;
            if (Browser2.charsWidth(font, chars, 0, index) >= maxWidth) {
                right = index;
            } else {
                left = index;
            }
        }
        return text.substring(0, left) + "...";
    }
    public static int textWidth(Font font, String text) {
        return font.stringWidth(text);
    }
    /**
     * Builds an internal URL from "o:" followed by the character with that code, so 66 gives
     * "o:B".
     */
    public static String messageCode(int position) {
        return "o:" + ((char)position);
    }
    /**
     * Loads the string table on first use and returns "?" for a key past the table's end or an
     * empty entry.
     */
    public static String getText(int key) {
        if (Browser2.strings == null) {
            Browser2.loadStrings();
        }
        if (Browser2.strings == null || key >= Browser2.strings.length || Browser2.strings[key] == null) {
            return "?";
        }
        return Browser2.strings[key];
    }

    // Estimates the usable heap by allocating 8 KB blocks until memory runs out
    private static void measureMemory() {
        // QWERTY devices get a fixed estimate, and largeMemory devices get 1.25 times free memory
        // (800000 free gives 1000000). Small screens keep an estimate they already have.
        System.gc();
        if (Browser2.qwertyKeys) {
            Browser2.memoryEstimate = 1000000L;
            return;
        }
        if (Browser2.largeMemory) {
            Runtime rt = Runtime.getRuntime();
            long freeMem = rt.freeMemory();
            Browser2.memoryEstimate = (freeMem * 10L) >> 3;
            return;
        }
        if (Browser2.smallScreen && Browser2.memoryEstimate > 0L) {
            return;
        }
        int count = 0;
        Vector vector = new Vector(Browser2.probeBlocks);
        try {
            System.gc();
            // Allocates up to probeBlocks + 1 blocks; an OutOfMemoryError ends the loop early and
            // is caught. The vector is then dropped, and 30 blocks give 30 * 8192 + 4 = 245764.
            while (vector.size() <= Browser2.probeBlocks) {
                byte[] chunk = new byte[8192];
                vector.addElement(chunk);
                count++;
            }
        } catch (Throwable _ex) {
            System.gc();
        }
        System.gc();
        Browser2.memoryEstimate = (count * 8192) + 4;
    }
    /**
     * White fill inset by 2 px, an outline, white highlight lines on the top and left, and a line
     * in another colour along the bottom and right.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(6052956);
        graphics.drawRect(x, y, width - 1, height);
        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y + 1, x + width - 2 + 0, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
        graphics.setColor(13553358);
        graphics.drawLine(x + 2, y + height - 1, x + width - 2 + 0, y + height - 1);
        graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 1);
    }

    /**
     * Lowercases the platform property (empty if absent) and assigns a platform number from name
     * substrings, vendor-specific class probes and system properties. The first two checks can be
     * overwritten by the else-if chain that follows, and within the chain the first match wins.
     * Device flags are then set from the platform number and name prefixes. profileDetected is set
     * at the end, and drawProgress reads it.
     */
    public static void detectPlatform(MIDlet midlet) {
        Browser2.platformName = Browser2.getSystemProperty("microedition.platform");
        Browser2.platformName = Browser2.platformName != null ? Browser2.platformName.toLowerCase() : "";
        Browser2.userAgent = midlet.getAppProperty("Operette-UA");
        platform = -1;
        if (Browser2.userAgent != null && Browser2.userAgent.toLowerCase().indexOf("sagem") != -1) {
            platform = 12;
        }
        if (Browser2.platformName.startsWith("vs")) {
            platform = 11;
        }
        if (Browser2.platformName.startsWith("rim wireless")) {
            platform = 10;
        } else if (Browser2.platformName.indexOf("nokia") != -1 || Browser2.platformName.equals("siemens_sx1") || Browser2.platformName.equals("sendo x") || Browser2.platformName.equals("panasonic x700")) {
            platform = 0;
        } else if (Browser2.platformName.indexOf("palm") != -1) {
            platform = 7;
        } else if (Page.classExists("com.siemens.mp.lcdui.Image")) {
            platform = 2;
        } else if (Browser2.platformName.indexOf("sonyericsson") != -1 || Browser2.platformName.equals("symbian os") || Browser2.getSystemProperty("com.sonyericsson.IMEI") != null || Browser2.getSystemProperty("com.sonyericsson.imei") != null) {
            platform = 3;
        } else if (Page.classExists("com.motorola.phonebook.PhoneBookRecord") || Page.classExists("com.motorola.Dialer") || Page.classExists("com.motorola.phone.Dialer") || Page.classExists("com.motorola.graphics.j3d.Light") || Page.classExists("com.motorola.lwt.ComponentScreen") || Page.classExists("com.motorola.game.GameScreen") || Page.classExists("com.motorola.funlight.FunLight") || Page.classExists("com.motorola.multimedia.Lighting") || Page.classExists("com.motorola.io.ConnectorEvent") || Page.classExists("com.motorola.extensions.ScalableJPGImage") || Browser2.getSystemProperty("batterylevel") != null || Browser2.getSystemProperty("BatteryLevel") != null) {
            platform = 1;
        } else if (Page.classExists("com.samsung.util.AudioClip") || Page.classExists("com.samsung.util.LCDLight") || Page.classExists("com.samsung.util.SM") || Page.classExists("com.samsung.util.SMS") || Page.classExists("com.samsung.util.Vibration")) {
            platform = 4;
        }
        // Parsed as platform == 1 || (platform == 11 && name starts with "vs").
        if (platform == 1 || platform == 11 && Browser2.platformName.startsWith("vs")) {
            Browser2.filterKeys = true;
        }
        String profiles = Browser2.getSystemProperty("microedition.profiles");
        if (Page.classExists("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1) {
            Browser2.isSprint = true;
        }
        if (platform == 7) {
            Browser2.flagI = true;
            Browser2.repeatOnly = true;
        }
        if (Browser2.platformName.startsWith("sonyericsson t") || Browser2.platformName.startsWith("sonyericsson z600")) {
            Browser2.defaultFontSize = 0;
            Browser2.flagA2 = true;
            Browser2.limitMemory = true;
        }
        if (Browser2.platformName.startsWith("sonyericsson t610 series")) {
            Browser2.singleThread = true;
        }
        if (Browser2.platformName.startsWith("sonyericssonp910")) {
            Browser2.addExitFlag = true;
        }
        if (platform == 7) {
            Browser2.repeatDelay = 1000;
            Browser2.maxHistoryAge = 2000;
        }
        if (Browser2.platformName.startsWith("nokia6600/")) {
            Browser2.reuseAddressBox = true;
        }
        if (Browser2.platformName.startsWith("nokia6630/") || Browser2.platformName.startsWith("nokia6280/")) {
            Browser2.wideLayout = true;
        }
        if (Browser2.platformName.startsWith("nokia9")) {
            Browser2.isNokia9 = true;
        }
        // Platform 2 without MIDP 2.0 gets a fixed 20000-byte buffer.
        if (platform == 2 && profiles != null && profiles.indexOf("MIDP-2.0") == -1) {
            Browser2.fixedBufferSize = 20000;
            Browser2.fixedBuffer = true;
        }
        if (Browser2.platformName.equals("symbian os")) {
            Browser2.addExitFlag = true;
        }
        if (platform == 10) {
            Browser2.qwertyKeys = true;
        }
        Browser2.profileDetected = true;
    }

    /**
     * Uses the screen size, colour depth and profile strings to set layout and memory flags. A
     * 208x172, 4096-colour device with no MIDP 2.0 and an empty platform string is reclassified as
     * platform 3. createCommands relies on that value. platformName is read again at the end.
     */
    private static void detectDisplay(MIDlet midlet, Canvas canvas) {
        // Reads platform and platformName as detectPlatform leaves them. hasCldc11 is false when
        // the configuration property is missing or lacks CLDC-1.1.
        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();
        Display display = Display.getDisplay(midlet);
        int colors = display.numColors();
        canvas.hasRepeatEvents();
        Browser2.showScrollbar = canvas.hasPointerMotionEvents();
        boolean hasCldc11 = true;
        String profiles = Browser2.getSystemProperty("microedition.profiles");
        boolean hasMidp20 = profiles != null && profiles.indexOf("MIDP-2.0") != -1;
        String configuration = Browser2.getSystemProperty("microedition.configuration");
        if (configuration == null || configuration.indexOf("CLDC-1.1") == -1) {
            hasCldc11 = false;
        }
        // Small-screen thresholds differ by platform: width below 176 for platforms 2 and 0, and
        // up to and including 176 for platform 3.
        if (platform == 2 && screenWidth < 176 || platform == 0 && screenWidth < 176 || platform == 3 && screenWidth <= 176) {
            Browser2.smallScreen = true;
        }
        if (platform == 4 && Browser2.platformName.equals("j2me") && hasMidp20 && hasCldc11 && screenWidth == 240 && screenHeight == 286 && colors == 65536) {
            Browser2.isJ2meLarge = true;
        }
        if (platform == 0 && screenWidth == 176 && screenHeight == 144) {
            Browser2.is176x144 = true;
        }
        if (platform == -1 && Browser2.platformName.equals("") && !hasMidp20 && colors == 4096 && screenWidth == 208 && screenHeight == 172) {
            Browser2.is208x172 = true;
            Browser2.wideMode = true;
            platform = 3;
        }
        if (platform == 4) {
            if (hasMidp20 && (screenWidth == 128 && screenHeight == 144 || screenWidth == 176 && screenHeight == 204)) {
                Browser2.largeMemory = true;
            }
            if (screenWidth == 128 && screenHeight == 140 && !hasMidp20) {
                Browser2.singleThread = true;
            }
        }
        if (platform == 5 || platform == -1 && Browser2.platformName.equals("jbed")) {
            Browser2.isJbed = true;
            Browser2.jbedFlag = true;
            // The double negation reduces to: MIDP 2.0, platform name "jbed", width 128 and height
            // 110 or 142.
            if (hasMidp20 && !(!Browser2.platformName.equals("jbed") || screenWidth != 128) && (screenHeight == 110 || screenHeight == 142)) {
                compactDisplay = true;
            }
        }
        if (Browser2.platformName.indexOf("sxg75") != -1 || Browser2.platformName.indexOf("ef81") != -1
                || platform == -1 && hasMidp20 && Browser2.platformName.equals("j2me")) {
            Browser2.useFontHack = true;
        }
        Browser2.platformName = Browser2.getSystemProperty("microedition.platform");
        Browser2.platformName = Browser2.platformName != null ? Browser2.platformName.toLowerCase() : "";
    }
    /**
     * Sets the font on the Graphics, then draws the string, so the font stays set for later
     * drawing calls.
     */
    public static void fillText(Graphics graphics, Font font, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }
}
