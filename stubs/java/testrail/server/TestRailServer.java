/*
 * Stand-in for a TestRail server, which cannot be had here. Over plain HTTP on this machine it
 * keeps runs in memory: POST add_run/{project} opens a run with the posted name and case ids and
 * answers its id, POST add_results_for_cases/{run} stores the posted results, and GET
 * get_run/{run} shows a run with its results. Requests without a Basic Authorization header are
 * refused. The service URL to give the client is url().
 */
package testrail.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestRailServer
{
  private final HttpServer mServer;
  private final Map<Integer, JsonObject> mRuns = new ConcurrentHashMap<>();
  private final Gson mGson = new Gson();

  public TestRailServer() throws IOException
  {
    mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    mServer.createContext("/api/v2/", this::handle);
    mServer.start();
  }

  public String url()
  {
    return "http://localhost:" + mServer.getAddress().getPort() + "/api/v2/";
  }

  public void stop()
  {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String[] parts = exchange.getRequestURI().getPath().substring("/api/v2/".length()).split("/");
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Basic "))
    {
      reply(exchange, 401, "{\"error\":\"Authentication failed\"}");
      return;
    }
    int id = Integer.parseInt(parts[1]);
    if (parts[0].equals("add_run") && exchange.getRequestMethod().equals("POST"))
    {
      JsonObject run = body(exchange);
      run.addProperty("id", mRuns.size() + 1);
      run.addProperty("project_id", id);
      run.add("results", new JsonArray());
      mRuns.put(mRuns.size() + 1, run);
      reply(exchange, 200, run.toString());
    }
    else if (parts[0].equals("add_results_for_cases") && mRuns.containsKey(id))
    {
      JsonArray results = body(exchange).getAsJsonArray("results");
      mRuns.get(id).getAsJsonArray("results").addAll(results);
      reply(exchange, 200, results.toString());
    }
    else if (parts[0].equals("get_run") && mRuns.containsKey(id))
    {
      reply(exchange, 200, mRuns.get(id).toString());
    }
    else
    {
      reply(exchange, 400, "{\"error\":\"Unknown request or run\"}");
    }
  }

  private JsonObject body(HttpExchange exchange) throws IOException
  {
    return mGson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
