/*
 * Part of the contest-server stand-in (see ContestServer.java): the contests' games (data/games.txt,
 * data/ps_matches.txt), the predictions members make on them (data/pronos.txt at start, then
 * submit_prono.php / delete_user_prono.php, kept in memory) and the XML the app reads about them.
 */
package contestserver;

import static contestserver.ContestServer.el;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps every game, PS match and prono in three lists that the constructor fills once. The request
 * methods read these lists and build XML strings with ContestServer.el. After construction, only
 * submit, submitPs and delete change the prono list, and nothing here changes the games or the PS
 * matches.
 */
public class Contests {

	/**
	 * One match. LF and score games get theirs from match(); PS matches come from ps_matches.txt.
	 * Result stays "" until played. An LF result is compared as a 1/n/2 letter, while score and PS
	 * results are read as "h-a".
	 */
	static class Match {
		String id, home, away, result = "", sport = "";
		long time;
		List<String[]> bets = new ArrayList<>(); // PS: type, param, number on the grid, odds 1/N/2
	}

	/**
	 * One game of a contest, found by contest plus key. Close is the instant given by srv.at,
	 * which open(), current() and the remaining times compare with ContestServer.now().
	 */
	static class Game {
		String contest, key, title, shortTitle = "", city = "", reunion = "", number = "";
		long close;
		/**
		 * Only score games use these two: the points for an exact score and the points for the
		 * right outcome alone.
		 */
		int ptsScore, ptsResult;
		List<Match> matches = new ArrayList<>();
		/**
		 * Horse number h is horses.get(h - 1). Arrival is in finishing order, which repartition
		 * turns into 5 points for first, 4 for second and so on.
		 */
		List<String> horses = new ArrayList<>(), nonRunners = new ArrayList<>(), arrival = new ArrayList<>();
	}

	/**
	 * One member's prono, or one PS ticket. Which of picks, systems and bets is filled depends on
	 * the contest, and id is the handle that delete() compares with.
	 */
	public static class Prono {
		public int id;
		public String user, contest, game, comment = "";
		public long time;
		public List<String> picks = new ArrayList<>(); // lf: 1n per match; pmu: horse; sco: id:h-a/h-a
		public List<String[]> systems = new ArrayList<>(); // PS: nb_system_match, nb_played_match, gpm, bet_amount
		public List<String[]> bets = new ArrayList<>(); // PS: match_id, num_match, type, value, param, odds
	}

	final ContestServer srv;
	final List<Game> games = new ArrayList<>();
	final List<Match> psMatches = new ArrayList<>();
	public final List<Prono> pronos = new ArrayList<>();
	/**
	 * Next prono id. Ids start at 1 and only go up, so a replaced or deleted prono's id is never
	 * given again.
	 */
	int nextProno = 1;

	/**
	 * Loads games.txt, then ps_matches.txt, then pronos.txt through srv.rows. Each row is an array
	 * of columns, and the contest in column 0 decides how the rest of a games.txt row is read.
	 */
	Contests(ContestServer srv) {
		this.srv = srv;
		for (String[] r : srv.rows("games.txt")) {
			Game g = new Game();
			g.contest = r[0];
			g.key = r[1];
			g.title = r[2];
			g.close = srv.at(r[3]);
			// LF row: column 4 holds the matches, separated by ";".
			if (lf(g.contest)) {
				for (String m : r[4].split(";"))
					g.matches.add(match(m));
			} else if (g.contest.equals("pmu")) {
				g.city = r[4];
				g.reunion = r[5];
				g.number = r[6];
				g.horses = list(r[7]);
				g.nonRunners = list(r[8]);
				g.arrival = list(r.length > 9 ? r[9] : "");
			} else if (sco(g.contest)) {
				g.shortTitle = r[4];
				g.ptsScore = Integer.parseInt(r[5]);
				g.ptsResult = Integer.parseInt(r[6]);
				for (String m : r[7].split(";"))
					g.matches.add(match(m));
			}
			games.add(g);
		}
		// PS match row: id, sport, home, away, time, result, then its offered bets separated by
		// ";" with their fields separated by ":".
		for (String[] r : srv.rows("ps_matches.txt")) {
			Match m = new Match();
			m.id = r[0];
			m.sport = r[1];
			m.home = r[2];
			m.away = r[3];
			m.time = srv.at(r[4]);
			m.result = r[5];
			for (String b : r[6].split(";"))
				m.bets.add(b.split(":"));
			psMatches.add(m);
		}
		// Pronos on file give only picks. The member's name goes through srv.idOf, so p.user holds
		// the same kind of value that submit gets. Score picks such as "12:1-0/2-2" are split on
		// ";", and the others on ",".
		for (String[] r : srv.rows("pronos.txt")) {
			Prono p = new Prono();
			p.user = srv.idOf(r[0]);
			p.contest = r[1];
			p.game = r[2];
			p.time = srv.at(r[3]);
			p.picks = Arrays.asList(r[4].split(sco(p.contest) ? ";" : ","));
			p.id = nextProno++;
			pronos.add(p);
		}
	}

	/**
	 * Reads "id@time:home/away=result", where the "id@time:" part and the "=result" part are
	 * optional. For example, "7@T:Lyon/Nice=2-1" gives id 7, time srv.at("T"), home Lyon, away
	 * Nice and result 2-1, while "Lyon/Nice=1" gives a match with no id and result 1. An '@' at
	 * index 0 is not taken as an id.
	 */
	Match match(String s) {
		Match m = new Match();
		int at = s.indexOf('@'), colon = s.indexOf(':');
		if (at > 0) {
			m.id = s.substring(0, at);
			m.time = srv.at(s.substring(at + 1, colon));
			s = s.substring(colon + 1);
		}
		// A limit of 2 keeps any later "=" inside the result. Without "=", result keeps its
		// default "".
		String[] t = s.split("=", 2), ha = t[0].split("/");
		m.home = ha[0];
		m.away = ha[1];
		if (t.length > 1)
			m.result = t[1];
		return m;
	}

	static List<String> list(String s) {
		// An empty column gives an empty list rather than the one-element [""] that "".split(",")
		// would give.
		return s.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(s.split(",")));
	}

	/**
	 * Exactly lf7 and lf15. sco() accepts any key starting with "sco", and ps() accepts parions
	 * and challenge.
	 */
	static boolean lf(String c) {
		return c.equals("lf7") || c.equals("lf15");
	}

	static boolean sco(String c) {
		return c.startsWith("sco");
	}

	static boolean ps(String c) {
		return c.equals("parions") || c.equals("challenge");
	}

	Game game(String contest, String key) {
		// First game in file order with this contest and key, or null.
		for (Game g : games)
			if (g.contest.equals(contest) && g.key.equals(key))
				return g;
		return null;
	}

	List<Game> games(String contest, boolean open) {
		List<Game> l = new ArrayList<>();
		// Keeps file order, and only the games whose open() equals the flag.
		for (Game g : games)
			if (g.contest.equals(contest) && open(g) == open)
				l.add(g);
		return l;
	}

	/** A score game stays open while one of its matches has not started. */
	boolean open(Game g) {
		// A score game also stays open while its close is still ahead, even when every match has
		// started. For any other game, only close decides.
		if (sco(g.contest))
			for (Match m : g.matches)
				if (m.time > ContestServer.now())
					return true;
		return g.close > ContestServer.now();
	}

	Match psMatch(String id) {
		// Null for an unknown id.
		for (Match m : psMatches)
			if (m.id.equals(id))
				return m;
		return null;
	}

	public Prono prono(String user, String contest, String game) {
		// First prono in list order for this member and game, or null.
		for (Prono p : pronos)
			if (p.user.equals(user) && p.contest.equals(contest) && p.game.equals(game))
				return p;
		return null;
	}

	List<Prono> pronos(String contest, String game) {
		List<Prono> l = new ArrayList<>();
		// A null game takes every prono of the contest. PS callers use this because their tickets
		// are not grouped by game.
		for (Prono p : pronos)
			if (p.contest.equals(contest) && (game == null || p.game.equals(game)))
				l.add(p);
		return l;
	}

	// ---- results -------------------------------------------------------------------------------

	/** 1, n or 2 for a played score "h-a" (handicap added to the home side), "" when not played. */
	static String outcome(String score, String param) {
		// An unplayed match gives "", which never equals a bet value. For example, "1-1" with
		// param "1" gives h = 2 and a = 1, so the outcome is "1". A null or empty param adds
		// nothing.
		if (score.isEmpty())
			return "";
		String[] s = score.split("-");
		int h = Integer.parseInt(s[0]) + (param == null || param.isEmpty() ? 0 : Integer.parseInt(param));
		int a = Integer.parseInt(s[1]);
		return h > a ? "1" : h == a ? "n" : "2";
	}

	/** Score as a prono button shows it: 0, 1, 2 or + for three goals and more. */
	static String goals(String n) {
		// "4" becomes "+", and "2" stays "2". This matches the 0/1/2/+ values that submit accepts.
		return Integer.parseInt(n) > 2 ? "+" : n;
	}

	/** Points of a prono: LF = results found, PMU = horses of the arrival picked, SCO = per match. */
	int points(Game g, Prono p) {
		int pts = 0;
		// LF pairs results and picks by position and scores 1 per match whose pick contains the
		// result. For example, result "n" with pick "1n" counts.
		if (lf(g.contest)) {
			for (int i = 0; i < g.matches.size() && i < p.picks.size(); i++) {
				String r = g.matches.get(i).result;
				if (!r.isEmpty() && p.picks.get(i).contains(r))
					pts++;
			}
		} else if (g.contest.equals("pmu")) {
			// A point for each picked horse found anywhere in the arrival; order is not checked.
			for (String h : p.picks)
				if (g.arrival.contains(h))
					pts++;
		} else {
			// Per match, an exact pair gives ptsScore only, because result is reset before the
			// break. Otherwise ptsResult is given once if any pair has the right outcome, with "+"
			// read as 3. For example, with 3 and 1 points, result "2-0" and pairs "1-0/2-0", the
			// first pair sets result and the second is exact, so the match gives 3, not 4.
			for (Match m : g.matches) {
				String scores = scores(p, m.id);
				if (m.result.isEmpty() || scores == null)
					continue;
				String[] r = m.result.split("-");
				// The result is capped like a button, so "4-1" is compared as "+-1".
				String exact = goals(r[0]) + "-" + goals(r[1]);
				boolean result = false;
				for (String s : scores.split("/")) {
					if (s.equals(exact)) {
						pts += g.ptsScore;
						result = false;
						break;
					}
					String[] hs = s.split("-");
					result |= outcome(hs[0].replace("+", "3") + "-" + hs[1].replace("+", "3"), null).equals(outcome(m.result, null));
				}
				if (result)
					pts += g.ptsResult;
			}
		}
		return pts;
	}

	/** Rank among the game's pronos once a result is known, else -1. */
	int rank(Game g, Prono p) {
		// -1 with no prono, while the game is open, or before any result is known.
		if (p == null || open(g) || !played(g))
			return -1;
		// Rank is 1 plus the number of pronos with strictly more points, so ties share a rank.
		// Points 5, 5 and 3 rank 1, 1 and 3.
		int mine = points(g, p), rank = 1;
		for (Prono o : pronos(g.contest, g.key))
			if (points(g, o) > mine)
				rank++;
		return rank;
	}

	static boolean played(Game g) {
		// PMU counts as played once an arrival exists. Other games count once any one match has a
		// result.
		if (g.contest.equals("pmu"))
			return !g.arrival.isEmpty();
		for (Match m : g.matches)
			if (!m.result.isEmpty())
				return true;
		return false;
	}

	/** The prono's "h-a/h-a" scores for a score match, or null. */
	static String scores(Prono p, String matchId) {
		// The ":" in the prefix keeps match "1" from taking the picks of match "12". For example,
		// "12:1-0/2-2" gives "1-0/2-2" for "12".
		for (String s : p.picks)
			if (s.startsWith(matchId + ":"))
				return s.substring(matchId.length() + 1);
		return null;
	}

	// ---- XML of a user_prono -------------------------------------------------------------------

	String userProno(Game g, Prono p, String user) {
		// User is an XML fragment that is appended as is, or null to leave it out. A null prono
		// gives an empty date, ranking -1 and, for score games, 0 points.
		StringBuilder b = new StringBuilder("<user_prono>");
		el(b, "concours_key", g.contest);
		el(b, "game_key", g.key);
		el(b, "date_prono", p == null ? "" : srv.date(p.time));
		el(b, "ranking", rank(g, p));
		int rt = srv.remaining(g.close);
		if (lf(g.contest)) {
			el(b, "num_grid", g.key);
			el(b, "date", srv.date(g.close));
			gridFields(b, p, rt, "match_");
			b.append("<matchs>");
			for (Match m : g.matches)
				b.append("<match>").append(el("team_home", m.home)).append(el("team_away", m.away))
						.append(el("result", m.result.isEmpty() ? "?" : m.result)).append("</match>");
			b.append("</matchs>");
		} else if (g.contest.equals("pmu")) {
			pmuFields(b, g);
			gridFields(b, p, rt, "horse_");
			b.append("<non_partants>");
			for (String h : g.nonRunners)
				el(b, "horse", h);
			b.append("</non_partants><result>");
			for (String h : g.arrival)
				el(b, "horse", h);
			b.append("</result>");
		} else {
			el(b, "title", g.title);
			el(b, "short_title", g.shortTitle);
			el(b, "status", open(g) ? "open" : "closed");
			el(b, "nb_points", p == null ? 0 : points(g, p));
			el(b, "nb_points_score", g.ptsScore);
			el(b, "nb_points_result", g.ptsResult);
			b.append("<matchs>");
			for (Match m : g.matches) {
				// An unplayed score match shows -1 for each side.
				String[] r = m.result.isEmpty() ? new String[] {"-1", "-1"} : m.result.split("-");
				b.append("<match>");
				scoMatch(b, m);
				el(b, "remaining_time", srv.remaining(m.time));
				el(b, "score_home_result", r[0]);
				el(b, "score_away_result", r[1]);
				b.append("<scores>");
				String s = p == null ? null : scores(p, m.id);
				if (s != null)
					for (String pair : s.split("/")) {
						String[] ha = pair.split("-");
						b.append("<score>").append(el("score_home", ha[0])).append(el("score_away", ha[1])).append("</score>");
					}
				b.append("</scores></match>");
			}
			b.append("</matchs>");
		}
		if (user != null)
			b.append(user);
		return b.append("</user_prono>").toString();
	}

	/**
	 * Shared by userProno and gameInfos. The date written is the game's close.
	 */
	void pmuFields(StringBuilder b, Game g) {
		el(b, "date", srv.date(g.close));
		el(b, "name", g.title);
		el(b, "city", g.city);
		el(b, "reunion", g.reunion);
		el(b, "number", g.number);
		el(b, "nb_horses", g.horses.size());
	}

	/**
	 * Shared by userProno and gameInfos for score matches.
	 */
	void scoMatch(StringBuilder b, Match m) {
		el(b, "id", m.id);
		el(b, "team_home", m.home);
		el(b, "team_away", m.away);
		el(b, "date", srv.date(m.time));
	}

	/** A PS ticket: its systems, its bets each shown inside the PS game of its match. */
	String psProno(Prono p, String user) {
		StringBuilder b = new StringBuilder("<user_prono>");
		el(b, "user_prono_id", p.id);
		el(b, "concours_key", p.contest);
		el(b, "date_prono", srv.date(p.time));
		// Only the first system is written field by field, while total_bet_amount sums every
		// system through stake().
		String[] first = p.systems.isEmpty() ? new String[] {"0", "0", "0", "0"} : p.systems.get(0);
		el(b, "nb_system_match", first[0]);
		el(b, "nb_played_match", first[1]);
		el(b, "gpm", first[2]);
		el(b, "bet_amount", first[3]);
		el(b, "total_bet_amount", stake(p));
		el(b, "comment", p.comment);
		long firstMatch = Long.MAX_VALUE;
		boolean pending = false, won = true;
		// The ticket is pending while any match is unplayed. It is won only if every bet's
		// outcome, with its param as handicap, equals the posted value. For example, value "2"
		// with param "-1" on "1-1" gives h = 0 and a = 1, which is "2", so that bet is won.
		for (String[] bet : p.bets) {
			Match m = psMatch(bet[0]);
			firstMatch = Math.min(firstMatch, m.time);
			pending |= m.result.isEmpty();
			won &= !m.result.isEmpty() && outcome(m.result, bet[4]).equals(bet[3]);
		}
		// Winnings are the first system's gpm only when settled and won. nb_points is -1 while
		// pending, 1 if won and 0 if lost.
		el(b, "winnings", !pending && won ? first[2] : "0");
		el(b, "nb_points", pending ? -1 : won ? 1 : 0);
		el(b, "date_first_match", srv.date(firstMatch));
		// Becomes -1 once the earliest match has started.
		el(b, "remaining_time_first_match", firstMatch > ContestServer.now() ? srv.remaining(firstMatch) : -1);
		b.append("<matchs>");
		for (String[] bet : p.bets) {
			Match m = psMatch(bet[0]);
			// Each bet is shown inside its match with only the offer it took, plus the posted
			// value and odds.
			b.append(psGame("match", gameKey(p.contest), m, Collections.singletonList(offer(m, bet)), bet));
		}
		b.append("</matchs>");
		if (user != null)
			b.append(user);
		return b.append("</user_prono>").toString();
	}

	/** The bet offered on a match that a posted bet (match_id, num_match, type, ...) takes. */
	static String[] offer(Match m, String[] bet) {
		// The offer is matched by grid number (o[2] against bet[1]) and type (o[0] against
		// bet[2]). Null means the match does not offer it.
		for (String[] o : m.bets)
			if (o[2].equals(bet[1]) && o[0].equals(bet[2]))
				return o;
		return null;
	}

	/** Stake of a ticket: each system's amount times its number of combinations. */
	static int stake(Prono p) {
		int total = 0;
		// Builds the binomial coefficient C(n, k) step by step. Each step divides exactly, because
		// c*(n-i) is a product of i+1 consecutive integers. For example, k = 2, n = 3 and amount 2
		// gives c = 3, then 3, so the stake is 6. k = 0 gives one combination.
		for (String[] s : p.systems) {
			int k = Integer.parseInt(s[0]), n = Integer.parseInt(s[1]);
			long c = 1;
			for (int i = 0; i < k; i++)
				c = c * (n - i) / (i + 1);
			total += Integer.parseInt(s[3]) * c;
		}
		return total;
	}

	/**
	 * Tag "game" with a null pick lists what a match offers; tag "match" with the posted bet shows
	 * a ticket's bet.
	 */
	String psGame(String tag, String gameKey, Match m, List<String[]> offers, String[] pick) {
		StringBuilder b = new StringBuilder("<" + tag + ">");
		el(b, "game_key", gameKey);
		el(b, "match_id", m.id);
		el(b, "date", srv.date(m.time));
		el(b, "sport_id", m.sport);
		el(b, "team_home", m.home);
		el(b, "team_away", m.away);
		String[] r = m.result.isEmpty() ? new String[] {"-1", "-1"} : m.result.split("-");
		el(b, "result_home", r[0]);
		el(b, "result_away", r[1]);
		b.append("<bet_list>");
		for (String[] o : offers) {
			// Odds are stored as "1/N/2", one value for each outcome.
			String[] odds = o[3].split("/");
			b.append("<bet>");
			el(b, "num_match", o[2]);
			el(b, "type", o[0]);
			// A game offered reads "0" for no handicap (the ticket parses it); a prono keeps what was posted.
			el(b, "param", pick == null && o[1].isEmpty() ? "0" : o[1]);
			el(b, "odds_1", odds[0]);
			el(b, "odds_n", odds[1]);
			el(b, "odds_2", odds[2]);
			// Only a ticket's bet carries the chosen value and the odds it was taken at.
			if (pick != null) {
				el(b, "value", pick[3]);
				el(b, "odds", pick[5]);
			}
			b.append("</bet>");
		}
		return b.append("</bet_list></").append(tag).append(">").toString();
	}

	/** The open game of a PS contest, which its tickets belong to. */
	String gameKey(String contest) {
		// The first open game in file order, or "-1" when the contest has none.
		List<Game> open = games(contest, true);
		return open.isEmpty() ? "-1" : open.get(0).key;
	}

	boolean psComing(Prono p) {
		// True while any bet's match lacks a result; psProno marks such a ticket as pending.
		for (String[] bet : p.bets)
			if (psMatch(bet[0]).result.isEmpty())
				return true;
		return false;
	}

	// ---- requests ------------------------------------------------------------------------------

	String coming(String contest, String user) {
		StringBuilder b = new StringBuilder("<user_pronos>");
		// PS lists the member's unfinished tickets. Other contests list every open game, with the
		// member's prono or without one, so games not yet played by the member still appear.
		if (ps(contest)) {
			for (Prono p : pronos(contest, null))
				if (p.user.equals(user) && psComing(p))
					b.append(psProno(p, null));
		} else {
			for (Game g : games(contest, true))
				b.append(userProno(g, prono(user, contest, g.key), null));
		}
		return b.append("</user_pronos>").toString();
	}

	String dayComing(String contest, String user, String day) {
		StringBuilder b = new StringBuilder("<user_pronos>");
		// The day is matched as a prefix of srv.date(p.time). The ps() check makes any other
		// contest answer an empty list.
		for (Prono p : pronos(contest, null))
			if (p.user.equals(user) && ps(contest) && srv.date(p.time).startsWith(day))
				b.append(psProno(p, null));
		return b.append("</user_pronos>").toString();
	}

	/**
	 * The two sort keys offered. last and gameUsersProno act only on "points"; any other value
	 * sorts by date.
	 */
	static final String SORTS = "<sort_list><sort><name>Date</name><key>date-jeu</key></sort>"
			+ "<sort><name>Points</name><key>points</key></sort></sort_list>";

	/** Pronos of closed games (PS: finished tickets), newest game first, or by points. */
	String last(String contest, String user, int start, int limit, String sort) {
		List<String> items = new ArrayList<>();
		// Inserting at 0 reverses list order, so the newest ticket comes first.
		if (ps(contest)) {
			for (Prono p : pronos(contest, null))
				if (p.user.equals(user) && !psComing(p))
					items.add(0, psProno(p, null));
		} else {
			List<Game> closed = games(contest, false);
			if ("points".equals(sort))
				closed.sort((a, c) -> pointsOf(c, user) - pointsOf(a, user));
			else
				closed.sort((a, c) -> Long.compare(c.close, a.close));
			for (Game g : closed)
				if (prono(user, contest, g.key) != null)
					items.add(userProno(g, prono(user, contest, g.key), null));
		}
		// nb_pronos counts every item before paging. Then start and limit cut the page: 25 items
		// with start 20 and limit 10 give items 20 to 24.
		StringBuilder b = new StringBuilder();
		el(b, "nb_pronos", items.size());
		b.append(SORTS).append(srv.userXml(srv.account(user))).append("<user_pronos>");
		for (int i = start; i < items.size() && i < start + limit; i++)
			b.append(items.get(i));
		return "<last_user_pronos>" + b + "</user_pronos></last_user_pronos>";
	}

	int pointsOf(Game g, String user) {
		// 0 when the member has no prono on the game.
		Prono p = prono(user, g.contest, g.key);
		return p == null ? 0 : points(g, p);
	}

	/** Games whose pronos may be looked at: closed ones, newest first; a PS contest its open game. */
	List<Game> resultGames(String contest) {
		// PS contests offer their open games here, since their tickets are listed while games run;
		// other contests offer their closed games.
		List<Game> l = ps(contest) ? games(contest, true) : games(contest, false);
		l.sort((a, c) -> Long.compare(c.close, a.close));
		return l;
	}

	String gameUsersProno(Map<String, String> q, int start, int limit) {
		String contest = q.get("concours_key");
		List<Game> list = resultGames(contest);
		// Without game_key, the newest game of resultGames is used. For PS, the ticket list then
		// ignores the chosen game.
		Game g = q.containsKey("game_key") ? game(contest, q.get("game_key")) : list.isEmpty() ? null : list.get(0);
		List<Prono> ps = g == null ? new ArrayList<Prono>() : pronos(contest, ps(contest) ? null : g.key);
		// When srv.followedBy gives a set, only those members' pronos remain; a null set keeps
		// all.
		Set<String> only = srv.followedBy(q.get("followed_user_id"));
		if (only != null)
			ps.removeIf(p -> !only.contains(p.user));
		// Points sorting applies only outside PS, highest first, using g, the game that was
		// chosen. Otherwise the newest pronos come first.
		if ("points".equals(q.get("sort")) && !ps(contest))
			ps.sort((a, c) -> points(g, c) - points(g, a));
		else
			ps.sort((a, c) -> Long.compare(c.time, a.time));
		StringBuilder b = new StringBuilder("<game_users_prono>");
		el(b, "nb_pronos", ps.size());
		b.append(SORTS).append("<game_list>");
		for (Game o : list)
			b.append("<game>").append(el("game_key", o.key)).append(el("title", o.title)).append("</game>");
		b.append("</game_list><user_pronos>");
		for (int i = start; i < ps.size() && i < start + limit; i++) {
			Prono p = ps.get(i);
			// Each prono carries its owner's account XML from srv.userXml.
			String user = srv.userXml(srv.account(p.user));
			b.append(ps(contest) ? psProno(p, user) : userProno(g, p, user));
		}
		b.append("</user_pronos>");
		if (g != null)
			b.append("<game>").append(el("game_key", g.key)).append(el("title", g.title)).append("</game>");
		return b.append("</game_users_prono>").toString();
	}

	String comingGames(String contest) {
		StringBuilder b = new StringBuilder("<games>");
		String key = gameKey(contest);
		// Every PS match not yet started, with all its offers, under the contest's open game key.
		// Both PS contests read the same match list.
		for (Match m : psMatches)
			if (m.time > ContestServer.now())
				b.append(psGame("game", key, m, m.bets, null));
		return b.append("</games>").toString();
	}

	/** Static data of the games asked for, in the order asked, grouped by contest. */
	String gameInfos(Element in) {
		StringBuilder b = new StringBuilder("<game_infos>");
		String open = null;
		NodeList nl = in.getElementsByTagName("game");
		// Consecutive games of one contest share a group, and a change of contest closes the open
		// group. So lf7, pmu, lf7 gives three groups, with games_lf7 twice.
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String contest = ContestServer.text(e, "concours_key");
			if (!contest.equals(open)) {
				if (open != null)
					b.append("</games_").append(open).append(">");
				b.append("<games_").append(contest).append(">");
				open = contest;
			}
			Game g = game(contest, ContestServer.text(e, "game_key"));
			b.append("<game>");
			el(b, "concours_key", contest);
			el(b, "game_key", ContestServer.text(e, "game_key"));
			// A game that is not found keeps only the two keys as they were asked.
			if (g != null && lf(contest)) {
				el(b, "num_grid", g.key);
				el(b, "date", srv.date(g.close));
				b.append("<matchs>");
				for (Match m : g.matches)
					b.append("<match>").append(el("team_home", m.home)).append(el("team_away", m.away)).append("</match>");
				b.append("</matchs>");
			} else if (g != null && contest.equals("pmu")) {
				pmuFields(b, g);
			} else if (g != null) {
				el(b, "title", g.title);
				el(b, "short_title", g.shortTitle);
				b.append("<matchs>");
				for (Match m : g.matches) {
					b.append("<match>");
					scoMatch(b, m);
					b.append("</match>");
				}
				b.append("</matchs>");
			}
			b.append("</game>");
		}
		if (open != null)
			b.append("</games_").append(open).append(">");
		return b.append("</game_infos>").toString();
	}

	// ---- submitting --------------------------------------------------------------------------

	/** Stores the prono posted; returns the error message, or null when stored. */
	String submit(String user, Element in) {
		// Check order matters: a missing prono comes first, PS tickets leave before any game
		// lookup, then an unknown game, then a closed game, then the per-contest content.
		String contest = ContestServer.text(in, "concours_key");
		Element prono = (Element) in.getElementsByTagName("prono").item(0);
		if (prono == null)
			return "Pronostic vide";
		if (ps(contest))
			return submitPs(user, contest, prono);
		Game g = game(contest, ContestServer.text(in, "game_key"));
		if (g == null)
			return "Jeu inconnu";
		if (!open(g))
			return "Ce jeu est terminé, il n'est plus possible de pronostiquer";
		Prono p = new Prono();
		p.user = user;
		p.contest = contest;
		p.game = g.key;
		p.time = ContestServer.now();
		Prono old = prono(user, contest, g.key);
		if (lf(contest)) {
			// Every match must hold one of seven picks. Doubles and triples are counted by length.
			// lf7 needs exactly 3 doubles and no triple, and lf15 needs 3 doubles and 3 triples.
			// For example, 4 singles and 3 doubles make a valid lf7 grid.
			int doubles = 0, triples = 0;
			for (int i = 1; i <= g.matches.size(); i++) {
				String v = ContestServer.text(prono, "match_" + i);
				if (!Arrays.asList("1", "n", "2", "1n", "n2", "12", "1n2").contains(v))
					return "Le match " + i + " n'est pas pronostiqué";
				doubles += v.length() == 2 ? 1 : 0;
				triples += v.length() == 3 ? 1 : 0;
				p.picks.add(v);
			}
			int triplesNeeded = contest.equals("lf7") ? 0 : 3;
			if (doubles != 3 || triples != triplesNeeded)
				return "La grille doit compter 3 doubles et " + triplesNeeded + " triple" + (triplesNeeded > 1 ? "s" : "");
		} else if (contest.equals("pmu")) {
			// Each child element's text is a horse number. num() is given 0 as its fallback, and
			// anything outside 1 to the field size, any non-runner or any repeat is refused.
			for (Node n = prono.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) {
					String h = n.getTextContent().trim();
					int num = ContestServer.num(h, 0);
					if (num < 1 || num > g.horses.size() || g.nonRunners.contains(h) || p.picks.contains(h))
						return "Cheval " + h + " non valable";
					p.picks.add(h);
				}
			if (p.picks.size() != 8 && p.picks.size() != 9)
				return "Choisissez 8 ou 9 chevaux";
		} else {
			// Scores of a match already started are kept as they were.
			NodeList nl = prono.getElementsByTagName("match");
			// Each game match starts from the old prono's pairs. A posted entry for a match not
			// yet started replaces them, and an empty one clears them. Entries for started or
			// unknown matches are ignored. A match keeps at most 3 pairs, each side 0, 1, 2 or +.
			for (Match m : g.matches) {
				String kept = old == null ? null : scores(old, m.id);
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					if (ContestServer.text(e, "id").equals(m.id) && m.time > ContestServer.now()) {
						List<String> pairs = new ArrayList<>();
						NodeList sl = e.getElementsByTagName("score");
						for (int j = 0; j < sl.getLength(); j++) {
							String h = ContestServer.text((Element) sl.item(j), "score_home");
							String a = ContestServer.text((Element) sl.item(j), "score_away");
							if (!h.matches("[012+]") || !a.matches("[012+]"))
								return "Score non valable pour " + m.home + " - " + m.away;
							pairs.add(h + "-" + a);
						}
						if (pairs.size() > 3)
							return "Au plus 3 scores par match";
						kept = pairs.isEmpty() ? null : String.join("/", pairs);
					}
				}
				if (kept != null)
					p.picks.add(m.id + ":" + kept);
			}
		}
		// A resubmission removes the old prono and stores the new one with a fresh id, rather than
		// editing the old one.
		if (old != null)
			pronos.remove(old);
		p.id = nextProno++;
		pronos.add(p);
		return null;
	}

	/**
	 * The ticket belongs to the contest's open game. Every bet must be on a known match that has
	 * not started and must take an offered bet. There is one bet per match, at most 8 bets for
	 * parions and 1 for challenge, and a daily limit of tickets and stake.
	 */
	String submitPs(String user, String contest, Element prono) {
		Prono p = new Prono();
		p.user = user;
		p.contest = contest;
		p.game = gameKey(contest);
		p.time = ContestServer.now();
		p.comment = ContestServer.text(prono, "comment");
		NodeList nl = prono.getElementsByTagName("system");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			p.systems.add(new String[] {ContestServer.text(e, "nb_system_match"), ContestServer.text(e, "nb_played_match"),
					ContestServer.text(e, "gpm"), ContestServer.text(e, "bet_amount")});
		}
		nl = prono.getElementsByTagName("bet");
		Set<String> seen = new LinkedHashSet<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String[] bet = {ContestServer.text(e, "match_id"), ContestServer.text(e, "num_match"), ContestServer.text(e, "type"),
					ContestServer.text(e, "value"), ContestServer.text(e, "param"), ContestServer.text(e, "odds")};
			Match m = psMatch(bet[0]);
			if (m == null || m.time <= ContestServer.now() || offer(m, bet) == null)
				return "Le match " + bet[1] + " n'est plus disponible";
			// Set.add returns false for a match id already seen.
			if (!seen.add(bet[0]))
				return "Un seul pari par match";
			p.bets.add(bet);
		}
		boolean parions = contest.equals("parions");
		if (p.bets.isEmpty() || p.systems.isEmpty())
			return "Ticket vide";
		if (p.bets.size() > (parions ? 8 : 1))
			return "Au plus " + (parions ? 8 : 1) + " match" + (parions ? "s" : "") + " par ticket";
		// Parions allows 10 tickets and 100 per day; challenge allows 1 ticket and 20. For
		// example, parions with 90 already staked and a new stake of 12 gives 102 > 100, which is
		// refused with "il reste 10".
		int tickets = 0, spent = 0, maxTickets = parions ? 10 : 1, budget = parions ? 100 : 20;
		String day = ticketDay(p, parions);
		for (Prono o : pronos(contest, null))
			if (o.user.equals(user) && ticketDay(o, parions).equals(day)) {
				tickets++;
				spent += stake(o);
			}
		if (tickets >= maxTickets)
			return "Plus de ticket disponible aujourd'hui";
		if (spent + stake(p) > budget)
			return "Budget dépassé : il reste " + (budget - spent);
		p.id = nextProno++;
		pronos.add(p);
		return null;
	}

	/** The day a ticket counts for: a Parions ticket's day of submission, a Challenge ticket's match day. */
	String ticketDay(Prono p, boolean parions) {
		// The first ten characters of srv.date are compared. A challenge ticket uses its first
		// bet's match time.
		return srv.date(parions ? p.time : psMatch(p.bets.get(0)[0]).time).substring(0, 10);
	}

	/** Removes a ticket of the user whose first match has not started. */
	void delete(String user, String id) {
		// Loops over a copy, so removing from pronos does not disturb the loop. The id is compared
		// as text after trimming. A non-PS prono has no bets, so it counts as not started and is
		// removed.
		for (Prono p : new ArrayList<>(pronos))
			if (String.valueOf(p.id).equals(id.trim()) && p.user.equals(user)) {
				boolean started = false;
				for (String[] bet : p.bets)
					started |= psMatch(bet[0]).time <= ContestServer.now();
				if (!started)
					pronos.remove(p);
			}
	}

	// ---- repartition ---------------------------------------------------------------------------

	String repartition(String contest, String key) {
		List<Game> list = new ArrayList<>();
		for (Game g : games)
			if (g.contest.equals(contest))
				list.add(g);
		List<Game> closed = games(contest, false);
		// The chosen game is the given key; otherwise the last closed game in file order;
		// otherwise the contest's first game; otherwise none.
		Game g = key != null && !key.isEmpty() ? game(contest, key)
				: !closed.isEmpty() ? closed.get(closed.size() - 1) : list.isEmpty() ? null : list.get(0);
		List<Prono> ps = g == null ? new ArrayList<Prono>() : pronos(contest, ps(contest) ? null : g.key);
		StringBuilder b = new StringBuilder("<repartition>");
		el(b, "nb_pronos", ps.size());
		if (g != null && contest.equals("pmu")) {
			el(b, "difficulty", difficulty(g, ps));
			b.append("<horses>");
			// Per horse number, the share of pronos picking it. A horse in the arrival scores 5
			// minus its position, so with arrival 3, 7, 1, horse 7 gets 4.
			for (int h = 1; h <= g.horses.size(); h++) {
				int n = 0, pos = g.arrival.indexOf("" + h);
				for (Prono p : ps)
					n += p.picks.contains("" + h) ? 1 : 0;
				b.append("<horse>").append(el("horse_number", h)).append(el("repartition", pct(n, ps.size())))
						.append(el("nb_points", pos < 0 ? 0 : 5 - pos)).append(el("horse_name", g.horses.get(h - 1)))
						.append(el("in_arrival", pos < 0 ? 0 : 1)).append("</horse>");
			}
			b.append("</horses>");
		} else if (g != null) {
			if (!ps(contest))
				el(b, "difficulty", difficulty(g, ps));
			b.append("<matchs>");
			// PS ignores the chosen game and goes through every PS match, so i plays no part in
			// pick() there.
			List<Match> matches = ps(contest) ? psMatches : g.matches;
			for (int i = 0; i < matches.size(); i++) {
				Match m = matches.get(i);
				int[] n = new int[3];
				int total = 0;
				for (Prono p : ps) {
					String pick = pick(p, i, m);
					if (pick == null)
						continue;
					total++;
					// A multiple pick counts toward each outcome it contains, so shares can add up
					// to more than 100. For example, picks "1" and "1n" give 100.0 for 1 and 50.0
					// for n.
					for (int k = 0; k < 3; k++)
						n[k] += pick.contains("1n2".substring(k, k + 1)) ? 1 : 0;
				}
				String rep = "<repartition_1n2>" + el("repartition_1", pct(n[0], total)) + el("repartition_n", pct(n[1], total))
						+ el("repartition_2", pct(n[2], total)) + "</repartition_1n2>";
				// An LF result is already a letter. Score and PS results become 1, n or 2, and an
				// unplayed match stays "".
				String result = lf(contest) ? m.result : outcome(m.result, null);
				b.append("<match>").append(el("team_home", m.home)).append(el("team_away", m.away));
				if (ps(contest))
					b.append("<bet_list><bet>").append(el("num_match", m.bets.get(0)[2])).append(el("nb_pronos", total))
							.append(el("result", result)).append(rep).append("</bet></bet_list>");
				else
					b.append(el("result", result)).append(rep);
				b.append("</match>");
			}
			b.append("</matchs>");
		}
		b.append("<game_list>");
		for (Game o : list)
			b.append("<game>").append(el("title", o.title)).append(el("game_key", o.key)).append("</game>");
		b.append("</game_list>");
		if (g != null)
			b.append("<game>").append(el("title", g.title)).append(el("game_key", g.key)).append("</game>");
		return b.append("</repartition>").toString();
	}

	/** A prono's 1/n/2 pick on the i-th match (LF), on a score match, or on a PS match; null if none. */
	String pick(Prono p, int i, Match m) {
		if (lf(p.contest))
			return i < p.picks.size() ? p.picks.get(i) : null;
		if (ps(p.contest)) {
			for (String[] bet : p.bets)
				if (bet[0].equals(m.id) && bet[2].equals(m.bets.get(0)[0]))
					return bet[3];
			return null;
		}
		// A score prono's pairs become their outcomes joined, with "+" as 3. For example,
		// "1-0/2-2" gives "1n".
		String s = scores(p, m.id);
		if (s == null)
			return null;
		String r = "";
		for (String pair : s.split("/"))
			r += outcome(pair.replace("+", "3"), null);
		return r;
	}

	/** Share of the picks that missed the results known, in %. */
	String difficulty(Game g, List<Prono> ps) {
		// Max is the number of known results, or for PMU the arrival size. Got is the hits summed
		// over all pronos. For example, 2 results, 4 pronos and 5 hits give pct(3, 8), which is
		// 37.5.
		int max = 0, got = 0;
		if (g.contest.equals("pmu")) {
			max = g.arrival.size();
			for (Prono p : ps)
				got += points(g, p);
		} else
			for (int i = 0; i < g.matches.size(); i++) {
				Match m = g.matches.get(i);
				if (m.result.isEmpty())
					continue;
				max++;
				String r = lf(g.contest) ? m.result : outcome(m.result, null);
				for (Prono p : ps) {
					String pk = pick(p, i, m);
					got += pk != null && pk.contains(r) ? 1 : 0;
				}
			}
		return pct(max * ps.size() - got, max * ps.size());
	}

	static String pct(int n, int total) {
		// One decimal with a dot, whatever the default locale; a zero total gives "0". For
		// example, 1 of 3 gives 33.3.
		return total == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.1f", 100f * n / total);
	}

	/** The open games; a score game counts down to its next match. */
	String current(String user) {
		StringBuilder b = new StringBuilder();
		for (Game g : games) {
			// While the running close is past, a score game moves it to each next match in list
			// order. It ends on the first match still ahead, or on the last one. For example,
			// close past and matches yesterday, tomorrow and next week give tomorrow.
			long close = g.close;
			for (Match m : g.matches)
				if (sco(g.contest) && close <= ContestServer.now())
					close = m.time;
			// Only open games are written, as bare game elements with no wrapper.
			if (open(g))
				b.append("<game>").append(el("concours_key", g.contest)).append(el("game_key", g.key))
						.append(el("title", g.title)).append(el("remaining_time", srv.remaining(close)))
						.append(el("date_fin_valid", srv.date(close))).append(el("has_prono", prono(user, g.contest, g.key) != null ? 1 : 0))
						.append("</game>");
		}
		return b.toString();
	}

	/** The remaining time, status, winnings and the member's picks (as prefix1, prefix2...) of an LF or PMU prono. */
	static void gridFields(StringBuilder b, Prono p, int remaining, String prefix) {
		// Status is always empty and winnings are always 0 here. Picks are numbered from 1, so LF
		// writes match_1, match_2 and so on, and PMU writes horse_1 and so on.
		el(b, "remaining_time", remaining);
		el(b, "status", "");
		el(b, "winnings", "0");
		if (p != null) {
			b.append("<prono>");
			for (int i = 0; i < p.picks.size(); i++)
				el(b, prefix + (i + 1), p.picks.get(i));
			b.append("</prono>");
		}
	}
}
