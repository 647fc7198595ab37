package com.qualaza.pronosoftconcours.util;

import android.content.Context;

import com.qualaza.pronosoftconcours.objects.Bet;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.LFGame;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.Lots;
import com.qualaza.pronosoftconcours.objects.PMUGame;
import com.qualaza.pronosoftconcours.objects.PSConcoursGames;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.Ranking;
import com.qualaza.pronosoftconcours.objects.Score;
import com.qualaza.pronosoftconcours.objects.ScoreGames;
import com.qualaza.pronosoftconcours.objects.Sport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Fetches the contest server's XML, parses it into a DOM and builds the app's objects from its
 * elements. A field is read as the text of the first element of that name under the item, so an
 * absent field reads as "".
 */
public class StackOverflowXmlParser {

    /**
     * GETs the full URL and returns the body decoded as UTF-8. Returns null when the server cannot
     * be reached, answers with an error status or sends an empty body.
     */
    public String getXmlFromUrl(String url) {
        HttpReader reader = new HttpReader(url, null);
        try {
            reader.readResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reader.getResult();
    }

    /**
     * Returns null when xml is null or is not well-formed XML.
     */
    public Document getDomElement(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return db.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Text of the first element named tag under item, at any depth; "" when there is none or item
     * is null.
     */
    public String getValue(Element item, String tag) {
        if (item == null) {
            return "";
        }
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0) {
            return "";
        }
        return getElementValue((Element) n.item(0));
    }

    /**
     * The whole text held by elem; "" for null.
     */
    public String getElementValue(Element elem) {
        if (elem == null) {
            return "";
        }
        return elem.getTextContent();
    }

    /**
     * Texts of every element named tag under item, in document order.
     */
    public ArrayList<String> getValues(Element item, String tag) {
        ArrayList<String> values = new ArrayList<String>();
        NodeList n = item.getElementsByTagName(tag);
        for (int i = 0; i < n.getLength(); i++) {
            values.add(getElementValue((Element) n.item(i)));
        }
        return values;
    }

    /**
     * One Ranking per user_ranking node, in node order.
     */
    public ArrayList<Ranking> parseRanking(NodeList nl) {
        ArrayList<Ranking> rankings = new ArrayList<Ranking>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            rankings.add(new Ranking(getValue(e, "username"), getValue(e, "user_id"),
                    getValue(getFirst(e, "avatar"), "url"), getValue(e, "progression"), getValue(e, "ranking"),
                    getValue(e, "particip"), getValue(e, "nb_points"), getValue(e, "winnings")));
        }
        return rankings;
    }

    public ArrayList<PsGame> parsePsGame(NodeList nl) {
        ArrayList<PsGame> list = new ArrayList<PsGame>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            list.add(new PsGame(getValue(e, "key"), getValue(e, "url_img")));
        }
        return list;
    }

    public ArrayList<Book> parseBooks(NodeList nl) {
        ArrayList<Book> list = new ArrayList<Book>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            list.add(new Book(getValue(e, "key"), getValue(e, "name"), getValue(e, "url_img"), getValue(e, "url")));
        }
        return list;
    }

    public ArrayList<LikeQualaza> parseLikeQualaza(NodeList nl) {
        ArrayList<LikeQualaza> list = new ArrayList<LikeQualaza>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            list.add(new LikeQualaza(getValue(e, "key"), getValue(e, "name")));
        }
        return list;
    }

    public ArrayList<Sport> parseSport(NodeList nl) {
        ArrayList<Sport> list = new ArrayList<Sport>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            list.add(new Sport(getValue(e, "key"), getValue(e, "name")));
        }
        return list;
    }

    /**
     * One Lots per lot node. An empty url gives a null urlLot, so the lot is not clickable.
     */
    public ArrayList<Lots> getLots(NodeList nl) {
        ArrayList<Lots> lots = new ArrayList<Lots>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String url = getValue(e, "url");
            lots.add(new Lots(getValue(e, "title"), getValue(e, "price"), getValue(e, "date_start"),
                    getValue(e, "date_end"), getValue(e, "description"), getValue(e, "date"),
                    getValue(e, "concours"), url.equals("") ? null : url, getValue(e, "url_img")));
        }
        return lots;
    }

    /**
     * One LFGame per user_prono, appended to prev when given. Each grid gets nbrMatchs picks, ""
     * where the user_prono has no match_N, and its position in the list as pos. Teams and results
     * come from the user_prono's match elements, an empty result reading "?". Without match
     * elements the teams come from the game file stored by getGameLF, if there is one.
     */
    public ArrayList<LFGame> getLFPronos(NodeList nl, int nbrMatchs, int nbrMaxDouble, int nbrMaxTriple, ArrayList<LFGame> prev, Context context) {
        ArrayList<LFGame> games = prev != null ? prev : new ArrayList<LFGame>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            ArrayList<String> listProno = new ArrayList<String>();
            Element prono = getFirst(e, "prono");
            for (int m = 1; m <= nbrMatchs; m++) {
                listProno.add(getValue(prono, "match_" + m));
            }

            ArrayList<String> teamHome = new ArrayList<String>();
            ArrayList<String> teamAway = new ArrayList<String>();
            ArrayList<String> results = new ArrayList<String>();
            NodeList matchs = e.getElementsByTagName("match");
            for (int m = 0; m < matchs.getLength(); m++) {
                Element match = (Element) matchs.item(m);
                teamHome.add(getValue(match, "team_home"));
                teamAway.add(getValue(match, "team_away"));
                results.add(getValue(match, "result").equals("") ? "?" : getValue(match, "result"));
            }

            LFGame game = new LFGame(getValue(e, "game_key"), listProno, results, getValue(e, "date_prono"),
                    getValue(e, "date"), nbrMaxDouble, nbrMaxTriple, nbrMatchs, teamHome, teamAway,
                    getInt(e, "num_grid"), getRanking(e), getWinnings(e));
            game.setConcours_key(getValue(e, "concours_key"));
            game.setStatus(getValue(e, "status"));
            game.setRemaining_time(getInt(e, "remaining_time"));
            game.setPos(games.size());

            if (matchs.getLength() == 0 && context != null) {
                String stored = HandleXml.getFileXml(game.getKey(), game.getConcours_key(), context);
                Document doc = getDomElement(stored);
                if (doc != null) {
                    game = getGameLF((Element) doc.getElementsByTagName("game").item(0), game, context);
                }
            }
            games.add(game);
        }
        return games;
    }

    /**
     * Fills target with the game's static data (teams, grid number, end of validation) and stores
     * the game element as "<concours_key>_<game_key>.xml" if no such file exists yet. A null game
     * leaves target as it is.
     */
    public LFGame getGameLF(Element game, LFGame target, Context context) {
        if (game == null) {
            return target;
        }
        NodeList matchs = game.getElementsByTagName("match");
        if (matchs.getLength() > 0) {
            ArrayList<String> teamHome = new ArrayList<String>();
            ArrayList<String> teamAway = new ArrayList<String>();
            for (int m = 0; m < matchs.getLength(); m++) {
                Element match = (Element) matchs.item(m);
                teamHome.add(getValue(match, "team_home"));
                teamAway.add(getValue(match, "team_away"));
            }
            target.setTeam_home(teamHome);
            target.setTeam_away(teamAway);
        }
        if (!getValue(game, "num_grid").equals("")) {
            target.setNum_grid(getInt(game, "num_grid"));
        }
        if (!getValue(game, "date").equals("")) {
            target.setDate(getValue(game, "date"));
        }
        saveGame(game, target.getConcours_key(), target.getKey(), context);
        return target;
    }

    /**
     * One PMUGame per user_prono, appended to prev when given, with its position in the list as
     * pos. Picks keep the order of the prono's children; non-runners and the arrival are their
     * horse elements.
     */
    public ArrayList<PMUGame> getPMUGames(NodeList nl, ArrayList<PMUGame> prev) {
        ArrayList<PMUGame> games = prev != null ? prev : new ArrayList<PMUGame>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            ArrayList<Integer> listProno = new ArrayList<Integer>();
            Element prono = getFirst(e, "prono");
            if (prono != null) {
                NodeList horses = prono.getChildNodes();
                for (int h = 0; h < horses.getLength(); h++) {
                    if (horses.item(h).getNodeType() == Node.ELEMENT_NODE) {
                        addHorse(listProno, getElementValue((Element) horses.item(h)));
                    }
                }
            }

            PMUGame game = new PMUGame(getValue(e, "game_key"), listProno, getHorses(getFirst(e, "non_partants")),
                    getInt(e, "nb_horses"), getValue(e, "date"), getValue(e, "name"), getValue(e, "city"),
                    getValue(e, "reunion"), getValue(e, "number"), getHorses(getFirst(e, "result")),
                    getValue(e, "date_prono"), getRanking(e), getWinnings(e));
            game.setConcours_key(getValue(e, "concours_key"));
            game.setStatus(getValue(e, "status"));
            game.setRemaining_time(getInt(e, "remaining_time"));
            game.setPos(games.size());
            games.add(game);
        }
        return games;
    }

    /**
     * Fills target with the race's static data and stores the game element as getGameLF does.
     */
    public PMUGame getGamePMU(Element game, PMUGame target, Context context) {
        if (game == null) {
            return target;
        }
        if (!getValue(game, "date").equals("")) {
            target.setDate(getValue(game, "date"));
        }
        if (!getValue(game, "name").equals("")) {
            target.setName(getValue(game, "name"));
        }
        if (!getValue(game, "city").equals("")) {
            target.setCity(getValue(game, "city"));
        }
        if (!getValue(game, "reunion").equals("")) {
            target.setReunion(getValue(game, "reunion"));
        }
        if (!getValue(game, "number").equals("")) {
            target.setNumber(getValue(game, "number"));
        }
        if (!getValue(game, "nb_horses").equals("")) {
            target.setNbr_horses(getInt(game, "nb_horses"));
        }
        saveGame(game, target.getConcours_key(), target.getKey(), context);
        return target;
    }

    /**
     * One ScoreGames per user_prono, appended to prev when given, with one Score per match element
     * holding the user's scores. gameInfosFollow is true where getGameScore completes the games
     * afterwards; the user_prono is read the same way in both cases. An empty date_prono is kept
     * as null, meaning not validated.
     */
    public ArrayList<ScoreGames> getScoresGames(NodeList nl, ArrayList<ScoreGames> prev, boolean gameInfosFollow) {
        ArrayList<ScoreGames> games = prev != null ? prev : new ArrayList<ScoreGames>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);

            ArrayList<Score> scores = new ArrayList<Score>();
            NodeList matchs = e.getElementsByTagName("match");
            for (int m = 0; m < matchs.getLength(); m++) {
                Element match = (Element) matchs.item(m);
                Score score = new Score(getValue(match, "team_home"), getValue(match, "team_away"),
                        getValue(match, "id"), getResult(match, "score_home_result"),
                        getResult(match, "score_away_result"), getInt(match, "remaining_time"));
                score.setDate(getValue(match, "date"));

                ArrayList<String> homePronos = new ArrayList<String>();
                ArrayList<String> awayPronos = new ArrayList<String>();
                NodeList nlScore = match.getElementsByTagName("score");
                for (int s = 0; s < nlScore.getLength(); s++) {
                    homePronos.add(getValue((Element) nlScore.item(s), "score_home"));
                    awayPronos.add(getValue((Element) nlScore.item(s), "score_away"));
                }
                score.setScoreHomePronos(homePronos);
                score.setScoreAwayPronos(awayPronos);
                scores.add(score);
            }

            ScoreGames game = new ScoreGames(scores.size(), getInt(e, "nb_points_score"), getInt(e, "nb_points_result"),
                    getValue(e, "game_key"), getValue(e, "title"), getValue(e, "short_title"),
                    getValue(e, "status"), getValue(e, "nb_points"));
            game.setScoresList(scores);
            game.setConcours_key(getValue(e, "concours_key"));
            game.setRanking(getRanking(e));
            game.setDate_prono(getValue(e, "date_prono").equals("") ? null : getValue(e, "date_prono"));
            games.add(game);
        }
        return games;
    }

    /**
     * Fills target with the game's titles and, matching by id, the teams and dates of its
     * matches, then stores the game element as getGameLF does.
     */
    public ScoreGames getGameScore(Element game, ScoreGames target, Context context) {
        if (game == null) {
            return target;
        }
        if (!getValue(game, "title").equals("")) {
            target.setTitle(getValue(game, "title"));
        }
        if (!getValue(game, "short_title").equals("")) {
            target.setShortTitle(getValue(game, "short_title"));
        }
        NodeList matchs = game.getElementsByTagName("match");
        for (int m = 0; m < matchs.getLength(); m++) {
            Element match = (Element) matchs.item(m);
            for (Score score : target.getScoresList()) {
                if (getValue(match, "id").equals(score.getId())) {
                    if (!getValue(match, "team_home").equals("")) {
                        score.setTeam_home(getValue(match, "team_home"));
                    }
                    if (!getValue(match, "team_away").equals("")) {
                        score.setTeam_away(getValue(match, "team_away"));
                    }
                    if (!getValue(match, "date").equals("")) {
                        score.setDate(getValue(match, "date"));
                    }
                }
            }
        }
        saveGame(game, target.getConcours_key(), target.getKey(), context);
        return target;
    }

    /**
     * One PronosPS per user_prono, appended to prev when given (then prev itself is returned).
     * The prono's match elements become its games, marked done.
     */
    public ArrayList<PronosPS> getPSPronos(NodeList nl, ArrayList<PronosPS> prev) {
        ArrayList<PronosPS> pronos = prev != null ? prev : new ArrayList<PronosPS>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            PronosPS prono = new PronosPS(getValue(e, "date_prono"), getValue(e, "gpm"), getInt(e, "bet_amount"),
                    getInt(e, "total_bet_amount"), getValue(e, "comment"));
            prono.setNbSystemMatch(getInt(e, "nb_system_match"));
            prono.setNbPlayedMatch(getInt(e, "nb_played_match"));
            prono.setWinnings(getValue(e, "winnings"));
            prono.setNbPoints(getValue(e, "nb_points"));
            prono.setDateFirstMatch(getValue(e, "date_first_match"));
            prono.setRemainingTimeFirstMatch(getValue(e, "remaining_time_first_match"));
            prono.setPronoId(getValue(e, "user_prono_id"));
            prono.setPSGames(parsePSGames(e.getElementsByTagName("match"), new ArrayList<PSConcoursGames>(), true));
            pronos.add(prono);
        }
        return pronos;
    }

    /**
     * One PSConcoursGames per game node, open to betting (done false), appended to prev when
     * given.
     */
    public ArrayList<PSConcoursGames> getPSConcoursGames(NodeList nl, ArrayList<PSConcoursGames> prev) {
        return parsePSGames(nl, prev != null ? prev : new ArrayList<PSConcoursGames>(), false);
    }

    /**
     * Each bet gets the three odds for 1, N and 2, the pick and odds taken when the node is a
     * prono's, and the match's id as matchBetId.
     */
    private ArrayList<PSConcoursGames> parsePSGames(NodeList nl, ArrayList<PSConcoursGames> games, boolean done) {
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String matchId = getValue(e, "match_id");

            ArrayList<Bet> bets = new ArrayList<Bet>();
            NodeList nlBet = e.getElementsByTagName("bet");
            for (int b = 0; b < nlBet.getLength(); b++) {
                Element eBet = (Element) nlBet.item(b);
                ArrayList<String> odds = new ArrayList<String>();
                odds.add(getValue(eBet, "odds_1"));
                odds.add(getValue(eBet, "odds_n"));
                odds.add(getValue(eBet, "odds_2"));

                Bet bet = new Bet(getValue(eBet, "param"), getValue(eBet, "type"), getInt(eBet, "num_match"), odds);
                bet.setProno(getValue(eBet, "value"));
                bet.setPronoOdds(getValue(eBet, "odds"));
                bet.setMatchBetId(matchId);
                bets.add(bet);
            }

            games.add(new PSConcoursGames(getValue(e, "game_key"), matchId, getValue(e, "date"),
                    getValue(e, "sport_id"), getValue(e, "team_home"), getValue(e, "team_away"),
                    getResult(e, "result_home"), getResult(e, "result_away"), done, bets));
        }
        return games;
    }

    /**
     * Writes game, as text without an XML declaration, to the app file
     * "<concours_key>_<game_key>.xml" that HandleXml.getFileXml reads back. Only game elements are
     * stored, and an existing file is kept. The concours key is the game's own, else the given one.
     */
    private void saveGame(Element game, String concoursKey, String gameKey, Context context) {
        if (context == null || !game.getNodeName().equals("game")) {
            return;
        }
        if (!getValue(game, "concours_key").equals("")) {
            concoursKey = getValue(game, "concours_key");
        }
        if (concoursKey == null || concoursKey.equals("") || gameKey == null || gameKey.equals("")
                || HandleXml.getFileXml(gameKey, concoursKey, context) != null) {
            return;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(game), new StreamResult(writer));

            FileOutputStream out = context.openFileOutput(concoursKey + "_" + gameKey + ".xml", Context.MODE_PRIVATE);
            out.write(writer.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Element getFirst(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        return n.getLength() > 0 ? (Element) n.item(0) : null;
    }

    /**
     * The field as an int; 0 when it is absent or empty.
     */
    private int getInt(Element item, String tag) {
        String value = getValue(item, tag).trim();
        return value.equals("") ? 0 : Integer.parseInt(value);
    }

    /**
     * An absent ranking reads as "-1", not ranked.
     */
    private String getRanking(Element item) {
        return getValue(item, "ranking").equals("") ? "-1" : getValue(item, "ranking");
    }

    /**
     * Absent winnings read as "0", none.
     */
    private String getWinnings(Element item) {
        return getValue(item, "winnings").equals("") ? "0" : getValue(item, "winnings");
    }

    /**
     * An absent match result reads as "-1", not played.
     */
    private String getResult(Element item, String tag) {
        return getValue(item, tag).equals("") ? "-1" : getValue(item, tag);
    }

    /**
     * The horse numbers under container, in order; empty when container is null.
     */
    private ArrayList<Integer> getHorses(Element container) {
        ArrayList<Integer> horses = new ArrayList<Integer>();
        if (container != null) {
            NodeList nl = container.getElementsByTagName("horse");
            for (int i = 0; i < nl.getLength(); i++) {
                addHorse(horses, getElementValue((Element) nl.item(i)));
            }
        }
        return horses;
    }

    /**
     * Empty values are skipped, so a race without a result gives an empty list.
     */
    private void addHorse(ArrayList<Integer> horses, String value) {
        if (!value.trim().equals("")) {
            horses.add(Integer.parseInt(value.trim()));
        }
    }
}
