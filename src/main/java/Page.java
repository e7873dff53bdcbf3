import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page, parsed from the page format: a line a record, fields split by TAB. Also the page
 * being loaded, which reports how far the load has come.
 */
public final class Page {
  public String storeKey;
  public String defaultUrl;
  public UiItem[] formFields = new UiItem[0];
  public boolean cacheable, isHistory, isBookmarked, canEdit, hasInput;
  public MenuCommand softCommand, altCommand;
  public String[] menuLabels;
  public Vector cachedLines;
  public int loadState;

  /** The server session state of an S record, null when none. */
  ByteBufferStream state;
  /** Bytes announced by the server, and the stream that counts those received. */
  int size;
  CountingInputStream counter;
  /** Length of the page text, for the page cache's memory estimate. */
  int bytes;

  private String url;
  private String pageUrl;
  private String title;

  public Page(String url) {
    this.url = url;
  }

  public final String getUrl() {
    return pageUrl != null ? pageUrl : url;
  }

  public final String getKey(boolean withFragment) {
    String key = getUrl();
    int hash = key == null || withFragment ? -1 : key.indexOf('#');
    return hash == -1 ? key : key.substring(0, hash);
  }

  public final String getLabel() {
    return title;
  }

  /** The ordinal of the item among the links, -1 when it is no link. */
  public final int indexOfLink(int item) {
    if (item < 0 || item >= formFields.length || formFields[item].kind != 'a') return -1;
    int n = 0;
    for (int i = 0; i < item; i++) {
      if (formFields[i].kind == 'a') n++;
    }
    return n;
  }

  public final String getLinkUrl(int item) {
    return formFields[item].action;
  }

  public final int getSize() {
    return size;
  }

  public final int getProgress() {
    CountingInputStream in = counter;
    return in == null ? 0 : in.bytesRead;
  }

  /** Drops the layout and the images; both are made again when the page is shown. */
  public final void release() {
    cachedLines = null;
    for (int i = 0; i < formFields.length; i++) {
      formFields[i].icon = null;
    }
  }

  /** Reads the page from its text; width is the room the items get. */
  final void parse(byte[] data, int length, int width) throws IOException {
    bytes = length;
    Vector lines = split(new String(data, 0, length, "UTF-8"), '\n');
    Vector items = new Vector();
    Vector labels = new Vector();
    UiItem select = null;
    for (int n = 0; n < lines.size(); n++) {
      String[] f = fields((String)lines.elementAt(n));
      if (f[0].length() != 1) continue;
      char type = f[0].charAt(0);
      int idx = items.size();
      UiItem item = null;
      switch (type) {
        case 'T': title = f[1]; break;
        case 'U': pageUrl = f[1]; break;
        case 'A': defaultUrl = f[1]; break;
        case 'S':
          byte[] b = f[1].getBytes("UTF-8");
          state = new ByteBufferStream();
          state.write(b, 0, b.length);
          break;
        case 'M': labels.addElement(f[1]); break;
        case 'F':
          String flags = f[1] == null ? "" : f[1];
          cacheable = flags.indexOf('c') != -1;
          isHistory = flags.indexOf('h') != -1;
          isBookmarked = flags.indexOf('b') != -1;
          canEdit = flags.indexOf('e') != -1;
          hasInput = flags.indexOf('i') != -1;
          break;
        case 'K':
          softCommand = command(f[1]);
          altCommand = command(f[2]);
          break;
        case '+':
          if (select != null) select.addValue(f[1], f[2], "1".equals(f[3]));
          break;
        case '.':
          if (f[1] != null) item = new UiItem('.', null, f[1], null, null, idx, width, 0);
          break;
        case 'a':
        case 'x':
        case 'p':
        case 'h':
        case 'b':
          item = new UiItem(type, f[1], f[2], f[3], type == 'a' ? f[4] : null, idx, width,
              type == 'x' ? number(f[4]) : 0);
          break;
        case 'c':
        case 'r':
          item = new UiItem(type, f[1], f[2], f[3], "1".equals(f[4]), idx, width);
          break;
        case 's':
          item = select = new UiItem('s', f[1], f[2], f[3], idx, width, "1".equals(f[5]), number(f[4]));
          break;
        case 'i':
          item = new UiItem('i', f[1], f[2], f[3], f[6], idx, width, 0);
          item.fixedWidth = Math.min(number(f[4]), width);
          item.fixedHeight = number(f[5]);
          break;
      }
      if (item != null) items.addElement(item);
    }
    formFields = new UiItem[items.size()];
    items.copyInto(formFields);
    if (labels.size() > 0) {
      menuLabels = new String[labels.size()];
      labels.copyInto(menuLabels);
    }
    if (defaultUrl == null) defaultUrl = getUrl();
    storeKey = cacheable ? getKey(false) : null;
  }

  /** The pieces of text between the separators. */
  static Vector split(String text, char separator) {
    Vector v = new Vector();
    int start = 0;
    for (int end; (end = text.indexOf(separator, start)) != -1; start = end + 1) {
      v.addElement(text.substring(start, end));
    }
    v.addElement(text.substring(start));
    return v;
  }

  /** Splits a record into at least 7 fields; missing and empty trailing ones are null. */
  private static String[] fields(String line) {
    Vector v = split(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line, '\t');
    String[] f = new String[Math.max(7, v.size())];
    v.copyInto(f);
    if (f[6] != null && f[6].length() == 0) f[6] = null;
    if (f[4] != null && f[4].length() == 0) f[4] = null;
    return f;
  }

  private static int number(String s) {
    try {
      return Integer.parseInt(s);
    } catch (Exception e) {
      return 0;
    }
  }

  private static MenuCommand command(String letter) {
    if (letter == null || letter.length() == 0) return null;
    switch (letter.charAt(0)) {
      case 'f': return Browser2.commandDiscard;
      case 'k': return Browser2.commandBackKey;
      case 'g': return Browser2.commandSubmit;
      case 's': return Browser2.commandSave;
      case 'x': return Browser2.commandExit;
      case 'c': return Browser2.commandOptions;
    }
    return null;
  }

  public static boolean classExists(String name) {
    try {
      Class.forName(name);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /** A bundled image, null when it is missing. */
  public static Image loadImage(String name) {
    try {
      return Image.createImage("/" + name);
    } catch (Throwable e) {
      return null;
    }
  }
}
