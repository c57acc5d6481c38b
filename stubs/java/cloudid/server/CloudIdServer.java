/*
 * Stand-in for the cloud ID / sign-in server, which cannot be had here. It serves, over HTTPS on
 * this machine, the endpoints the app calls: VOD-token sign-in, channel entitlements, authZ and
 * the device-activation rendezvous, with a page where a user activates a code. Users come from a
 * JSON file (cloudid.server.users, default stubs/cloudid-users.json); sessions and activation
 * codes live in memory. Port (cloudid.server.port, default 443) and key store
 * (cloudid.server.keystore, password cloudid.server.keystorePassword) are settings; the build
 * makes the key store, and stubs/hosts maps the app's host names to this machine. The provider
 * list is served from a JSON file (cloudid.server.providers, default
 * stubs/cloudid-providers.json).
 */
package cloudid.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudIdServer
{
  /** One account, as the users file holds it. */
  public static final class Account
  {
    public String uid;
    public String email_address;
    public String password;
    public String zipcode;
    public String household_id;
    public String is_hoh;
    public String vod_token;
    public String[] stations;
  }

  private static final class Activation
  {
    String deviceId, deviceIp, deviceType;
    Account account;
  }

  /** Key under which the running server is kept in the system properties, which every class loader of the process shares. */
  private static final String RUNNING = "cloudid.server.running";

  private final Account[] mAccounts;
  private final Map<String, Account> mSessions = new ConcurrentHashMap<>();
  private final Map<String, Activation> mActivations = new ConcurrentHashMap<>();
  private final SecureRandom mRandom = new SecureRandom();
  private final Gson mGson = new Gson();

  public CloudIdServer(Account[] accounts)
  {
    mAccounts = accounts;
  }

  /** Starts the server once per process with the settings above. */
  public static void start() throws Exception
  {
    synchronized (System.getProperties())
    {
      if (System.getProperties().get(RUNNING) == null) System.getProperties().put(RUNNING, create());
    }
  }

  private static HttpsServer create() throws Exception
  {
    Account[] accounts;
    try (Reader reader = new FileReader(System.getProperty("cloudid.server.users", "stubs/cloudid-users.json")))
    {
      accounts = new Gson().fromJson(reader, Account[].class);
    }
    char[] password = System.getProperty("cloudid.server.keystorePassword", "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("cloudid.server.keystore", "target/cloudid-server.p12")))
    {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    int port = Integer.parseInt(System.getProperty("cloudid.server.port", "443"));
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    CloudIdServer handler = new CloudIdServer(accounts);
    server.createContext("/", exchange -> {
      try
      {
        handler.handle(exchange);
      }
      catch (Exception e)
      {
        reply(exchange, 500, error(500, String.valueOf(e.getMessage())));
      }
    });
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    String[] parts = path.split("/");
    if (path.equals("/v1/integrations/3"))
    {
      reply(exchange, 200, Files.readString(Paths.get(System.getProperty("cloudid.server.providers", "stubs/cloudid-providers.json"))));
    }
    else if (path.startsWith("/saml/module.php/") && path.endsWith("/metadata/index.php"))
    {
      Account account = find("vod_token", query.get("token"));
      reply(exchange, 200, account == null ? error(401, "Unknown VOD token") : userJson(account, newSession(account)));
    }
    else if (path.startsWith("/mediation/3/entitlements/owners/") && path.endsWith("/channel"))
    {
      Account account = find("uid", parts[5]);
      if (account == null)
      {
        reply(exchange, 404, error(404, "Unknown owner"));
        return;
      }
      JsonObject entitlements = new JsonObject();
      entitlements.add("stations", mGson.toJsonTree(account.stations));
      reply(exchange, 200, wrap("entitlements", entitlements));
    }
    else if (path.equals("/mediation/1/rest/client/authz"))
    {
      reply(exchange, 200, authZ(query.get("uuID"), query.get("station")));
    }
    else if (path.equals("/device-rendezvous/registrationCode") && method.equals("POST"))
    {
      if (isBlank(exchange.getRequestHeaders().getFirst("X-Api-Key")))
      {
        reply(exchange, 403, error(403, "Missing API key"));
        return;
      }
      JsonObject device = mGson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
      Activation activation = new Activation();
      activation.deviceId = device.get("device_id").getAsString();
      activation.deviceIp = device.get("device_ip").getAsString();
      activation.deviceType = device.get("device_type").getAsString();
      String code = Integer.toString(100000 + mRandom.nextInt(900000));
      mActivations.put(code, activation);
      JsonObject json = new JsonObject();
      json.addProperty("registration_code", code);
      json.addProperty("retry_interval", "10");
      json.addProperty("ttl", "600");
      json.addProperty("created_at", String.valueOf(System.currentTimeMillis()));
      reply(exchange, 200, json.toString());
    }
    else if (path.startsWith("/device-rendezvous/registrationCode/"))
    {
      Activation activation = method.equals("DELETE") ? mActivations.remove(parts[3]) : mActivations.get(parts[3]);
      if (activation == null)
      {
        reply(exchange, 404, error(404, "Unknown registration code"));
      }
      else if (method.equals("DELETE"))
      {
        reply(exchange, 200, "{}");
      }
      else
      {
        reply(exchange, 200, registrationStatus(activation));
      }
    }
    else if (path.equals("/device-rendezvous/activate") && method.equals("POST"))
    {
      // The page a user opens on another device: signs in and enters the code the TV shows.
      Account account = find("email_address", query.get("email"));
      Activation activation = mActivations.get(String.valueOf(query.get("code")));
      if (account == null || !String.valueOf(account.password).equals(query.get("password")))
      {
        reply(exchange, 401, error(401, "Wrong email or password"));
      }
      else if (activation == null)
      {
        reply(exchange, 404, error(404, "Unknown registration code"));
      }
      else
      {
        activation.account = account;
        reply(exchange, 200, "{}");
      }
    }
    else
    {
      reply(exchange, 404, error(404, "Not found: " + path));
    }
  }

  private String newSession(Account account)
  {
    String session = account.uid + "_" + UUID.randomUUID().toString().replace("-", "");
    mSessions.put(session, account);
    return session;
  }

  private String userJson(Account account, String session)
  {
    JsonObject json = new JsonObject();
    json.addProperty("uid", session);
    json.addProperty("email_address", account.email_address);
    json.addProperty("zipcode", account.zipcode);
    json.addProperty("household_id", account.household_id);
    json.addProperty("is_hoh", account.is_hoh);
    return json.toString();
  }

  private String authZ(String session, String stations)
  {
    Account account = session == null ? null : mSessions.get(session);
    JsonObject authorization = new JsonObject();
    String status;
    if (account == null)
    {
      status = "EI501";
    }
    else
    {
      status = "OK";
      for (String station : stations == null ? new String[0] : stations.split(","))
      {
        if (!java.util.Arrays.asList(account.stations).contains(station)) status = "EI101";
      }
    }
    authorization.add("status", mGson.toJsonTree(new String[]{status}));
    authorization.add("stations", mGson.toJsonTree(stations == null ? new String[0] : stations.split(",")));
    JsonObject json = wrap("authorization", authorization).getAsJsonObject("response");
    json.add("uuID", mGson.toJsonTree(new String[]{String.valueOf(session)}));
    JsonObject top = new JsonObject();
    top.add("response", json);
    return top.toString();
  }

  private String registrationStatus(Activation activation)
  {
    JsonObject device = new JsonObject();
    device.addProperty("device_id", activation.deviceId);
    device.addProperty("device_ip", activation.deviceIp);
    device.addProperty("device_type", activation.deviceType);
    device.addProperty("registered", activation.account != null);
    device.addProperty("device_status", activation.account != null ? "registered" : "pending");
    JsonObject json = new JsonObject();
    json.add("device", device);
    if (activation.account != null)
    {
      JsonObject user = new JsonObject();
      user.addProperty("authz_token", newSession(activation.account));
      user.addProperty("account_number", activation.account.uid);
      user.addProperty("username", activation.account.email_address);
      json.addProperty("user", Base64.getEncoder().encodeToString(user.toString().getBytes(StandardCharsets.UTF_8)));
    }
    return json.toString();
  }

  private Account find(String field, String value)
  {
    for (Account account : mAccounts)
    {
      String candidate = field.equals("uid") ? account.uid : field.equals("vod_token") ? account.vod_token : account.email_address;
      if (candidate != null && candidate.equalsIgnoreCase(String.valueOf(value))) return account;
    }
    return null;
  }

  private static JsonObject wrap(String name, JsonObject value)
  {
    JsonObject response = new JsonObject();
    response.add(name, value);
    JsonObject json = new JsonObject();
    json.add("response", response);
    return json;
  }

  private static String error(int code, String message)
  {
    JsonObject json = new JsonObject();
    json.addProperty("code", code);
    json.addProperty("message", message);
    return json.toString();
  }

  private static boolean isBlank(String value)
  {
    return value == null || value.trim().isEmpty();
  }

  private static Map<String, String> parse(String rawQuery)
  {
    Map<String, String> map = new HashMap<>();
    if (rawQuery == null) return map;
    for (String pair : rawQuery.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return map;
  }

  private static void reply(HttpExchange exchange, int status, Object body) throws IOException
  {
    byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
