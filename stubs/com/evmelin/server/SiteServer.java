/*
 * Stand-in for the app's server, both its main site and its push site: a small HTTP server on the
 * port it is given (0 takes a free one), run in-process by the tests and the start. It keeps what
 * is sent to it. send() is its own way in, standing for the school's sending side; setGroups()
 * gives it a user's groups.
 *   POST rpc/system/message/missed/ (usr)  {"data":[...]}: the user's messages not fetched yet
 *   GET  message/<mid>/<uid>/               that message of the user bound to uid
 *   POST user/UID<uid> (usr)                binds uid to the user
 *   POST rpc/user/groups/ (name, token)     {"data":[...]}: the user's groups
 */
package com.evmelin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {
    private static final Pattern MESSAGE = Pattern.compile("/message/([^/]+)/([^/]+)/$");
    private static final Pattern BIND = Pattern.compile("/user/UID([^/]+)$");

    private final HttpServer server;
    private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
    private final Set<JSONObject> fetched = new HashSet<JSONObject>();
    private final Map<String, String> bindings = new HashMap<String, String>();
    private final Map<String, JSONArray> groups = new HashMap<String, JSONArray>();

    public SiteServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public void stop() {
        this.server.stop(0);
    }

    /** Queues a message (with its "mid" and "target") for the user. */
    public synchronized void send(String user, JSONObject message) {
        List<JSONObject> list = this.messages.get(user);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            this.messages.put(user, list);
        }
        list.add(message);
    }

    public synchronized void setGroups(String user, JSONArray list) {
        this.groups.put(user, list);
    }

    public synchronized String getBinding(String uid) {
        return this.bindings.get(uid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        String reply;
        try {
            reply = answer(path, form);
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply).getBytes("UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String path, Map<String, String> form) throws JSONException {
        String reply = null;
        Matcher message = MESSAGE.matcher(path);
        Matcher bind = BIND.matcher(path);
        if (path.endsWith("/rpc/system/message/missed/")) {
            JSONArray missed = new JSONArray();
            for (JSONObject item : listOf(form.get("usr"))) {
                if (this.fetched.add(item)) {
                    missed.put(item);
                }
            }
            reply = new JSONObject().put("data", missed).toString();
        } else if (message.find()) {
            for (JSONObject item : listOf(this.bindings.get(message.group(2)))) {
                if (message.group(1).equals(item.optString("mid"))) {
                    this.fetched.add(item);
                    reply = item.toString();
                }
            }
        } else if (bind.find() && form.containsKey("usr")) {
            this.bindings.put(bind.group(1), form.get("usr"));
            reply = "{\"result\":\"ok\"}";
        } else if (path.endsWith("/rpc/user/groups/")) {
            JSONArray list = this.groups.get(form.get("name"));
            reply = new JSONObject().put("data", list == null ? new JSONArray() : list).toString();
        }
        return reply;
    }

    private List<JSONObject> listOf(String user) {
        List<JSONObject> list = this.messages.get(user);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
