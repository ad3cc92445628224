// Stand-in for the ladder's website (a server that can't be had here): the JDK's HTTP server on a
// loopback port answering what the app asks (json.php, the pages with their css/js, login.php,
// storematchdetailchanges.php, rebuild.php), each answer computed from the ladder in ladder.json
// beside this file. Changes are kept in memory for as long as it runs. ${site} in the data is its
// own host:port.
package stub.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LadderSite
{
    private final HttpServer server;
    private final JSONObject data;

    private LadderSite() throws IOException, JSONException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try (InputStream is = LadderSite.class.getResourceAsStream("ladder.json")) {
            String sData = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            data = new JSONObject(sData.replace("${site}", "127.0.0.1:" + server.getAddress().getPort()));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static LadderSite start() throws IOException, JSONException
    {
        return new LadderSite();
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String sAnswer;
        int    iStatus = 200;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String sPath = exchange.getRequestURI().getPath().substring(1);
            switch (sPath) {
                case "json.php":                    sAnswer = json(params.get("player")).toString(); break;
                case "schedule.php":                sAnswer = schedule(highlighted(params)); break;
                case "ranking.php":                 sAnswer = ranking(highlighted(params)); break;
                case "interclub.php":               sAnswer = interclub(highlighted(params)); break;
                case "login.php":                   sAnswer = login(params.get("name"), params.get("token")); break;
                case "storematchdetailchanges.php": sAnswer = storeChange(params); break;
                case "rebuild.php":                 sAnswer = rebuild(); break;
                default:
                    sAnswer = data.getJSONObject("helper").optString(sPath.replace(".css.php", ".css"), null);
                    if (sAnswer == null) {
                        iStatus = 404;
                        sAnswer = "Not found: " + sPath;
                    }
            }
        } catch (JSONException e) {
            iStatus = 500;
            sAnswer = e.toString();
        }
        byte[] bytes = sAnswer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(iStatus, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parse(String sQuery)
    {
        Map<String, String> params = new HashMap<>();
        if (sQuery == null || sQuery.isEmpty()) {
            return params;
        }
        for (String sPair : sQuery.split("&")) {
            String[] nameValue = sPair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The players sent as player, player1, player2, ... */
    private static Set<String> highlighted(Map<String, String> params)
    {
        Set<String> players = new LinkedHashSet<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().matches("player\\d*") && e.getValue().isEmpty() == false) {
                players.add(e.getValue());
            }
        }
        return players;
    }

    private JSONObject player(String sName) throws JSONException
    {
        return (sName == null) ? null : data.getJSONObject("players").optJSONObject(sName);
    }

    private static String token(String sName)
    {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sName.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now()
    {
        return new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date());
    }

    // ---------------- json.php ----------------

    private static final String[] PUBLIC_KEYS = { "location", "box", "numberOfCourts", "NrOfPointsToWinGame", "NrOfGamesToWinMatch",
        "HandInHandOutScoring", "showintercluboptions", "mtime", "mtime_slots", "mtime_results", "mtime_unavailability", "menu", "icons", "matchesFeedURL",
        "playersFeedURL", "postmatchresultURL", "squoreFeedNames", "Tournament" };
    private static final String[] PLAYER_KEYS = { "session", "boxmeester", "players", "bestuursleden", "trainers", "interclubplayers",
        "slots", "allmatches", "results" };

    private JSONObject json(String sPlayer) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("mobilesite", "1");
        for (String sKey : PUBLIC_KEYS) {
            json.putOpt(sKey, data.opt(sKey));
        }
        addWeek(json);
        JSONObject player = player(sPlayer);
        if (player == null) {
            return json;
        }
        for (String sKey : PLAYER_KEYS) {
            json.put(sKey, data.get(sKey));
        }
        json.put("name", sPlayer);
        json.put("adminlevel", player.getInt("adminlevel"));
        json.putOpt("relatedplayer", player.opt("relatedplayer"));

        JSONArray matches = new JSONArray();
        JSONObject allmatches = data.getJSONObject("allmatches");
        for (Iterator<String> keys = allmatches.keys(); keys.hasNext(); ) {
            JSONObject m = allmatches.getJSONObject(keys.next());
            String[] sides = m.getString("desc").split(" vs ");
            if (sides[0].equals(sPlayer) || sides[1].equals(sPlayer)) {
                JSONObject slot = data.getJSONObject("slots").getJSONObject(m.getString("slot"));
                matches.put(new JSONObject()
                    .put("opponent", sides[0].equals(sPlayer) ? sides[1] : sides[0])
                    .put("slot", m.getString("slot"))
                    .put("date", slot.getString("date"))
                    .put("time", slot.getString("time"))
                    .put("result", m.getString("result")));
            }
        }
        json.put("matches", matches);

        JSONArray icMatches = data.getJSONArray("interclubmatches");
        json.put("allInterclubMatches", icMatches);
        if (contains(data.getJSONArray("interclubplayers"), sPlayer)) {
            json.put("interclubplayer", "1");
            String sToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            for (int i = 0; i < icMatches.length(); i++) {
                JSONObject m = icMatches.getJSONObject(i);
                if (m.getString("date").compareTo(sToday) >= 0) {
                    boolean bHome = m.getString("home").equals(data.getString("team"));
                    json.put("nexticmatch", new JSONObject().put("date", m.getString("date")).put("time", m.getString("time"))
                        .put("homeaway", bHome ? "home" : "away").put("opponent", m.getString(bHome ? "away" : "home")));
                    break;
                }
            }
        }
        return json;
    }

    /** weeknr and nextPlayDate: the first play date not before today, else the last one */
    private void addWeek(JSONObject json) throws JSONException
    {
        String sToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Map<String, String> weekOfDate = new HashMap<>();
        String sComing = null;
        String sLast = null;
        JSONObject slots = data.getJSONObject("slots");
        for (Iterator<String> keys = slots.keys(); keys.hasNext(); ) {
            JSONObject slot = slots.getJSONObject(keys.next());
            String sDate = slot.getString("date");
            weekOfDate.put(sDate, slot.getString("week"));
            if (sDate.compareTo(sToday) >= 0 && (sComing == null || sDate.compareTo(sComing) < 0)) {
                sComing = sDate;
            }
            if (sLast == null || sDate.compareTo(sLast) > 0) {
                sLast = sDate;
            }
        }
        String sDate = (sComing != null) ? sComing : sLast;
        if (sDate != null) {
            json.put("weeknr", weekOfDate.get(sDate));
            json.put("nextPlayDate", sDate.substring(0, 4) + "-" + sDate.substring(4, 6) + "-" + sDate.substring(6));
        }
    }

    private static boolean contains(JSONArray array, String s) throws JSONException
    {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(s)) {
                return true;
            }
        }
        return false;
    }

    // ---------------- pages ----------------

    private static String page(String sTitle, String sBody)
    {
        return "<html><head><title>" + sTitle + "</title><link rel=\"stylesheet\" href=\"boxen.css.php\">"
             + "<script src=\"boxen.js\"></script></head><body><h1>" + sTitle + "</h1>" + sBody + "</body></html>";
    }

    private static String mark(String sText, Set<String> highlighted)
    {
        for (String p : highlighted) {
            sText = sText.replace(p, "<span class=\"highlight\">" + p + "</span>");
        }
        return sText;
    }

    private String schedule(Set<String> highlighted) throws JSONException
    {
        StringBuilder sb = new StringBuilder("<table>");
        JSONObject allmatches = data.getJSONObject("allmatches");
        for (Iterator<String> keys = allmatches.keys(); keys.hasNext(); ) {
            JSONObject m = allmatches.getJSONObject(keys.next());
            sb.append("<tr><td>").append(m.getString("slot")).append("</td><td>").append(mark(m.getString("desc"), highlighted))
              .append("</td><td>").append(m.getString("result")).append("</td></tr>");
        }
        return page("Schedule", sb.append("</table>").toString());
    }

    private String ranking(Set<String> highlighted) throws JSONException
    {
        StringBuilder sb = new StringBuilder("<ol>");
        JSONArray ranking = data.getJSONArray("ranking");
        for (int i = 0; i < ranking.length(); i++) {
            sb.append("<li>").append(mark(ranking.getString(i), highlighted)).append("</li>");
        }
        return page("Ranking", sb.append("</ol>").toString());
    }

    private String interclub(Set<String> highlighted) throws JSONException
    {
        StringBuilder sb = new StringBuilder("<p>").append(mark(data.getJSONArray("interclubplayers").join(", ").replace("\"", ""), highlighted)).append("</p><table>");
        JSONArray icMatches = data.getJSONArray("interclubmatches");
        for (int i = 0; i < icMatches.length(); i++) {
            JSONObject m = icMatches.getJSONObject(i);
            sb.append("<tr><td>").append(m.getString("date")).append(' ').append(m.getString("time")).append("</td><td>")
              .append(m.getString("home")).append(" - ").append(m.getString("away")).append("</td></tr>");
        }
        return page("Interclub", sb.append("</table>").toString());
    }

    // ---------------- login and changes ----------------

    private String login(String sName, String sToken) throws JSONException
    {
        if (player(sName) != null && token(sName).equals(sToken)) {
            return "Login OK for " + sName;
        }
        return "unknown player or wrong token";
    }

    private String storeChange(Map<String, String> params) throws JSONException
    {
        JSONObject player = player(params.get("player"));
        if (player == null || player.getInt("adminlevel") < 1) {
            return "Change failed: not allowed";
        }
        if (data.getString("session").equals(params.get("sessionnr")) == false) {
            return "Change failed: wrong session";
        }
        JSONObject match = data.getJSONObject("allmatches").optJSONObject(String.valueOf(params.get("key")));
        if (match == null) {
            return "Change failed: unknown match";
        }
        String sValue = String.valueOf(params.get("value"));
        if ("changeslot".equals(params.get("action")) && data.getJSONObject("slots").has(sValue)) {
            match.put("slot", sValue);
            data.put("mtime_slots", now());
        } else if ("changeresultaat".equals(params.get("action")) && (sValue.isEmpty() || contains(data.getJSONArray("results"), sValue))) {
            match.put("result", sValue);
            data.put("mtime_results", now());
        } else {
            return "Change failed: invalid action or value";
        }
        return "Changes stored";
    }

    /** Ranks the players by the games they won, keeping the earlier order between equals */
    private String rebuild() throws JSONException
    {
        Map<String, Integer> games = new HashMap<>();
        JSONObject allmatches = data.getJSONObject("allmatches");
        for (Iterator<String> keys = allmatches.keys(); keys.hasNext(); ) {
            JSONObject m = allmatches.getJSONObject(keys.next());
            String[] result = m.getString("result").split("-");
            if (result.length == 2) {
                String[] sides = m.getString("desc").split(" vs ");
                for (int i = 0; i < 2; i++) {
                    String sGames = result[i].replace("w", "3").replace("f", "0");
                    games.merge(sides[i], Integer.parseInt(sGames), Integer::sum);
                }
            }
        }
        JSONArray ranking = data.getJSONArray("ranking");
        List<String> players = new ArrayList<>();
        for (int i = 0; i < ranking.length(); i++) {
            players.add(ranking.getString(i));
        }
        players.sort((a, b) -> games.getOrDefault(b, 0) - games.getOrDefault(a, 0));
        data.put("ranking", new JSONArray(players));
        data.put("mtime", now());
        return "Rebuild is done";
    }
}
