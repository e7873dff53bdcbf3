import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the page server, run on its own thread: the form fields u (address), r (referer),
 * d (post data), w (view width) and s (session state) are posted, the reply is read and parsed
 * into the view's pending page, which is then handed to the view on the event thread. Without an
 * address it only asks whether the server answers (the connection test).
 */
public final class PageRequest implements Runnable {
  private BrowserCanvas canvas;
  private Browser2 view;
  private String url, referer, postData;
  private Page page;
  private HttpConnection connection;
  private int code;
  private String details;
  /** The page read; set when the load has ended and is handed to the view. */
  private Page loaded;
  private boolean ended;

  public PageRequest(BrowserCanvas canvas, Browser2 view, String url, String referer, String postData) {
    this.canvas = canvas;
    this.view = view;
    this.url = url;
    this.referer = referer;
    this.postData = postData;
    if (url != null && view != null) page = view.pendingLoad;
  }

  public final void run() {
    if (ended) {
      view.finishLoad(this, loaded);
      return;
    }
    Page result = null;
    ByteBufferStream reply = null;
    try {
      reply = send(Browser2.serverUrlA);
      if (reply == null && code != 8 && !Browser2.serverUrlA.equals(Browser2.serverUrlB)) {
        reply = send(Browser2.serverUrlB);
      }
      result = parse(reply);
    } catch (OutOfMemoryError e) {
      details = e.toString();
      canvas.handleStateChange(1);
      try {
        result = parse(reply);
      } catch (OutOfMemoryError again) {
        canvas.handleStateChange(2);
      } catch (Exception ex) {
      }
    } catch (Exception e) {
      details = e.toString();
    }
    // The view changes screens and commands, so it gets the page on the event thread.
    loaded = result;
    ended = true;
    canvas.display.callSerially(this);
  }

  private Page parse(ByteBufferStream reply) throws Exception {
    if (reply == null || code == 8) return null;
    setCode(6);
    page.parse(reply.getBuffer(), reply.size(), view.contentWidth());
    return page;
  }

  /** Posts the request to a server; the reply, or null with the reason in getDetails(). */
  final ByteBufferStream send(String server) {
    HttpConnection c = null;
    try {
      setCode(1);
      c = connection = (HttpConnection)Connector.open(server, Connector.READ_WRITE, true);
      if (code == 8) return null;
      StringBuffer q = new StringBuffer();
      if (url != null) {
        q.append("u=").append(BrowserCanvas.urlEncode(Browser2.stripPrefix(url), true, true));
        q.append("&r=").append(BrowserCanvas.urlEncode(referer == null ? "" : Browser2.stripPrefix(referer), true, true));
        q.append("&d=").append(BrowserCanvas.urlEncode(postData == null ? "" : postData, true, true));
        q.append("&w=").append(view.width);
      }
      ByteBufferStream state = canvas.navState;
      if (state != null && state.size() > 0) {
        q.append(q.length() == 0 ? "s=" : "&s=");
        q.append(BrowserCanvas.urlEncode(new String(state.getBuffer(), 0, state.size(), "UTF-8"), true, true));
      }
      byte[] body = q.toString().getBytes("UTF-8");
      c.setRequestMethod(HttpConnection.POST);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.setRequestProperty("Content-Length", String.valueOf(body.length));
      setCode(2);
      OutputStream out = c.openOutputStream();
      out.write(body);
      out.close();
      setCode(3);
      int status = c.getResponseCode();
      Browser2.totalBytes += body.length;
      Browser2.sessionBytes += body.length;
      if (status != HttpConnection.HTTP_OK) {
        String reason = c.getHeaderField("X-Error");
        details = "HTTP " + status + " " + (reason != null ? reason : c.getResponseMessage());
        return null;
      }
      setCode(5);
      CountingInputStream in = new CountingInputStream(c.openInputStream());
      if (page != null) {
        page.size = Math.max(0, (int)c.getLength());
        page.counter = in;
      }
      ByteBufferStream reply = Browser2.fixedBuffer ? new ByteBufferStream(Browser2.fixedBufferSize) : new ByteBufferStream();
      byte[] chunk = new byte[512];
      int n;
      try {
        while (code != 8 && (n = in.read(chunk, 0, chunk.length)) > 0) {
          reply.write(chunk, 0, n);
        }
      } finally {
        Browser2.totalBytes += in.bytesRead;
        Browser2.sessionBytes += in.bytesRead;
        in.close();
      }
      return code == 8 ? null : reply;
    } catch (Exception e) {
      if (code != 8) details = e.getMessage() != null ? e.getMessage() : e.toString();
      return null;
    } finally {
      connection = null;
      try {
        if (c != null) c.close();
      } catch (Exception e) {
      }
    }
  }

  /** The request's state, also the pending page's loadState; 8 ends it and drops its result. */
  public final void setCode(int newCode) {
    if (code == 8) return;
    code = newCode;
    if (page != null && newCode != 8) page.loadState = newCode;
    HttpConnection c = connection;
    if (newCode == 8 && c != null) {
      try {
        c.close();
      } catch (Exception e) {
      }
    }
  }

  public final String getDetails() {
    return details == null ? "" : details;
  }
}
