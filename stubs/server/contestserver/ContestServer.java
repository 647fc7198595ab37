/*
 * Stand-in for the contest server the app reaches at Config.getServer_url() (login.php,
 * get_current_games.php, submit_prono.php, get_rankings.php, ...): it answers each request in the
 * XML the app's code parses. What the app sends (accounts, sessions, predictions, follows,
 * preferences, push preferences, device ids) is kept in memory; the contests' games, rankings,
 * stats, prizes, rules, perfs and ads come from the files in stubs/server/data/; images are small
 * PNGs drawn here. JDK only (com.sun.net.httpserver), listening on 127.0.0.1.
 *
 * Start on its own (from the project's folder, after `mvn test-compile`):
 *   java -cp target/test-classes contestserver.ContestServer [port]     (none or 0 = a free port)
 * In a test: ContestServer s = ContestServer.start(0); Config.setServer_url(s.url()); ... s.stop();
 */
package contestserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each request in handle, which merges the query-string and form-body parameters into one
 * map. Paths under /img/ ending in .png get a drawn image, and any other *.php name goes, with its
 * parsed "xml" parameter, to answer under the server's lock. answer dispatches on that file name.
 * Accounts, sessions, follows, preferences and push settings live in the in-memory maps, while the
 * ranking, stats, prize and perf answers reread the pipe-separated data files on every call.
 * Offsets in the data count hours or days from base, so generated dates move with the clock. All
 * XML is built by string concatenation through el, which escapes element text.
 */
public class ContestServer implements HttpHandler {

	/**
	 * A member: follows holds the ids of followed members, and prefs maps a kind from PREF_KINDS
	 * to the keys chosen for it.
	 */
	public static class Account {
		public String id, name, email, password;
		public int views;
		public Set<String> follows = new LinkedHashSet<>();
		public Map<String, List<String>> prefs = new HashMap<>();
	}

	/**
	 * A prefs.txt row belongs to a kind when the row's first field is a prefix of the kind's name,
	 * as in the test kind.startsWith(r[0]).
	 */
	static final String[] PREF_KINDS = {"ps_game", "book", "like_qualaza", "sport"};
	/**
	 * Listed in this order by get_push_user_prefs.php; a key never set for a device answers "1".
	 */
	static final List<String> PUSH_KEYS = Arrays.asList("all", "lf7", "lf15", "parions", "challenge", "scol1", "scoldc",
			"scoeuro", "pmu", "relance_creation", "relance_j0", "relance_h1", "relance_j1", "relance_j3", "result", "lots",
			"follow", "newsletter", "partners");

	final File data;
	/**
	 * The construction time with minutes, seconds and milliseconds zeroed: 14:37:12.5 gives
	 * 14:00:00.000. The methods at, days, lot and perfs add their offsets to it.
	 */
	final long base;
	final HttpServer http;
	public final Map<String, Account> accounts = new LinkedHashMap<>(); // by id
	public final Map<String, String> sessions = new HashMap<>(); // session id -> user id
	/**
	 * rankings() skips a mode whose "contest|mode" key is in this set; rankingList does not
	 * consult it.
	 */
	public final Set<String> rankingsLeftOut = new LinkedHashSet<>(); // "contest|mode" get_rankings.php leaves out
	final Map<String, String> devices = new HashMap<>(); // device token or uid -> device id
	final Map<String, Map<String, String>> push = new HashMap<>(); // device id -> key -> 1|0
	public final Contests contests;
	String versionMessage = "", versionUrl = "";
	/**
	 * account() raises nextId past every numeric id it stores, so new accounts never take a loaded
	 * id; devices are numbered from 1.
	 */
	int nextId = 2, nextDevice = 1;

	/** Starts on 127.0.0.1; port 0 takes a free one. Data files: -Dcontestserver.data, else stubs/server/data. */
	public static ContestServer start(int port) throws IOException {
		// The default folder is a relative path, so it resolves against the working directory.
		return new ContestServer(port, new File(System.getProperty("contestserver.data", "stubs/server/data")));
	}

	ContestServer(int port, File data) throws IOException {
		this.data = data;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		base = c.getTimeInMillis();
		// users.txt columns are id, name, email, password, followed ids, views and sport keys; a
		// non-numeric views field counts as 0.
		for (String[] r : rows("users.txt")) {
			Account a = account(r[0], r[1], r[2], r[3]);
			a.follows.addAll(Contests.list(r[4]));
			a.views = num(r[5], 0);
			a.prefs.put("sport", Contests.list(r[6]));
		}
		// Members named in the rankings or stats only are members too (who don't log in here).
		for (String[] r : rows("rankings.txt"))
			for (String m : r[3].split(","))
				member(m.split(":")[0]);
		// Only "row" lines of stats.txt name a member, in their second field.
		for (String[] r : rows("stats.txt"))
			if (r[0].equals("row"))
				member(r[1]);
		contests = new Contests(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		// Exchanges run on a cached pool of daemon threads, so requests can overlap; answer itself
		// is serialized by the lock in handle.
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "contest-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** The address to give Config.setServer_url, ending with "/". */
	public String url() {
		// Reads the bound port, which for port 0 is the one the system picked.
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		// A delay of 0 closes at once, without waiting for exchanges in progress.
		http.stop(0);
	}

	/** register_device.php then answers with this new-version message (empty = none). */
	public synchronized void announceVersion(String message, String url) {
		versionMessage = message;
		versionUrl = url;
	}

	public static void main(String[] args) throws IOException {
		// A non-numeric port argument throws NumberFormatException.
		ContestServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Contest server stand-in at " + s.url());
	}

	// ---- data ----------------------------------------------------------------------------------

	List<String[]> rows(String file) {
		// Skips blank lines and lines starting with "#". The split limit of -1 keeps trailing
		// empty fields, so "a|b|" gives three fields, the last one empty.
		List<String[]> l = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					l.add(line.split("\\|", -1));
		} catch (IOException e) {
			// During a request this becomes a 500 from handle; during construction it makes start
			// fail.
			throw new IllegalStateException("contest data missing: " + new File(data, file).getAbsolutePath(), e);
		}
		return l;
	}

	/** Time at a number of hours from the stand-in's start (its hour). */
	long at(String hours) {
		// "1.5" gives base plus 5400000 ms; a negative value lands before base.
		return base + (long) (decimal(hours) * 3600000);
	}

	String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/** The time now; read through Date, as under Robolectric a direct System.currentTimeMillis() is its fake clock. */
	static long now() {
		return new Date().getTime();
	}

	/** Seconds until t, negative once passed. */
	int remaining(long t) {
		// Integer division truncates toward zero: 1.9 s left gives 1, and 1.9 s past gives -1.
		return (int) ((t - now()) / 1000);
	}

	/** Date at a number of days from the stand-in's start (negative = before). */
	String days(double days) {
		// days(-1.5) is 36 hours before base, formatted as yyyy-MM-dd HH:mm:ss.
		return date(base + (long) (days * 86400000));
	}

	static double decimal(String s) {
		return Double.parseDouble(s);
	}

	/**
	 * Counts back from the current date, not from base; 0 is this month, formatted as yyyy-MM.
	 */
	static String month(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -back);
		return new SimpleDateFormat("yyyy-MM").format(c.getTime());
	}

	/**
	 * Replaces any account with the same id. Id "7" raises nextId to at least 8, and a non-numeric
	 * id throws NumberFormatException.
	 */
	Account account(String id, String name, String email, String password) {
		Account a = new Account();
		a.id = id;
		a.name = name;
		a.email = email;
		a.password = password;
		accounts.put(id, a);
		nextId = Math.max(nextId, Integer.parseInt(id) + 1);
		return a;
	}

	void member(String name) {
		if (byName(name) == null)
			account(String.valueOf(nextId), name, name.replaceAll("\\W", "").toLowerCase() + "@example.org", UUID.randomUUID().toString());
	}

	Account account(String id) {
		// Trims the id; a null id gives null instead of throwing.
		return id == null ? null : accounts.get(id.trim());
	}

	/**
	 * Returns the first account, in insertion order, whose name equals the trimmed name ignoring
	 * case.
	 */
	Account byName(String name) {
		for (Account a : accounts.values())
			if (a.name.equalsIgnoreCase(name.trim()))
				return a;
		return null;
	}

	/**
	 * An unknown name gives "", which then shows up as an empty user_id and as the avatar url
	 * img/avatar_.png.
	 */
	String idOf(String name) {
		Account a = byName(name);
		return a == null ? "" : a.id;
	}

	Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email.equalsIgnoreCase(email.trim()))
				return a;
		return null;
	}

	/**
	 * Rescans all accounts on each call, counting those whose follows contain a's id.
	 */
	int followers(Account a) {
		int n = 0;
		for (Account o : accounts.values())
			n += o.follows.contains(a.id) ? 1 : 0;
		return n;
	}

	/** Ids of the members a user follows, with the user; null when no such user is given. */
	Set<String> followedBy(String id) {
		Account a = account(id);
		if (a == null)
			return null;
		// Works on a copy, so adding the user does not change their own follows.
		Set<String> s = new LinkedHashSet<>(a.follows);
		s.add(a.id);
		return s;
	}

	// ---- XML -----------------------------------------------------------------------------------

	static String esc(Object v) {
		// & is replaced first, so the entities made for < and > are not escaped again. Quotes are
		// left as they are, which suits element text. A null value gives "null".
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String el(String tag, Object v) {
		return "<" + tag + ">" + esc(v) + "</" + tag + ">";
	}

	static void el(StringBuilder b, String tag, Object v) {
		b.append(el(tag, v));
	}

	/** Text of the first element named tag under e, "" when none. */
	static String text(Element e, String tag) {
		NodeList nl = e == null ? null : e.getElementsByTagName(tag);
		// getElementsByTagName searches all descendants, not only children.
		return nl == null || nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	/**
	 * Collects every matching descendant in document order. A null element, such as a list element
	 * missing from the request, gives an empty list.
	 */
	static List<String> texts(Element e, String tag) {
		List<String> l = new ArrayList<>();
		NodeList nl = e == null ? null : e.getElementsByTagName(tag);
		for (int i = 0; nl != null && i < nl.getLength(); i++)
			l.add(nl.item(i).getTextContent().trim());
		return l;
	}

	/**
	 * A null string or any parse error gives null, which answer treats as a request without input.
	 */
	static Element parse(String xml) {
		try {
			return xml == null ? null
					: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
							.getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null, blank or non-numeric input gives dflt; the NullPointerException from trim() on null is
	 * caught too.
	 */
	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * status("x", null, "Done") gives <x><status>OK</status><message>Done</message></x>; a
	 * non-null error gives KO, with the error as the message.
	 */
	static String status(String tag, String error, String okMessage) {
		return "<" + tag + ">" + el("status", error == null ? "OK" : "KO") + el("message", error == null ? okMessage : error)
				+ "</" + tag + ">";
	}

	/**
	 * Every avatar has version 1 and points at img/avatar_<id>.png, which handle draws when it is
	 * requested.
	 */
	String avatar(String id) {
		return "<avatar>" + el("url", url() + "img/avatar_" + id + ".png") + el("version", 1) + "</avatar>";
	}

	/**
	 * With a null account all three counters are 0.
	 */
	String counters(Account a) {
		return el("nb_followed_users", a == null ? 0 : a.follows.size()) + el("nb_followers", a == null ? 0 : followers(a))
				+ el("nb_views", a == null ? 0 : a.views);
	}

	String userXml(Account a) {
		return "<user>" + el("username", a == null ? "" : a.name) + el("user_id", a == null ? "" : a.id) + counters(a)
				+ (a == null ? "" : avatar(a.id)) + "</user>";
	}

	/**
	 * a must not be null.
	 */
	String member(String tag, Account a) {
		return "<" + tag + ">" + el("username", a.name) + el("user_id", a.id) + el("nb_followers", followers(a))
				+ avatar(a.id) + "</" + tag + ">";
	}

	// ---- HTTP ----------------------------------------------------------------------------------

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			// Only the last path segment picks the answer, so /x/login.php is handled like
			// /login.php.
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> q = new HashMap<>();
			// Query parameters go in first, and form-body parameters with the same name then
			// overwrite them.
			form(q, ex.getRequestURI().getRawQuery(), "UTF-8");
			byte[] body = readAll(ex.getRequestBody());
			// String.valueOf turns a missing header into "null", which just fails the startsWith
			// check.
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			// Decoding as ISO-8859-1 maps each byte to one char; URLDecoder then applies the
			// declared charset (for example "UTF-8" from "...; charset=UTF-8") to the percent
			// escapes, or ISO-8859-1 when none is declared.
			if (body.length > 0 && type.startsWith("application/x-www-form-urlencoded"))
				form(q, new String(body, StandardCharsets.ISO_8859_1),
						type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1");
			String contentType = "text/xml; charset=UTF-8";
			byte[] out;
			if (path.startsWith("/img/") && name.endsWith(".png")) {
				out = png(name);
				contentType = "application/octet-stream";
			} else if (!name.endsWith(".php")) {
				out = ("<html><body>" + esc(path) + "</body></html>").getBytes(StandardCharsets.UTF_8);
				contentType = "text/html; charset=UTF-8";
			} else {
				String xml;
				// answer and the state it touches run one request at a time under this lock, which
				// announceVersion also takes.
				synchronized (this) {
					xml = answer(name, q, parse(q.get("xml")));
				}
				// answer returns null for an unknown .php name, and that becomes a 404.
				out = xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
			}
			if (out == null) {
				// A length of -1 sends no body.
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			// Any exception, including a missing data file, ends as a 500 after the stack trace is
			// printed.
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			// Runs on every path, including the early return after a 404.
			ex.close();
		}
	}

	/**
	 * Splits on "&", then at the first "=". A pair without "=" maps its name to "", and a later
	 * duplicate name replaces the earlier one. "a=1&b&a=%20x" gives a=" x" and b="".
	 */
	static void form(Map<String, String> q, String raw, String charset) throws IOException {
		if (raw == null)
			return;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), charset),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), charset));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Stops when read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** A plain image in a colour of its own: avatars 75x75, banners 320x50, others 80x80. */
	static byte[] png(String name) throws IOException {
		// "banner_x.png" gives 320x50, "avatar_3.png" 75x75, and any other name an 80x80 square.
		int w = name.startsWith("banner") ? 320 : name.startsWith("avatar") ? 75 : 80, h = name.startsWith("banner") ? 50 : w;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		// The hue comes from the low 8 bits of the name's hash, so a given name is always drawn in
		// the same colour.
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- requests ------------------------------------------------------------------------------

	String answer(String name, Map<String, String> q, Element in) throws IOException {
		// Shared by the cases: uid names the user a request is about, me is the user behind the
		// sid session, and start and limit page the lists, defaulting to 0 and 10.
		String uid = q.get("user_id"), contest = q.getOrDefault("concours_key", "");
		Account me = account(sessions.get(q.get("sid"))), a = account(uid);
		int start = num(q.get("start"), 0), limit = num(q.get("limit"), 10);
		switch (name) {
		case "login.php": {
			// The name matches ignoring case, but the password must match exactly. Each success
			// adds a 32-hex-character session and leaves the older ones valid.
			Account u = byName(text(in, "username"));
			if (u == null || !u.password.equals(text(in, "password")))
				return "<login_response>" + el("status", "LOGIN_FAILED") + el("message", "Pseudo ou mot de passe incorrect")
						+ "</login_response>";
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, u.id);
			return "<login_response>" + el("status", "LOGIN_SUCCESS") + el("message", "Bienvenue " + u.name)
					+ el("session_id", sid) + el("username", u.name) + el("user_id", u.id) + counters(u) + "</login_response>";
		}
		case "logout.php":
			// The session ends only if the sid belongs to the given user_id; the answer is OK
			// either way.
			if (me != null && me.id.equals(uid))
				sessions.remove(q.get("sid"));
			return status("logout_response", null, "");
		case "check_username.php":
			return status("check_username_response", nameError(text(in, "username")), "");
		case "check_user_email.php":
			return status("check_user_email_response", emailError(text(in, "email"), null), "");
		case "register_user.php": {
			String n = text(in, "username"), e = text(in, "email"), p = text(in, "password");
			// Checks the name, then the email, then the password, and keeps the first error. A new
			// account gets every "sport" row of prefs.txt as its sport prefs.
			String err = nameError(n);
			err = err != null ? err : emailError(e, null);
			err = err != null ? err : p.isEmpty() ? "Mot de passe manquant" : null;
			if (err == null) {
				Account u = account(String.valueOf(nextId), n.trim(), e, p);
				for (String[] r : rows("prefs.txt"))
					if (r[0].equals("sport"))
						u.prefs.computeIfAbsent("sport", k -> new ArrayList<>()).add(r[1]);
			}
			return status("register_user_response", err, "Inscription enregistrée.");
		}
		case "reset_password.php": {
			Account u = byName(text(in, "username"));
			// Only checks that the name and email belong to the same account; the stored password
			// is left unchanged.
			boolean ok = u != null && u.email.equalsIgnoreCase(text(in, "email"));
			return status("submit_prono_response", ok ? null : "L'email et le pseudo ne correspondent pas",
					"Un nouveau mot de passe vous a été envoyé par e-mail");
		}
		case "change_user_email.php": {
			// The app sends the user's id as sid here; a session id is taken as well.
			Account u = account(text(in, "user_id"));
			boolean allowed = u != null && (u.id.equals(q.get("sid")) || u.id.equals(sessions.get(q.get("sid"))));
			String root = in == null ? "" : in.getTagName();
			// The root element picks the action: change_password sets the password, and any other
			// root changes the email.
			if (root.equals("change_password")) {
				String p = text(in, "password");
				String err = !allowed ? "Vous devez être connecté" : p.isEmpty() ? "Mot de passe manquant" : null;
				if (err == null)
					u.password = p;
				return status("change_password_response", err, "Mot de passe modifié");
			}
			String e = text(in, "email");
			// Passing u as the owner lets a user resubmit their own address.
			String err = !allowed ? "Vous devez être connecté" : emailError(e, u);
			if (err == null)
				u.email = e.trim();
			return status("change_email_response", err, "Adresse e-mail modifiée");
		}
		case "get_user_email.php":
			return "<user>" + el("email", a == null ? "" : a.email) + "</user>";
		case "get_user_avatar.php":
			// An unknown user gets avatar 1.
			return "<user_avatar>" + avatar(a == null ? "1" : a.id) + "</user_avatar>";
		case "get_user_infos.php": {
			StringBuilder b = new StringBuilder("<user_infos><followed_user_ids>");
			if (a != null)
				for (String id : a.follows)
					el(b, "id", id);
			return b.append("</followed_user_ids>").append(avatar(uid)).append("</user_infos>").toString();
		}
		case "register_device.php": {
			// A device id the app sends back and that is known here stays; else one per uid or token.
			String key = q.getOrDefault("uid", q.getOrDefault("devicetoken", "")), id = q.get("deviceid");
			// The first call with uid u1 and no deviceid gets "1". A later call with uid u2 and
			// deviceid 1 keeps 1 and maps u2 to it as well. When both uid and devicetoken are
			// missing, the key is "".
			if (!devices.containsValue(id))
				id = devices.computeIfAbsent(key, k -> String.valueOf(nextDevice++));
			devices.put(key, id);
			return "<register><device>" + el("id", id) + "</device><newversion>" + el("message", versionMessage)
					+ el("url", versionUrl) + "</newversion></register>";
		}
		case "get_current_games.php":
			return "<current_games>" + el("username", a == null ? "" : a.name) + counters(a) + contests.current(uid)
					+ "</current_games>";
		case "get_coming_user_pronos.php":
			return contests.coming(contest, uid);
		case "get_day_coming_user_pronos.php":
			return contests.dayComing(contest, uid, q.getOrDefault("date", ""));
		case "get_last_user_pronos.php":
			return contests.last(contest, uid, start, limit, q.get("sort"));
		case "get_game_users_prono.php":
			return contests.gameUsersProno(q, start, limit);
		case "get_coming_games.php":
			return contests.comingGames(contest);
		case "get_game_infos.php":
			return contests.gameInfos(in);
		case "get_repartition.php":
			return contests.repartition(contest, q.get("game_key"));
		case "submit_prono.php": {
			// Needs a session and a parsed xml. The result of Contests.submit is used as the
			// error, with null meaning success.
			String err = me == null ? "Vous devez être connecté pour valider" : in == null ? "Pronostic vide" : contests.submit(me.id, in);
			return status("submit_prono_response", err, "Votre pronostic a bien été enregistré");
		}
		case "delete_user_prono.php":
			// When logged in, the answer is OK whatever the deletion found.
			if (me != null)
				contests.delete(me.id, text(in, "user_prono_id"));
			return status("delete_user_prono_response", me == null ? "Vous devez être connecté" : null, "");
		case "follow.php":
		case "unfollow.php": {
			Account other = account(text(in, "followed_user_id"));
			boolean follow = name.equals("follow.php");
			// Errors are checked in this order: no session, unknown member, self, then a repeat of
			// the current state. follow == contains(...) is true exactly for a follow while
			// already following or an unfollow while not following. follows changes only when
			// there is no error.
			String err = me == null ? "Vous devez être connecté" : other == null ? "Membre inconnu"
					: other == me ? "Vous ne pouvez pas vous suivre vous-même"
					: follow == me.follows.contains(other.id) ? (follow ? "Vous suivez déjà " : "Vous ne suivez pas ") + other.name
					: null;
			if (err == null && follow)
				me.follows.add(other.id);
			else if (err == null)
				me.follows.remove(other.id);
			return status("following_user_response", err,
					other == null ? "" : (follow ? "Vous suivez " : "Vous ne suivez plus ") + other.name);
		}
		case "get_followed_users.php": {
			StringBuilder b = new StringBuilder("<followed_users>").append(userXml(a));
			// Gives the page start to start+limit of user_id's followed ids, after the user's own
			// entry.
			List<String> ids = a == null ? new ArrayList<String>() : new ArrayList<>(a.follows);
			for (int i = start; i < ids.size() && i < start + limit; i++)
				b.append(member("followed_user", account(ids.get(i))));
			return b.append("</followed_users>").toString();
		}
		case "get_search_results.php":
		case "get_user_auto_completion.php": {
			// Prefix matches come first, then other substring matches, each in account order; an
			// empty term matches every member.
			String s = q.getOrDefault("username", "").trim().toLowerCase();
			List<Account> found = new ArrayList<>();
			for (Account u : accounts.values())
				if (u.name.toLowerCase().startsWith(s))
					found.add(u);
			for (Account u : accounts.values())
				if (!found.contains(u) && u.name.toLowerCase().contains(s))
					found.add(u);
			StringBuilder b = new StringBuilder("<users>");
			// Auto-completion gives at most 10 bare entries; the search gives the total count and
			// a page of member entries.
			if (name.startsWith("get_user_auto")) {
				for (int i = 0; i < found.size() && i < 10; i++)
					b.append("<user>").append(el("username", found.get(i).name)).append(el("user_id", found.get(i).id))
							.append("</user>");
			} else {
				el(b, "nb_users", found.size());
				for (int i = start; i < found.size() && i < start + limit; i++)
					b.append(member("user", found.get(i)));
			}
			return b.append("</users>").toString();
		}
		case "get_fiche_joueur.php":
			return fiche(a, contest);
		case "get_fiche_joueur_perfs.php":
			return perfs(a, contest);
		case "get_prefs_infos.php": {
			StringBuilder b = new StringBuilder("<prefs>");
			for (String kind : PREF_KINDS) {
				b.append("<").append(kind).append("_list>");
				// Rereads prefs.txt once for each kind.
				for (String[] r : rows("prefs.txt"))
					if (kind.startsWith(r[0]))
						b.append(prefItem(kind, r));
				b.append("</").append(kind).append("_list>");
			}
			return b.append("</prefs>").toString();
		}
		case "set_user_prefs.php":
			// Replaces each kind's list with the sent keys that exist in prefs.txt; a kind whose
			// list is absent ends up cleared.
			if (me != null && in != null)
				for (String kind : PREF_KINDS) {
					List<String> keys = new ArrayList<>();
					for (String k : texts((Element) in.getElementsByTagName(kind + "_list").item(0), kind))
						if (prefRow(kind, k) != null)
							keys.add(k);
					me.prefs.put(kind, keys);
				}
			return status("user_prefs_response", me == null ? "Vous devez être connecté" : null, "");
		case "get_push_user_prefs.php": {
			// An unknown device answers "1" for every key.
			Map<String, String> p = push.getOrDefault(q.getOrDefault("device_id", ""), new HashMap<String, String>());
			StringBuilder b = new StringBuilder("<settings>");
			for (String k : PUSH_KEYS)
				b.append("<setting>").append(el("key", k)).append(el("value", p.getOrDefault(k, "1"))).append("</setting>");
			return b.append("</settings>").toString();
		}
		case "set_push_user_prefs.php":
			// The device id is taken from the xml. Enables are applied before disables, so a key
			// sent in both lists ends as "0".
			if (me != null && in != null) {
				Map<String, String> p = push.computeIfAbsent(text(in, "device_id"), k -> new HashMap<>());
				for (String k : texts((Element) in.getElementsByTagName("enable_settings").item(0), "key"))
					p.put(k, "1");
				for (String k : texts((Element) in.getElementsByTagName("disable_settings").item(0), "key"))
					p.put(k, "0");
			}
			return status("push_user_prefs_response", me == null ? "Vous devez être connecté" : null, "");
		case "get_rankings.php":
			// With a "list" parameter, one mode's paged list; without it, the first ten members of
			// each mode.
			return q.containsKey("list") ? rankingList(contest, q, start, limit) : rankings(contest, q.get("followed_user_id"));
		case "get_users_stats.php":
			return stats(q.get("sort_key"), num(q.get("min_particip"), 0), start, limit);
		case "get_lots.php": {
			StringBuilder b = new StringBuilder("<lots>");
			// Reads the "lot" rows, then the "rule" rows, keeping those for this contest or "*".
			for (String[] r : rows("prizes.txt"))
				if (r[0].equals("lot") && (r[1].equals(contest) || r[1].equals("*")))
					b.append(lot(r, "", ""));
			b.append("<rules>");
			for (String[] r : rows("prizes.txt"))
				if (r[0].equals("rule") && (r[1].equals(contest) || r[1].equals("*")))
					b.append(el("title", r[2])).append(el("description", r[3]));
			return b.append("</rules></lots>").toString();
		}
		case "get_ads.php":
			// Removes comments that fit on one line (without DOTALL, "." does not match line
			// breaks) together with the whitespace after them, and points "{base}" at this server.
			return new String(Files.readAllBytes(new File(data, "ads.xml").toPath()), StandardCharsets.UTF_8)
					.replaceAll("<!--.*?-->\\s*", "").replace("{base}", url());
		case "pixel.php":
			return "<pixel/>";
		default:
			// Unknown names give null, which handle turns into a 404.
			return null;
		}
	}

	String nameError(String n) {
		// The trimmed name must be 4 to 18 letters, digits, spaces or hyphens: "Jo" fails and
		// "Jo-Jo 42" passes. It then must not equal an existing name, ignoring case.
		if (!n.trim().matches("[a-zA-Z0-9- ]{4,18}"))
			return "Le pseudo doit faire entre 4 et 18 lettres, chiffres, espaces ou tirets";
		return byName(n) != null ? "Ce pseudo est déjà utilisé" : null;
	}

	String emailError(String e, Account owner) {
		if (!e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "Adresse e-mail non valable";
		Account other = byEmail(e);
		return other != null && other != owner ? "Cette adresse e-mail est déjà utilisée" : null;
	}

	// ---- profile -------------------------------------------------------------------------------

	String[] prefRow(String kind, String key) {
		// Rereads prefs.txt on each call; the first matching row wins.
		for (String[] r : rows("prefs.txt"))
			if (kind.startsWith(r[0]) && r[1].equals(key))
				return r;
		return null;
	}

	String prefItem(String kind, String[] r) {
		String img = el("url_img", url() + "img/" + kind + "_" + r[1] + ".png");
		// ps_game items carry a key and an image, book items add a name and a link, and the other
		// kinds carry a key and a name.
		String body = kind.equals("ps_game") ? el("key", r[1]) + img
				: kind.equals("book") ? el("key", r[1]) + el("name", r[2]) + img + el("url", url() + r[3])
				: el("key", r[1]) + el("name", r[2]);
		return "<" + kind + ">" + body + "</" + kind + ">";
	}

	String lot(String[] r, String won, String contest) {
		// Row fields are kind, contest, title, price, start offset, end offset, description,
		// image, link. The start and end are whole days: a start offset of -2 gives the date two
		// days before base at 00:00:00, and the end date runs to 23:59:59.
		return "<lot>" + el("title", r[2]) + el("price", r[3]) + el("date_start", days(decimal(r[4])).substring(0, 10) + " 00:00:00")
				+ el("date_end", days(decimal(r[5])).substring(0, 10) + " 23:59:59") + el("description", r[6]) + el("date", won)
				+ el("concours", contest) + el("url", url() + r[8]) + el("url_img", url() + "img/" + r[7] + ".png") + "</lot>";
	}

	String fiche(Account a, String contest) {
		StringBuilder b = new StringBuilder("<fiche>").append(userXml(a)).append("<user_rankings>");
		// For "all", only the general ranking of six fixed contests is listed; otherwise all five
		// modes of the one contest are.
		List<String> keys = contest.equals("all") ? Arrays.asList("lf7", "lf15", "pmu", "scol1", "parions", "challenge")
				: Arrays.asList(contest);
		for (String c : keys)
			for (String mode : contest.equals("all") ? Arrays.asList("general") : Arrays.asList("general", "month", "winnings", "game", "period")) {
				String[] line = current(c, mode);
				if (line == null)
					continue;
				String[] m = null;
				int rank = -1;
				List<String[]> members = members(line, null);
				// The last match is kept, so a name listed twice takes its later rank. A user
				// missing from the line gets rank -1 and zeros.
				for (int i = 0; i < members.size(); i++)
					if (a != null && members.get(i)[0].equalsIgnoreCase(a.name)) {
						m = members.get(i);
						rank = i + 1;
					}
				b.append("<user_ranking>").append(el("mode", mode)).append(el("ranking", rank))
						.append(el("particip", m == null ? 0 : m[2])).append(el("progression", m == null ? 0 : m[3]))
						.append(el("nb_points", m == null ? 0 : m[1])).append(el("winnings", m == null ? 0 : m[4]))
						.append(el("concours_key", c));
				if (mode.equals("month"))
					el(b, "month", month(num(line[2], 0)));
				if (mode.equals("period"))
					el(b, "short_title", line[2].split(":")[1]);
				if (mode.equals("game"))
					b.append("<game>").append(el("game_key", line[2])).append(el("short_title", gameTitle(c, line[2])))
							.append("</game>");
				b.append("</user_ranking>");
			}
		b.append("</user_rankings><gains_list>");
		for (String kind : new String[] {"solo", "group"}) {
			b.append("<").append(kind).append(">");
			// gain rows: name, kind (solo or group), contest, price, and days ago.
			for (String[] r : rows("prizes.txt"))
				if (r[0].equals("gain") && a != null && r[1].equalsIgnoreCase(a.name) && r[2].equals(kind))
					b.append("<gain>").append(el("date", days(-decimal(r[5])))).append(el("concours", r[3])).append(el("price", r[4]))
							.append("</gain>");
			b.append("</").append(kind).append(">");
		}
		b.append("</gains_list><lots_won_list>");
		// won rows give name, contest, lot title and days ago, and are joined to lot rows by
		// title.
		for (String[] w : rows("prizes.txt"))
			if (w[0].equals("won") && a != null && w[1].equalsIgnoreCase(a.name))
				for (String[] r : rows("prizes.txt"))
					if (r[0].equals("lot") && r[2].equals(w[3]))
						b.append(lot(r, days(-decimal(w[4])), w[2]));
		b.append("</lots_won_list><user_prefs>");
		for (String kind : PREF_KINDS) {
			b.append("<").append(kind).append("_list>");
			if (a != null)
				for (String k : a.prefs.getOrDefault(kind, new ArrayList<String>()))
					b.append(prefItem(kind, prefRow(kind, k)));
			b.append("</").append(kind).append("_list>");
		}
		return b.append("</user_prefs></fiche>").toString();
	}

	String perfs(Account a, String contest) {
		StringBuilder stats = new StringBuilder(), points = new StringBuilder(), months = new StringBuilder();
		for (String[] r : rows("perfs.txt")) {
			// Rows are kind, name, contest or "*", then the kind's fields; point dates are counted
			// in days before base and printed as dd-MM-yy.
			if (a == null || !r[1].equalsIgnoreCase(a.name) || !(r[2].equals(contest) || r[2].equals("*")))
				continue;
			if (r[0].equals("stat"))
				stats.append("<stats>").append(el("name", r[3])).append(el("value", r[4])).append(el("key", r[5])).append("</stats>");
			else if (r[0].equals("point"))
				points.append("<point>").append(el("date", new SimpleDateFormat("dd-MM-yy").format(new Date(base - (long) (decimal(r[3]) * 86400000))))).append(el("bilan", r[4])).append("</point>");
			else if (r[0].equals("month"))
				months.append("<month_ranking>").append(el("month", month(num(r[3], 0)))).append(el("ranking", r[4]))
						.append("</month_ranking>");
		}
		return "<perfs><stats_list>" + stats + "</stats_list><graphic>" + points + "</graphic><month_rankings>" + months
				+ "</month_rankings></perfs>";
	}

	// ---- rankings and stats --------------------------------------------------------------------

	/** Lines of rankings.txt for a contest and mode; contest "*" ones when it has none of its own. */
	List<String[]> rankLines(String contest, String mode) {
		List<String[]> own = new ArrayList<>(), any = new ArrayList<>();
		for (String[] r : rows("rankings.txt"))
			if (r[1].equals(mode))
				(r[0].equals(contest) ? own : r[0].equals("*") ? any : new ArrayList<String[]>()).add(r);
		// Mode "game" has no fallback: a contest without game lines of its own gets none, not the
		// "*" ones.
		return own.isEmpty() && !mode.equals("game") ? any : own;
	}

	/** The line shown first: this month, the latest game, the first period. */
	String[] current(String contest, String mode) {
		List<String[]> l = rankLines(contest, mode);
		if (l.isEmpty())
			return null;
		// A month line whose value is 0 is the current month; when there is none, the first line
		// is used.
		if (mode.equals("month"))
			for (String[] r : l)
				if (num(r[2], 0) == 0)
					return r;
		return mode.equals("game") ? l.get(l.size() - 1) : l.get(0);
	}

	/** Members of a ranking line (name, points, particip, progression, winnings) with their rank, filtered. */
	List<String[]> members(String[] line, Set<String> only) {
		List<String[]> l = new ArrayList<>();
		String[] all = line[3].split(",");
		for (int i = 0; i < all.length; i++) {
			String[] m = all[i].split(":");
			// only holds ids, so each name goes through idOf. The rank is the position in the full
			// line, so filtering leaves gaps: following only the third member still yields rank 3.
			if (only == null || only.contains(idOf(m[0])))
				l.add(new String[] {m[0], m[1], m[2], m[3], m[4], String.valueOf(i + 1)});
		}
		return l;
	}

	String userRanking(String[] m) {
		String id = idOf(m[0]);
		return "<user_ranking>" + el("username", m[0]) + el("user_id", id) + el("ranking", m[5]) + el("progression", m[3])
				+ el("particip", m[2]) + el("nb_points", m[1]) + el("winnings", m[4]) + avatar(id) + "</user_ranking>";
	}

	String gameTitle(String contest, String key) {
		Contests.Game g = contests.game(contest, key);
		return g == null ? key : g.title;
	}

	String rankings(String contest, String followed) {
		StringBuilder b = new StringBuilder("<rankings>");
		for (String mode : new String[] {"general", "month", "winnings", "game", "period"}) {
			String[] line = current(contest, mode);
			// The mode is skipped when it has no line or is listed in rankingsLeftOut.
			if (line == null || rankingsLeftOut.contains(contest + "|" + mode))
				continue;
			b.append("<ranking>").append(el("mode", mode));
			if (mode.equals("month"))
				el(b, "month", month(num(line[2], 0)));
			if (mode.equals("game"))
				b.append("<game>").append(el("title", gameTitle(contest, line[2]))).append(el("game_key", line[2])).append("</game>");
			if (mode.equals("period"))
				b.append(el("short_title", line[2].split(":")[1])).append(el("period_key", line[2].split(":")[0]));
			// followedBy gives null for a missing or unknown user, which leaves the ranking
			// unfiltered.
			List<String[]> members = members(line, followedBy(followed));
			for (int i = 0; i < members.size() && i < 10; i++)
				b.append(userRanking(members.get(i)));
			b.append("</ranking>");
		}
		return b.append("</rankings>").toString();
	}

	String rankingList(String contest, Map<String, String> q, int start, int limit) {
		String mode = q.getOrDefault("ranking_mode", "general");
		List<String[]> lines = rankLines(contest, mode);
		String[] line = current(contest, mode);
		// Starts from the current line and switches to the line matching the requested month
		// (yyyy-MM), game_key or period_key; if several match, the last one wins.
		for (String[] r : lines)
			if (mode.equals("month") && month(num(r[2], 0)).equals(q.get("month")) || mode.equals("game") && r[2].equals(q.get("game_key"))
					|| mode.equals("period") && r[2].split(":")[0].equals(q.get("period_key")))
				line = r;
		List<String[]> members = line == null ? new ArrayList<String[]>() : members(line, followedBy(q.get("followed_user_id")));
		StringBuilder b = new StringBuilder("<rankings>");
		el(b, "nb_users", members.size());
		if (mode.equals("month") && line != null) {
			b.append("<month_list>");
			List<String[]> old = new ArrayList<>(lines);
			// Sorts by months back, descending, so backs 0, 2, 1 list as 2, 1, 0, oldest first.
			old.sort((x, y) -> num(y[2], 0) - num(x[2], 0));
			for (String[] r : old)
				el(b, "month", month(num(r[2], 0)));
			b.append("</month_list>").append(el("month", month(num(line[2], 0))));
		}
		if (mode.equals("period") && line != null) {
			b.append("<period_list>");
			for (String[] r : lines)
				b.append("<period>").append(el("short_title", r[2].split(":")[1])).append(el("period_key", r[2].split(":")[0]))
						.append("</period>");
			b.append("</period_list>").append(el("short_title", line[2].split(":")[1]))
					.append(el("period_key", line[2].split(":")[0]));
		}
		b.append("<users_ranking>");
		for (int i = start; i < members.size() && i < start + limit; i++)
			b.append(userRanking(members.get(i)));
		b.append("</users_ranking>");
		if (mode.equals("game") && line != null) {
			b.append("<game_list>");
			for (String[] r : lines)
				b.append("<game>").append(el("title", gameTitle(contest, r[2]))).append(el("game_key", r[2])).append("</game>");
			b.append("</game_list><game>").append(el("title", gameTitle(contest, line[2]))).append(el("game_key", line[2]))
					.append("</game>");
		}
		return b.append("</rankings>").toString();
	}

	String stats(String sort, int minParticip, int start, int limit) {
		StringBuilder b = new StringBuilder(), sorts = new StringBuilder("<sort_list>"), titles = new StringBuilder("<titles>");
		List<String> keys = new ArrayList<>();
		List<String[]> rows = new ArrayList<>();
		int max = 0;
		for (String[] r : rows("stats.txt")) {
			if (r[0].equals("sort")) {
				keys.add(r[1]);
				sorts.append("<sort>").append(el("key", r[1])).append(el("name", r[2])).append("</sort>");
			} else if (r[0].equals("titles")) {
				for (int i = 1; i < r.length; i++)
					el(titles, "title", r[i]);
			} else if (r[0].equals("row")) {
				max = Math.max(max, num(r[2], 0));
				if (num(r[2], 0) >= minParticip)
					rows.add(r);
			}
		}
		// The sort key's position among the "sort" rows picks the column: the second key sorts by
		// r[3]. An unknown key falls back to the first value column.
		int col = Math.max(keys.indexOf(sort), 0) + 2;
		// Sorts in descending order, so every value in the chosen column must parse as a number.
		rows.sort((x, y) -> Double.compare(Double.parseDouble(y[col]), Double.parseDouble(x[col])));
		el(b, "nb_stats", rows.size());
		// The maximum participation is taken over all rows, before the minParticip filter.
		el(b, "nb_max_particip", max);
		b.append(sorts).append("</sort_list>").append(titles).append("</titles>");
		for (int i = start; i < rows.size() && i < start + limit; i++) {
			String[] r = rows.get(i);
			String id = idOf(r[1]);
			// Three values per user, the second followed by " %".
			b.append("<user_stats><user>").append(el("username", r[1])).append(el("user_id", id)).append(avatar(id))
					.append("</user><stats>").append(el("value", r[2])).append(el("value", r[3] + " %"))
					.append(el("value", r[4])).append("</stats></user_stats>");
		}
		return "<users_stats>" + b + "</users_stats>";
	}
}
