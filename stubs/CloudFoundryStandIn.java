/*
 * Stand-in for the Cloud Foundry server, so that the client runs on this machine. It is not the
 * real server: it deploys nothing and signs in one user. It keeps sessions, applications, their
 * deployments and the jars of every WAR it received in memory, and answers the client's AJAX
 * endpoints from that state, printing one line for each request it handles.
 *
 * Start: java stubs/CloudFoundryStandIn.java PORT USER PASSWORD
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CloudFoundryStandIn {

  private static final String CONTEXT = "/cfapp/";

  private final String user;
  private final String password;
  private final Set<String> sessions = new HashSet<>();
  /** id -> the fields the application was uploaded with, its WAR among them. */
  private final Map<Long, Map<String, String>> apps = new TreeMap<>();
  /** id -> name, applicationId, state, health. */
  private final Map<Long, Map<String, String>> deployments = new TreeMap<>();
  /** "jar name=SHA-1 hex" of every jar in a WAR received. */
  private final Set<String> knownJars = new HashSet<>();
  private long nextId = 1;

  private CloudFoundryStandIn(String user, String password) {
    this.user = user;
    this.password = password;
  }

  /** Serves on localhost; port 0 takes a free one. */
  public static HttpServer start(int port, String user, String password) throws IOException {
    CloudFoundryStandIn standIn = new CloudFoundryStandIn(user, password);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext(CONTEXT, standIn::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("Serving http://localhost:" + server.getAddress().getPort() + CONTEXT);
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
    byte[] body = ex.getRequestBody().readAllBytes();
    try {
      if (path.equals("j_acegi_security_check")) {
        Map<String, String> form = form(new String(body, UTF_8));
        if (!user.equals(form.get("j_username")) || !password.equals(form.get("j_password"))) {
          log(path, "refused " + form.get("j_username"));
          redirect(ex, "login.jsp?login_error=1");
          return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        log(path, "session started for " + user);
        ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=" + CONTEXT);
        redirect(ex, "home.html");
      } else if (path.equals("j_acegi_logout")) {
        log(path, "session ended: " + sessions.remove(session(ex)));
        send(ex, 200, "");
      } else if (!path.startsWith("ajax/")) {
        send(ex, 404, "");
      } else if (!sessions.contains(session(ex))) {
        log(path, "no session, sent to the login page");
        redirect(ex, "login.jsp");
      } else {
        ajax(ex, path.substring("ajax/".length()), body);
      }
    } catch (NoSuchElementException e) {
      log(path, e.getMessage());
      send(ex, 404, "");
    }
  }

  private void ajax(HttpExchange ex, String path, byte[] body) throws IOException {
    boolean post = ex.getRequestMethod().equals("POST");
    Map<String, String> fields = !post ? form(ex.getRequestURI().getRawQuery())
        : path.equals("knownjars.json") ? Map.of() : multipart(ex, body);
    String json;
    String change = "";
    switch (path) {
      case "applications.json":
        json = json("items", apps.keySet().stream().map(id -> json("appid", id,
            "name", apps.get(id).get("applicationName"), "deployed", String.valueOf(deployed(id)),
            "region", apps.get(id).get("region"))).toList());
        break;
      case "application.json":
        if (post) {
          long id = nextId++;
          change = store(id, fields);
          json = json("name", fields.get("applicationName"));
        } else {
          long id = Long.parseLong(fields.get("id"));
          Map<String, String> app = find(apps, id);
          json = json("id", id, "name", app.get("applicationName"), "region", app.get("region"));
        }
        break;
      case "updateapplication.json":
        long appId = Long.parseLong(fields.get("id"));
        find(apps, appId);
        change = store(appId, fields);
        json = json("id", appId, "name", fields.get("applicationName"));
        break;
      case "knownjars.json":
        Matcher jar = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(body, UTF_8));
        List<String> known = new ArrayList<>();
        while (jar.find())
          if (knownJars.contains(jar.group(1) + "=" + jar.group(2)))
            known.add(quote(jar.group(1)));
        change = "known " + known;
        json = json("knownJars", known);
        break;
      case "cluster.json":
        if (post) {
          long id = nextId++;
          String applicationId = fields.get("webApplicationId");
          find(apps, Long.parseLong(applicationId));
          // The deployment is marked RUNNING at once and nothing is started, unlike a real Cloud
          // Foundry server, which launches instances for a deployment.
          deployments.put(id, new HashMap<>(Map.of("name", fields.get("clusterName"),
              "applicationId", applicationId, "region", fields.get("clusterRegion"),
              "state", "RUNNING", "health", "OK")));
          change = "deployment " + id + " of application " + applicationId + " RUNNING";
          json = json("name", fields.get("clusterName"));
        } else {
          Map<String, String> deployment = find(deployments, Long.parseLong(fields.get("clusterId")));
          // The one instance reported is made up from the deployment's name, not a host that is
          // actually running.
          json = json("name", deployment.get("name"), "state", deployment.get("state"),
              "instances", List.of(json("hostName", deployment.get("name") + ".localhost",
                  "state", deployment.get("state"))));
        }
        break;
      case "clusters.json":
        json = json("items", deployments.entrySet().stream().map(d -> {
          long applicationId = Long.parseLong(d.getValue().get("applicationId"));
          return json("clusterid", d.getKey(), "name", d.getValue().get("name"),
              "applicationName", apps.containsKey(applicationId) ? apps.get(applicationId).get("applicationName") : "",
              "applicationId", applicationId, "state", d.getValue().get("state"),
              "health", d.getValue().get("health"));
        }).toList());
        break;
      case "redeploy.json":
      case "stopcluster.json":
        long deploymentId = Long.parseLong(fields.get("clusterId"));
        String state = path.equals("redeploy.json") ? "RUNNING" : "STOPPED";
        find(deployments, deploymentId).put("state", state);
        change = "deployment " + deploymentId + " " + state;
        json = json("id", deploymentId, "state", state);
        break;
      case "deletecluster.json":
      case "deleteapplication.json":
        boolean cluster = path.equals("deletecluster.json");
        long id = Long.parseLong(fields.get(cluster ? "clusterId" : "id"));
        Map<Long, Map<String, String>> items = cluster ? deployments : apps;
        find(items, id);
        items.remove(id);
        change = "deleted " + id;
        json = json("id", id);
        break;
      default:
        throw new NoSuchElementException("no such endpoint");
    }
    log("ajax/" + path, change);
    boolean upload = post && path.endsWith("application.json");
    send(ex, 200, upload ? "<html><body><textarea rows=\"\" cols=\"\">" + json + "</textarea></body></html>" : "/*" + json + "*/");
  }

  /** Stores the uploaded fields under id and learns the jars of its WAR. */
  private String store(long id, Map<String, String> fields) throws IOException {
    apps.put(id, fields);
    byte[] war = fields.get("webApps[0].warFile").getBytes(ISO_8859_1);
    List<String> jars = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(war))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.getName().matches("WEB-INF/lib/[^/]+\\.jar")) {
          String name = entry.getName().substring("WEB-INF/lib/".length());
          knownJars.add(name + "=" + sha1Hex(zip.readAllBytes()));
          jars.add(name);
        }
      }
    }
    return "application " + id + " " + fields.get("applicationName") + ", WAR of " + war.length + " bytes with " + jars;
  }

  private boolean deployed(long appId) {
    return deployments.values().stream().anyMatch(d -> d.get("applicationId").equals(String.valueOf(appId))
        && d.get("state").equals("RUNNING"));
  }

  private static Map<String, String> find(Map<Long, Map<String, String>> items, long id) {
    if (!items.containsKey(id))
      throw new NoSuchElementException("unknown id " + id);
    return items.get(id);
  }

  private static String session(HttpExchange ex) {
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
    return m.find() ? m.group(1) : null;
  }

  private static Map<String, String> form(String encoded) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
    return fields;
  }

  /** Field name -> value, a file part's bytes kept one char a byte. */
  private static Map<String, String> multipart(HttpExchange ex, byte[] body) {
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
    Map<String, String> fields = new HashMap<>();
    for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
      if (headersEnd >= 0 && name.find() && name.start() < headersEnd)
        fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
    }
    return fields;
  }

  /** A JSON object of key, value pairs: a String value is quoted, any other written as it prints. */
  private static String json(Object... pairs) {
    StringBuilder out = new StringBuilder("{");
    for (int i = 0; i < pairs.length; i += 2) {
      Object value = pairs[i + 1];
      out.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':')
          .append(value instanceof String ? quote(value) : value);
    }
    return out.append('}').toString();
  }

  private static String quote(Object text) {
    return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String sha1Hex(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void redirect(HttpExchange ex, String page) throws IOException {
    ex.getResponseHeaders().set("Location", CONTEXT + page);
    send(ex, 302, "");
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(UTF_8);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  private static void log(String path, String change) {
    System.out.println(path + (change.isEmpty() ? "" : ": " + change));
  }
}
