/*
 * StoreServer: a stand-in for the app store's web server, written for this project so that the app
 * (com.ralrevio) can be run and tested without the real store. It is NOT the real server: it answers
 * the app's .php requests from a plain data file, and keeps changes (installs,
 * reviews, ...) in memory only.
 *
 * Run (from the project folder, JDK 17, nothing else needed):
 *     java stubs/StoreServer.java [port] [datafile]        defaults: 18765, stubs/store-data.txt
 * Add -Dstubs.verbose=true (before stubs/StoreServer.java) for one line per request on stderr.
 * In tests: StoreServer s = StoreServer.start(18765, "stubs/store-data.txt"); ... s.stop();
 * The app posts form data (UTF-8) to http://localhost:<port>/<name>.php and GETs images by path.
 *
 * Data file: one record per line, kind|key=value|key=value...; '#' lines and blank lines are skipped;
 * values are trimmed, cannot hold '|', and "\n" in a value is a line break; dates are yyyy-MM-dd or
 * yyyy-MM-dd HH:mm (UTC). Kinds:
 *   interval|seconds=             user|id=|passwd=|name=[|limit=1]
 *   cat|id=|parent=(empty: root)|name_cht=|name_chs=|name_eng= (or name=)
 *   app|item_no=|category=|release=<date>|recomm=1 + the detail fields by their reply names
 *   comment|item=|name=|score=|date=|text=        msg|id=|subject=|content=|date=
 *   news|subject=|img=|lnk=       installed|user=|item=|date=       queued|user=|item=
 * Every image path named by an app (img_s, img1..img10) or a news item (img) is served as a plain PNG.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class StoreServer {
	public static final int DEFAULT_PORT = 18765;
	public static final String DEFAULT_DATA = "stubs/store-data.txt";

	/** Fields of an app in list replies (AppList handler), then the extra ones of detail.php. */
	static final String[] LIST_FIELDS = { "item_no", "item_name", "item_ver", "img_s", "downloads", "score",
			"author", "author_name", "pay_soft", "price_cht", "price_chs", "price_eng", "package_name" };
	static final String[] DETAIL_FIELDS = { "note", "mail", "app_support", "compatible", "instructions", "forum",
			"img1", "img2", "img3", "img4", "img5", "img6", "img7", "img8", "img9", "img10" };
	static final Set<String> ZERO_DEFAULT = Set.of("downloads", "score", "pay_soft", "price_cht", "price_chs", "price_eng");
	static final int PAGE_MAX = 300;
	static final long NEW_SECONDS = 90L * 86400; // newtop: released within 90 days of the newest app
	static final boolean VERBOSE = Boolean.getBoolean("stubs.verbose");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	record Reply(int code, String type, byte[] body) {
	}

	private HttpServer server;
	private ExecutorService pool;
	private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
	private final Set<String> images = new HashSet<>();

	// Data (from the file) and state (changed by requests); guarded by this.
	private long interval = 3600;
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final List<Map<String, String>> cats = new ArrayList<>();
	private final Map<String, Map<String, String>> apps = new LinkedHashMap<>();
	private final List<Map<String, String>> comments = new ArrayList<>();
	private final List<Map<String, String>> msgs = new ArrayList<>();
	private final List<Map<String, String>> news = new ArrayList<>();
	private final Map<String, Map<String, Long>> installed = new HashMap<>(); // user -> item -> epoch ms
	private final Map<String, Set<String>> queued = new HashMap<>();
	private final Map<String, Long> removed = new HashMap<>(); // user|item -> epoch ms
	private final Set<String> purchases = new HashSet<>(); // user|item
	private final List<Map<String, String>> contacts = new ArrayList<>();
	private final List<Map<String, String>> reports = new ArrayList<>();
	private int seq;

	private StoreServer() {
	}

	// ---------------------------------------------------------------- public API

	/** Loads dataFile (null: the default) and serves it on localhost:port until stop(). */
	public static StoreServer start(int port, String dataFile) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StoreServer s = new StoreServer();
		s.load(dataFile == null ? DEFAULT_DATA : dataFile);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		s.pool = Executors.newFixedThreadPool(8);
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Messages received by contactus.php: maps with cust_id, subject, content, date (epoch s). */
	public synchronized List<Map<String, String>> contactMessages() {
		return copy(contacts);
	}

	/** Reports received by author_report.php: cust_id, item_no, subject, content, date (epoch s). */
	public synchronized List<Map<String, String>> authorReports() {
		return copy(reports);
	}

	/** Marks a paid app as bought by a user, so download.php serves it. No endpoint does this. */
	public synchronized void recordPurchase(String custId, int itemNo) {
		purchases.add(custId.toLowerCase(Locale.ROOT) + "|" + itemNo);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String data = args.length > 1 ? args[1] : DEFAULT_DATA;
		start(port, data);
		System.err.println("StoreServer (stand-in) on http://localhost:" + port + "/ with " + data);
	}

	// ---------------------------------------------------------------- data file

	private void load(String file) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).replace("\uFEFF", "").strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\|", -1);
			Map<String, String> r = new LinkedHashMap<>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				String k = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).strip();
				if (!k.isEmpty())
					r.put(k, eq < 0 ? "" : parts[i].substring(eq + 1).strip().replace("\\n", "\n"));
			}
			try {
				addRecord(parts[0].strip(), r);
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		for (Map<String, String> a : apps.values())
			for (String f : concat(LIST_FIELDS, DETAIL_FIELDS))
				if (f.startsWith("img") && !a.get(f).isEmpty() && !a.get(f).contains("http"))
					images.add(a.get(f));
		for (Map<String, String> m : news)
			if (!m.get("img").isEmpty() && !m.get("img").contains("http"))
				images.add(m.get("img"));
	}

	private void addRecord(String kind, Map<String, String> r) {
		switch (kind) {
		case "interval" -> interval = Long.parseLong(need(r, "seconds"));
		case "user" -> users.put(need(r, "id").toLowerCase(Locale.ROOT), r);
		case "cat" -> {
			need(r, "id");
			r.putIfAbsent("parent", "");
			cats.add(r);
		}
		case "app" -> {
			Integer.parseInt(need(r, "item_no"));
			for (String f : concat(LIST_FIELDS, DETAIL_FIELDS))
				r.putIfAbsent(f, ZERO_DEFAULT.contains(f) ? "0" : "");
			Float.parseFloat(r.get("score"));
			r.putIfAbsent("category", "");
			r.put("release", String.valueOf(seconds(r.getOrDefault("release", ""))));
			apps.put(r.get("item_no"), r);
		}
		case "comment" -> comments.add(comment(need(r, "item"), r.getOrDefault("name", ""), r.getOrDefault("score", "0"),
				seconds(r.getOrDefault("date", "")), r.getOrDefault("text", "")));
		case "msg" -> {
			need(r, "id");
			r.put("date", String.valueOf(seconds(r.getOrDefault("date", ""))));
			msgs.add(r);
		}
		case "news" -> {
			r.putIfAbsent("img", "");
			news.add(r);
		}
		case "installed" -> installed.computeIfAbsent(need(r, "user"), k -> new LinkedHashMap<>())
				.put(need(r, "item"), seconds(r.getOrDefault("date", "")) * 1000);
		case "queued" -> queued.computeIfAbsent(need(r, "user"), k -> new LinkedHashSet<>()).add(need(r, "item"));
		default -> throw new IllegalArgumentException("unknown kind " + kind);
		}
	}

	private static String need(Map<String, String> r, String key) {
		String v = r.get(key);
		if (v == null || v.isEmpty())
			throw new IllegalArgumentException("missing " + key);
		return v;
	}

	/** A date of the data file (yyyy-MM-dd, yyyy-MM-dd HH:mm UTC, or plain epoch seconds) in epoch seconds. */
	static long seconds(String s) {
		if (s.isEmpty())
			return 0;
		if (s.matches("\\d+"))
			return Long.parseLong(s);
		if (s.length() <= 10)
			return LocalDate.parse(s).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
		return LocalDateTime.parse(s.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
	}

	private Map<String, String> comment(String item, String name, String score, long tm, String text) {
		Map<String, String> c = new LinkedHashMap<>();
		c.put("item", item);
		c.put("name", name);
		c.put("score", score);
		c.put("date", String.valueOf(tm));
		c.put("text", text);
		c.put("seq", String.valueOf(seq++));
		return c;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		String path = ex.getRequestURI().getPath();
		String name = path.startsWith("/") ? path.substring(1) : path;
		try {
			if (name.endsWith(".php")) {
				Map<String, String> p = new HashMap<>();
				form(ex.getRequestURI().getRawQuery(), p);
				form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
				synchronized (this) {
					r = endpoint(name.substring(0, name.length() - 4), p);
				}
			} else if (images.contains(name) && ex.getRequestMethod().equals("GET")) {
				r = new Reply(200, "image/png", pngs.computeIfAbsent(name, StoreServer::png));
			} else {
				r = notFound();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if (VERBOSE)
			System.err.println(ex.getRequestMethod() + " " + path + " -> " + r.code());
		try {
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body());
			}
		} finally {
			ex.close();
		}
	}

	/** Parses form-urlencoded text; a bare name or name= is an empty value; the first value wins. */
	static void form(String s, Map<String, String> into) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int eq = kv.indexOf('=');
			into.putIfAbsent(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static Reply xml(Xml x) {
		return new Reply(200, "text/xml; charset=UTF-8", x.b.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply result(int status) {
		return xml(new Xml().open("result").el("status", status).close("result"));
	}

	static Reply notFound() {
		return new Reply(404, "text/plain", new byte[0]);
	}

	// ---------------------------------------------------------------- endpoints

	private Reply endpoint(String name, Map<String, String> p) {
		if (name.equals("checkuser")) {
			Map<String, String> u = users.get(v(p, "cust_id").toLowerCase(Locale.ROOT));
			int st = u == null ? 2 : !u.get("passwd").equals(p.getOrDefault("passwd", "")) ? 3
					: "1".equals(u.get("limit")) ? 6 : 1;
			Xml x = new Xml().open("user").el("status", st);
			if (st == 1)
				x.el("name", u.getOrDefault("name", ""));
			return xml(x.close("user"));
		}
		String user = user(p);
		if (user == null)
			return switch (name) {
			case "download" -> new Reply(403, "text/plain", new byte[0]);
			case "detail" -> xml(new Xml().open("detail").el("status", 0).el("score", 0).close("detail"));
			default -> isEndpoint(name) ? result(0) : notFound();
			};
		String item = v(p, "item_no");
		Map<String, String> app = apps.get(item);
		switch (name) {
		case "catelist": {
			String key = switch (v(p, "lang")) {
			case "2" -> "name_chs";
			case "3" -> "name_eng";
			default -> "name_cht";
			};
			Xml x = new Xml().open("categories").el("status", 1);
			int n = 0;
			for (Map<String, String> c : cats)
				x.open("catelist").el("category", c.get("id")).el("cate_name", catName(c, key))
						.el("parent_no", c.get("parent")).el("cate_name_cht", catName(c, "name_cht"))
						.el("cate_name_chs", catName(c, "name_chs")).el("cate_name_eng", catName(c, "name_eng"))
						.el("ser_no", ++n).close("catelist");
			return xml(x.close("categories"));
		}
		case "recomm", "search", "top", "latest", "newtop": {
			List<Map<String, String>> l = select(v(p, "category"), v(p, "keyword"));
			Comparator<Map<String, String>> downloads = Comparator.comparingLong(a -> -num(a.get("downloads")));
			if (name.equals("recomm"))
				l.sort(Comparator.comparing(a -> !"1".equals(a.get("recomm"))));
			else if (name.equals("top"))
				l.sort(downloads);
			else if (name.equals("latest"))
				l.sort(Comparator.comparingLong(a -> -num(a.get("release"))));
			else if (name.equals("newtop")) {
				long newest = apps.values().stream().mapToLong(a -> num(a.get("release"))).max().orElse(0);
				l.removeIf(a -> num(a.get("release")) < newest - NEW_SECONDS);
				l.sort(downloads);
			}
			return appList(page(l, p));
		}
		case "related_items": {
			List<Map<String, String>> l = new ArrayList<>();
			if (app != null) {
				String cat = v(p, "category").isEmpty() ? app.get("category") : v(p, "category");
				l = select(cat, "");
				l.remove(app);
			}
			return appList(page(l, p));
		}
		case "detail": {
			if (app == null)
				return xml(new Xml().open("detail").el("status", 0).el("score", 0).close("detail"));
			Xml x = new Xml().open("detail").el("status", 1);
			for (String f : concat(LIST_FIELDS, DETAIL_FIELDS))
				x.el(f, app.get(f));
			Long in = installed.getOrDefault(user, Map.of()).get(item), out = removed.get(user + "|" + item);
			x.el("comment_num", commentsOf(item).size()).el("install_date", in == null ? "" : day(in))
					.el("remove_date", out == null ? "" : day(out));
			return xml(x.close("detail"));
		}
		case "comment": {
			Xml x = new Xml().open("comments").el("status", app == null ? 0 : 1);
			for (Map<String, String> c : page(commentsOf(item), p))
				x.open("comment").el("name", c.get("name")).el("date", c.get("date")).el("score", c.get("score"))
						.el("comment", c.get("text")).close("comment");
			return xml(x.close("comments"));
		}
		case "add_comment": {
			String text = p.getOrDefault("comment", "");
			int score = (int) num(v(p, "score"));
			if (app == null || text.isBlank() || text.length() > 100 || score < 1 || score > 5)
				return result(0);
			comments.add(comment(item, user, String.valueOf(score), Instant.now().getEpochSecond(), text.strip()));
			return result(1);
		}
		case "already_item": {
			Xml x = new Xml().open("already_item").el("status", 1).el("interval", interval);
			List<Map.Entry<String, Long>> l = new ArrayList<>(installed.getOrDefault(user, Map.of()).entrySet());
			l.removeIf(e -> !apps.containsKey(e.getKey()));
			for (Map.Entry<String, Long> e : page(l, p))
				fields(x.open("itemlist"), apps.get(e.getKey())).el("install_date", day(e.getValue()))
						.el("Install_tm", e.getValue() / 1000).close("itemlist");
			for (String q : queued.getOrDefault(user, Set.of()))
				if (apps.containsKey(q))
					fields(x.open("ready_install"), apps.get(q)).close("ready_install");
			return xml(x.close("already_item"));
		}
		case "install": {
			if (app == null)
				return result(0);
			installed.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(item, millis(p));
			app.put("downloads", String.valueOf(num(app.get("downloads")) + 1));
			queued.getOrDefault(user, new HashSet<>()).remove(item);
			removed.remove(user + "|" + item);
			return result(1);
		}
		case "uninstall": {
			if (app == null)
				return result(0);
			installed.getOrDefault(user, new HashMap<>()).remove(item);
			removed.put(user + "|" + item, millis(p));
			return result(1);
		}
		case "download": {
			if (app == null)
				return notFound();
			if ("1".equals(app.get("pay_soft")) && !purchases.contains(user + "|" + item))
				return new Reply(402, "text/plain", new byte[0]);
			return new Reply(200, "application/vnd.android.package-archive", apk(app));
		}
		case "flow_subtit": {
			Xml x = new Xml().open("messages").el("status", 1);
			for (Map<String, String> m : msgs)
				x.open("flow_subtitles").el("id", m.get("id")).el("subject", m.getOrDefault("subject", ""))
						.el("content", m.getOrDefault("content", "")).el("date", m.get("date")).el("delete", 0)
						.el("read", 0).close("flow_subtitles");
			return xml(x.close("messages"));
		}
		case "related": {
			Xml x = new Xml().open("news").el("status", 1);
			for (Map<String, String> m : news)
				x.open("related_info").el("subject", m.getOrDefault("subject", "")).el("img", m.get("img"))
						.el("lnk", m.getOrDefault("lnk", "")).close("related_info");
			return xml(x.close("news"));
		}
		case "author_report": {
			reports.add(message(user, p, "item_no", "subject", "content"));
			return result(1);
		}
		case "contactus": {
			if (v(p, "content").isEmpty())
				return result(0);
			contacts.add(message(user, p, "subject", "content"));
			return result(1);
		}
		default:
			return notFound();
		}
	}

	static boolean isEndpoint(String name) {
		return Set.of("catelist", "recomm", "search", "top", "latest", "newtop", "detail", "comment", "add_comment",
				"related_items", "related", "already_item", "install", "uninstall", "download", "flow_subtit",
				"author_report", "contactus").contains(name);
	}

	/** The lower-cased cust_id when cust_id and passwd match a user that may sign in, else null. */
	private String user(Map<String, String> p) {
		String id = v(p, "cust_id").toLowerCase(Locale.ROOT);
		Map<String, String> u = users.get(id);
		return u != null && u.get("passwd").equals(p.getOrDefault("passwd", "")) && !"1".equals(u.get("limit")) ? id
				: null;
	}

	private static String v(Map<String, String> p, String key) {
		return p.getOrDefault(key, "").trim();
	}

	private static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The request's date (epoch ms, as the app sends it), or now. */
	private static long millis(Map<String, String> p) {
		long ms = num(v(p, "date"));
		return ms > 0 ? ms : System.currentTimeMillis();
	}

	private static String day(long ms) {
		return DAY.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
	}

	private static String catName(Map<String, String> c, String key) {
		String s = c.getOrDefault(key, "");
		return s.isEmpty() ? c.getOrDefault("name", "") : s;
	}

	private Map<String, String> message(String user, Map<String, String> p, String... keys) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("cust_id", user);
		for (String k : keys)
			m.put(k, p.getOrDefault(k, ""));
		m.put("date", String.valueOf(Instant.now().getEpochSecond()));
		return m;
	}

	/** Apps in data order, in category cat or below it ("" = all), matching keyword if one is given. */
	private List<Map<String, String>> select(String cat, String keyword) {
		Set<String> in = new HashSet<>();
		if (!cat.isEmpty()) {
			in.add(cat);
			for (boolean grew = true; grew;) {
				grew = false;
				for (Map<String, String> c : cats)
					if (in.contains(c.get("parent")) && in.add(c.get("id")))
						grew = true;
			}
		}
		String kw = keyword.toLowerCase(Locale.ROOT);
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> a : apps.values())
			if ((cat.isEmpty() || in.contains(a.get("category"))) && (kw.isEmpty() || (a.get("item_name") + "\n"
					+ a.get("author") + "\n" + a.get("author_name") + "\n" + a.get("note")).toLowerCase(Locale.ROOT).contains(kw)))
				l.add(a);
		return l;
	}

	/** An app's comments, newest first. */
	private List<Map<String, String>> commentsOf(String item) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> c : comments)
			if (c.get("item").equals(item))
				l.add(c);
		l.sort(Comparator.comparingLong((Map<String, String> c) -> -num(c.get("date"))).thenComparingLong(c -> -num(c.get("seq"))));
		return l;
	}

	/** Records st_recno..records (1-based, inclusive), at most PAGE_MAX of them. */
	static <T> List<T> page(List<T> l, Map<String, String> p) {
		int st = (int) Math.max(1, num(v(p, "st_recno")));
		long last = p.containsKey("records") && !v(p, "records").isEmpty() ? num(v(p, "records")) : st + PAGE_MAX - 1;
		last = Math.min(Math.min(last, st + PAGE_MAX - 1), l.size());
		return last < st ? List.of() : new ArrayList<>(l.subList(st - 1, (int) last));
	}

	private Reply appList(List<Map<String, String>> l) {
		Xml x = new Xml().open("applist").el("status", 1);
		for (Map<String, String> a : l)
			fields(x.open("itemlist"), a).close("itemlist");
		return xml(x.close("applist"));
	}

	private static Xml fields(Xml x, Map<String, String> app) {
		for (String f : LIST_FIELDS)
			x.el(f, app.get(f));
		return x;
	}

	/** A small zip standing in for the app's APK: one text entry naming the package and version. */
	static byte[] apk(Map<String, String> app) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos)) {
			ZipEntry e = new ZipEntry("stand-in.txt");
			e.setTime(1704067200000L);
			z.putNextEntry(e);
			z.write(("Stand-in package made by stubs/StoreServer (not a real APK)\nitem_no=" + app.get("item_no")
					+ "\npackage=" + app.get("package_name") + "\nversion=" + app.get("item_ver") + "\n")
					.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bos.toByteArray();
	}

	/** A plain 96x96 square whose colour depends on the path. */
	static byte[] png(String path) {
		BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f);
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", bos);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bos.toByteArray();
	}

	static String[] concat(String[] a, String[] b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static List<Map<String, String>> copy(List<Map<String, String>> l) {
		List<Map<String, String>> r = new ArrayList<>();
		for (Map<String, String> m : l)
			r.add(new LinkedHashMap<>(m));
		return r;
	}

	/** A tiny XML writer: elements without attributes, text escaped, invalid XML characters dropped. */
	static final class Xml {
		final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		Xml open(String name) {
			b.append('<').append(name).append('>');
			return this;
		}

		Xml close(String name) {
			b.append("</").append(name).append(">\n");
			return this;
		}

		Xml el(String name, Object value) {
			open(name);
			String s = String.valueOf(value);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&' -> b.append("&amp;");
				case '<' -> b.append("&lt;");
				case '>' -> b.append("&gt;");
				case '"' -> b.append("&quot;");
				case '\'' -> b.append("&apos;");
				default -> {
					if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF || c == '\t' || c == '\n' || c == '\r')
						b.append(c);
				}
				}
			}
			b.append("</").append(name).append('>');
			return this;
		}
	}
}
