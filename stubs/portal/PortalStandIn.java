// Stand-in for the platform's community server that PortalCanvas talks to; the real one cannot be
// had. A plain JSE program, not part of the MIDlet:
//   java stubs/portal/PortalStandIn.java [port]     (default 8765; 0 = any free port)
// It listens on 127.0.0.1 only and keeps everything in memory. POST /portal/sns takes the portal's
// form (keytext = the codes asked for, joined by ':') and answers, as audio/midi, one writeUTF
// header [{"q":code,"r":"0","d":""},...] and then one writeUTF segment per code: a JSON array of
// flat records, or the text null.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PortalStandIn {
  static final Map<String, String> users = new HashMap<>();      // login key -> name
  static final Set<String> players = new LinkedHashSet<>();      // names that logged in
  static final Set<String> games = new LinkedHashSet<>();        // game codes seen
  static final Map<String, Set<String>> played = new HashMap<>(); // name -> game codes
  static final Map<String, int[]> ratings = new HashMap<>();     // game code -> {sum, count}
  static final List<String[]> comments = new ArrayList<>();      // {id, game, name, text, oid}

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/portal/sns", PortalStandIn::handle);
    server.start();
    System.out.println("PortalStandIn listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  static synchronized void handle(HttpExchange ex) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(readAll(ex.getRequestBody()), "UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    String game = form.getOrDefault("gameCode", "");
    String user = form.containsKey("key") ? users.get(form.get("key")) : form.get("u");
    StringBuilder header = new StringBuilder("[");
    List<String> segments = new ArrayList<>();
    for (String code : form.getOrDefault("keytext", "").split(":")) {
      if (code.isEmpty()) {
        continue;
      }
      header.append(header.length() > 1 ? "," : "").append("{\"q\":\"").append(code).append("\",\"r\":\"0\",\"d\":\"\"}");
      segments.add(answer(code, game, user, form));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(header.append("]").toString());
    for (String segment : segments) {
      out.writeUTF(segment);
    }
    ex.getResponseHeaders().set("Content-Type", "audio/midi");
    ex.sendResponseHeaders(200, bytes.size());
    try (OutputStream body = ex.getResponseBody()) {
      bytes.writeTo(body);
    }
  }

  static String answer(String code, String game, String user, Map<String, String> form) throws IOException {
    if (user != null && !user.isEmpty()) {
      played.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(game);
    }
    games.add(game);
    int[] rating = ratings.computeIfAbsent(game, k -> new int[2]);
    switch (code) {
      case "userinfo": {
        String key = "k" + users.size();
        users.put(key, user);
        players.add(user);
        return "[" + record("key", key, "uid", String.valueOf(new ArrayList<>(players).indexOf(user))) + "]";
      }
      case "doscore":
        rating[0] += Integer.parseInt(form.get("score"));
        rating[1]++;
        // fall through: answers the new rating
      case "loadscore": // no rating yet answers 0
        String score = rating[1] == 0 ? "0" : (rating[0] / rating[1]) + "." + (rating[0] * 10 / rating[1] % 10);
        return "[" + record("score", score, "count", String.valueOf(rating[1])) + "]";
      case "gameuser":
        return list(new ArrayList<>(players), "name", null);
      case "willplay":
        return "[]";
      case "playedgame":
        return list(new ArrayList<>(played.getOrDefault(user, new LinkedHashSet<>())), "title", "code");
      case "hotgame":
        return list(new ArrayList<>(games), "title", "code");
      case "qgi":
        return "[" + record("title", game, "context", game + " " + rating[1], "url", "", "size", "0") + "]";
      case "plog":
        return "[]";
      case "gc":
        return comments(game, user == null ? "" : user, form);
      default:
        return "null";
    }
  }

  // t=s posts a comment, t=r a reply to oid, t=d answers oid with its replies, else the page from pn.
  static String comments(String game, String user, Map<String, String> form) throws IOException {
    String t = form.getOrDefault("t", "");
    String oid = form.getOrDefault("oid", "");
    if (t.equals("s") || t.equals("r")) {
      String text = URLDecoder.decode(form.getOrDefault("cnt", ""), "UTF-8");
      comments.add(new String[] {String.valueOf(comments.size() + 1), game, user, text, t.equals("r") ? oid : ""});
    }
    StringBuilder json = new StringBuilder("[");
    if (t.equals("d")) {
      int floor = 0;
      for (String[] c : comments) {
        if (c[0].equals(oid) || c[4].equals(oid)) {
          json.append(floor > 0 ? "," : "").append(record("uname", c[2], "floorNum", String.valueOf(floor++), "content", c[3]));
        }
      }
      return json.append("]").toString();
    }
    List<String[]> top = new ArrayList<>();
    for (int i = comments.size() - 1; i >= 0; i--) {
      if (comments.get(i)[1].equals(game) && comments.get(i)[4].isEmpty()) {
        top.add(comments.get(i));
      }
    }
    int from = t.equals("v") ? Integer.parseInt(form.getOrDefault("pn", "0")) : 0;
    for (int i = from; i < top.size() && i < from + 5; i++) {
      json.append(i > from ? "," : "").append(record("content", top.get(i)[3], "id", top.get(i)[0], "total", String.valueOf(top.size())));
    }
    return json.append("]").toString();
  }

  static String list(List<String> values, String field, String codeField) {
    StringBuilder json = new StringBuilder("[");
    for (String v : values) {
      json.append(json.length() > 1 ? "," : "").append(codeField == null ? record(field, v) : record(field, v, codeField, v));
    }
    return json.append("]").toString();
  }

  static String record(String... pairs) {
    StringBuilder json = new StringBuilder("{");
    for (int i = 0; i < pairs.length; i += 2) {
      json.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":\"");
      for (char c : pairs[i + 1].toCharArray()) {
        json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
      json.append('"');
    }
    return json.append("}").toString();
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    for (int n; (n = in.read(chunk)) > 0; ) {
      bytes.write(chunk, 0, n);
    }
    return bytes.toByteArray();
  }
}
