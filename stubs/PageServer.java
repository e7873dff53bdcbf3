/*
 * PageServer: a small working stand-in for the real page server, for local testing of the browser.
 * It takes the browser's form-encoded POSTs (u = address, r = referer, d = post data, w = view width,
 * s = session state), fetches the page with jsoup (GET, GET form when u ends with ? or &, or POST;
 * "search:///" goes to a configured search engine), keeps cookies per host in the session state and
 * answers with the line format: one record per line, TAB-separated fields, first field the record type
 * (T title, U address, F c when fetched by GET: cacheable, S state, . text, a link, i image, x p h b c r s + form controls). An unreachable site gets
 * HTTP 502 with the reason as text/plain and in the header X-Error; a request without u gets an empty 200 (connection test).
 *
 * Start:  java -cp jsoup-1.24.1.jar:. PageServer PORT [name=searchAddress ...]
 *   e.g.  java -cp jsoup-1.24.1.jar:. PageServer 8080 web=http://127.0.0.1:9000/search
 * or in-process: HttpServer s = PageServer.start(0, new String[0]); int port = s.getAddress().getPort();
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.*;
import org.jsoup.select.NodeFilter;

public class PageServer implements HttpHandler {
    static final Set<String> SKIP = new HashSet<>(Arrays.asList("script", "style", "noscript", "head", "template", "svg"));
    static final Set<String> BLOCK = new HashSet<>(Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6",
            "li", "tr", "br", "hr", "table", "ul", "ol", "dl", "dt", "dd", "form", "blockquote", "pre", "section",
            "article", "header", "footer", "nav", "main", "aside", "address", "center", "fieldset", "legend",
            "figure", "figcaption", "caption", "details", "summary", "body"));
    final Map<String, String> engines = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length == 0) throw new IllegalArgumentException("usage: java PageServer PORT [name=searchAddress ...]");
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Page server listening on " + server.getAddress());
    }

    public static HttpServer start(int port, String[] engines) throws IOException {
        // jsoup's HttpURLConnection executor reports clear errors ("Connection refused"); java.net.http's does not
        if (System.getProperty("jsoup.useHttpClient") == null) System.setProperty("jsoup.useHttpClient", "false");
        PageServer handler = new PageServer();
        for (String e : engines) {
            int i = e.indexOf('=');
            if (i > 0) handler.engines.put(e.substring(0, i), e.substring(i + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "page-server");
            t.setDaemon(true); // workers never keep the JVM alive; the server's own thread does
            return t;
        }));
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) {
        try {
            int code = 200;
            String body;
            try {
                body = serve(parseForm(ex.getRequestBody()));
            } catch (Exception e) {
                code = 502;
                body = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            if (code != 200) ex.getResponseHeaders().set("X-Error", clean(body)); // the client reads no error body
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        } catch (Throwable t) {
            System.err.println("page server: " + t);
        } finally {
            ex.close();
        }
    }

    /** Answers one request: the page in the line format, or "" for the connection test. */
    String serve(Map<String, String> f) throws IOException {
        String u = f.getOrDefault("u", "").trim(), d = f.getOrDefault("d", ""), r = f.getOrDefault("r", "");
        if (u.isEmpty()) return "";
        if (!u.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*")) u = "http://" + u;
        if (u.equals("search:///")) {
            String source = null;
            StringJoiner rest = new StringJoiner("&");
            for (String part : d.split("&")) {
                if (part.startsWith("source=")) source = dec(part.substring(7));
                else if (!part.isEmpty()) rest.add(part);
            }
            String address = source == null ? null : engines.get(source);
            if (address == null) throw new IOException("Unknown search engine: " + source);
            u = address + (address.endsWith("?") || address.endsWith("&") ? "" : address.contains("?") ? "&" : "?") + rest;
            d = "";
        }
        Jar jar = new Jar(f.get("s"));
        boolean getForm = u.endsWith("?") || u.endsWith("&");
        Connection c = Jsoup.connect(getForm ? u + d : u).followRedirects(true).ignoreContentType(true)
                .ignoreHttpErrors(true).timeout(15000).cookieStore(jar);
        if (!r.isEmpty()) c.referrer(r);
        if (!d.isEmpty() && !getForm)
            c.method(Connection.Method.POST).requestBody(d).header("Content-Type", "application/x-www-form-urlencoded");
        Document doc = c.execute().parse();
        String width = f.getOrDefault("w", "").trim(), title = doc.title().trim(), state = jar.encode();
        Page page = new Page(doc, width.matches("\\d{1,6}") ? Integer.parseInt(width) : 0);
        page.out.append("T\t").append(clean(title.isEmpty() ? doc.location() : title)).append('\n');
        page.out.append("U\t2/").append(clean(doc.location())).append('\n');
        if (d.isEmpty() || getForm) page.out.append("F\tc\n"); // a fetch by GET may be cached
        if (!state.isEmpty()) page.out.append("S\t").append(state).append('\n');
        if (doc.body() != null) doc.body().filter(page);
        page.flush();
        return page.out.toString();
    }

    /** Turns a document into records, walking it in document order (without recursion). */
    static class Page implements NodeFilter {
        final StringBuilder out = new StringBuilder(), text = new StringBuilder();
        final Map<Element, Element> forms = new IdentityHashMap<>(); // control -> its form, as the parser saw it
        final Document doc;
        final int width;

        Page(Document doc, int width) {
            this.doc = doc;
            this.width = width;
            for (Element form : doc.select("form"))
                if (form instanceof FormElement) for (Element control : ((FormElement) form).elements()) forms.put(control, form);
        }

        public FilterResult head(Node n, int depth) {
            if (n instanceof TextNode) text.append(((TextNode) n).getWholeText());
            if (!(n instanceof Element)) return FilterResult.CONTINUE;
            Element e = (Element) n;
            String tag = e.normalName(), name = e.attr("name"), type = e.attr("type").trim().toLowerCase();
            if (SKIP.contains(tag)) return FilterResult.SKIP_ENTIRELY;
            if (BLOCK.contains(tag)) flush();
            switch (tag) {
            case "a":
                String href = e.attr("href").trim();
                if (href.isEmpty() || href.startsWith("#") || href.toLowerCase().startsWith("javascript:"))
                    return FilterResult.CONTINUE; // plain text
                String url = abs(e, "href"), label = e.text().trim();
                Element img = e.selectFirst("img[alt]");
                if (label.isEmpty() && img != null) label = img.attr("alt").trim();
                record("a", e.id(), label.isEmpty() ? url : label, "2/" + url);
                break;
            case "img":
                if (e.attr("src").trim().isEmpty()) break;
                long w = number(e.attr("width")), h = number(e.attr("height"));
                if (width > 8 && w > width - 8) {
                    h = Math.max(1, h * (width - 8) / w);
                    w = width - 8;
                }
                record("i", e.id(), e.attr("alt"), abs(e, "src"), "" + w, "" + h);
                break;
            case "input":
                String value = e.attr("value");
                if (type.equals("submit") || type.equals("image")) {
                    String alt = type.equals("image") ? e.attr("alt") : "";
                    record("b", name, !value.isEmpty() ? value : !alt.isEmpty() ? alt : "Submit", action(e));
                } else if (name.isEmpty() || type.equals("reset") || type.equals("button") || type.equals("file")) {
                    break;
                } else if (type.equals("password") || type.equals("hidden")) {
                    record(type.substring(0, 1), name, value, action(e));
                } else if (type.equals("checkbox") || type.equals("radio")) {
                    record(type.substring(0, 1), name, e.hasAttr("value") ? value : "on", action(e), e.hasAttr("checked") ? "1" : "0");
                } else { // TextField constraints: ANY 0, EMAILADDR 1, NUMERIC 2, PHONENUMBER 3, URL 4
                    record("x", name, value, action(e), "" + (Arrays.asList("email", "number", "tel", "url").indexOf(type) + 1));
                }
                break;
            case "textarea":
                if (!name.isEmpty()) record("x", name, e.wholeText(), action(e), "0");
                break;
            case "button":
                String caption = !e.attr("value").isEmpty() ? e.attr("value") : e.text().trim();
                if (type.isEmpty() || type.equals("submit")) record("b", name, caption.isEmpty() ? "Submit" : caption, action(e));
                break;
            case "select":
                if (name.isEmpty()) break;
                List<Element> options = e.select("option");
                boolean multi = e.hasAttr("multiple"), anySelected = !e.select("option[selected]").isEmpty();
                record("s", name, name, action(e), "" + options.size(), multi ? "1" : "0");
                for (int i = 0; i < options.size(); i++) {
                    Element o = options.get(i);
                    boolean selected = o.hasAttr("selected") || (i == 0 && !multi && !anySelected);
                    record("+", o.text(), o.hasAttr("value") ? o.attr("value") : o.text(), selected ? "1" : "0");
                }
                break;
            default:
                return FilterResult.CONTINUE;
            }
            return FilterResult.SKIP_ENTIRELY; // links and controls: their content is already written
        }

        public FilterResult tail(Node n, int depth) {
            String tag = n instanceof Element ? ((Element) n).normalName() : "";
            if (BLOCK.contains(tag)) flush();
            else if (tag.equals("td") || tag.equals("th")) text.append(' ');
            return FilterResult.CONTINUE;
        }

        /** Writes the pending text, whitespace collapsed, as a paragraph (if any). */
        void flush() {
            String t = text.toString().replaceAll("[\\s\\u00a0]+", " ").trim();
            text.setLength(0);
            if (!t.isEmpty()) out.append(".\t").append(t).append('\n');
        }

        void record(String type, String... fields) {
            flush();
            out.append(type);
            for (String field : fields) out.append('\t').append(clean(field));
            out.append('\n');
        }

        /** Where a control submits to: "2/" + the form's action; "?" or "&" appended for GET forms. */
        String action(Element control) {
            Element form = forms.containsKey(control) ? forms.get(control) : control.closest("form");
            String a = form != null && !form.attr("action").trim().isEmpty() ? abs(form, "action") : doc.location();
            if (a.indexOf('#') >= 0) a = a.substring(0, a.indexOf('#'));
            boolean post = form != null && form.attr("method").trim().equalsIgnoreCase("post");
            if (!post && !a.endsWith("?") && !a.endsWith("&")) a += a.contains("?") ? "&" : "?";
            return "2/" + a;
        }

        static String abs(Element e, String attr) { return e.absUrl(attr).isEmpty() ? e.attr(attr).trim() : e.absUrl(attr); }

        static long number(String s) { return s.trim().matches("\\d{1,7}") ? Long.parseLong(s.trim()) : 16; }
    }

    /** Cookies kept per host (path, expiry and flags are dropped). Session state: space-separated
     *  items host/name=value, each of the three parts URL-encoded as UTF-8. */
    static class Jar implements CookieStore {
        final Map<String, Map<String, String>> hosts = new TreeMap<>();

        Jar(String state) {
            for (String item : (state == null ? "" : state).trim().split(" +")) {
                int slash = item.indexOf('/'), eq = item.indexOf('=', slash + 1);
                if (slash > 0 && eq > slash) host(dec(item.substring(0, slash))).put(dec(item.substring(slash + 1, eq)), dec(item.substring(eq + 1)));
            }
        }

        Map<String, String> host(String host) { return hosts.computeIfAbsent(host.toLowerCase(), k -> new LinkedHashMap<>()); }

        String encode() {
            StringJoiner j = new StringJoiner(" ");
            for (Map.Entry<String, Map<String, String>> h : hosts.entrySet())
                for (Map.Entry<String, String> c : h.getValue().entrySet())
                    j.add(enc(h.getKey()) + "/" + enc(c.getKey()) + "=" + enc(c.getValue())); // empty hosts add nothing
            return j.toString();
        }

        public synchronized void add(URI uri, HttpCookie cookie) { // a cookie the site set
            if (uri.getHost() == null) return;
            if (cookie.hasExpired()) host(uri.getHost()).remove(cookie.getName());
            else host(uri.getHost()).put(cookie.getName(), cookie.getValue());
        }

        public synchronized List<HttpCookie> get(URI uri) { // the cookies to send
            List<HttpCookie> list = new ArrayList<>();
            Map<String, String> m = uri.getHost() == null ? null : hosts.get(uri.getHost().toLowerCase());
            if (m != null) for (Map.Entry<String, String> c : m.entrySet()) {
                HttpCookie cookie = new HttpCookie(c.getKey(), c.getValue());
                cookie.setVersion(0); // sent as plain name=value
                cookie.setPath("/");
                list.add(cookie);
            }
            return list;
        }

        // the rest of CookieStore, unused by jsoup but kept consistent
        public synchronized List<URI> getURIs() {
            List<URI> uris = new ArrayList<>();
            for (String host : hosts.keySet()) uris.add(URI.create("http://" + host + "/"));
            return uris;
        }
        public synchronized List<HttpCookie> getCookies() {
            List<HttpCookie> all = new ArrayList<>();
            for (URI uri : getURIs()) all.addAll(get(uri));
            return all;
        }
        public synchronized boolean remove(URI uri, HttpCookie cookie) {
            return uri.getHost() != null && host(uri.getHost()).remove(cookie.getName()) != null;
        }
        public synchronized boolean removeAll() { hosts.clear(); return true; }
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) form.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
        return form;
    }

    static String clean(String s) { return s == null ? "" : s.replaceAll("[\t\r\n]", " "); }

    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }
}
