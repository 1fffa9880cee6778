// Working replacement of the app's servers (api.app-backend.example and api.service.example),
// which can't be reached here: an HTTP server on 127.0.0.1 at a free port, keeping accounts in
// memory. Each new account gets the numbers of numbers.json beside this file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
    private final Map<String, JSONObject> mAccounts = new HashMap<>();
    private final Map<String, JSONObject> mSessions = new HashMap<>();
    private HttpServer mServer;

    /**
     * Starts the server and points the app at it through the system property api.url.
     */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.mServer.createContext("/", backend);
        backend.mServer.start();
        System.setProperty("api.url", "http://127.0.0.1:" + backend.mServer.getAddress().getPort());
        return backend;
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty("api.url");
    }

    /**
     * The account signed up with this email, with its numbers and their histories, or null.
     */
    public synchronized JSONObject account(String email) {
        return mAccounts.get(email);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(read(exchange.getRequestBody()), params);

        JSONObject reply;
        try {
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
        } catch (JSONException e) {
            reply = error(e.getMessage());
        }

        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject route(String method, String path, Map<String, String> params) throws JSONException {
        boolean post = method.equals("POST");
        if (post && path.equals("/v2/auth/signup")) {
            return signup(params.get("email"), params.get("password"), params.get("forward_number"));
        }

        JSONObject account = mSessions.get(params.get("session"));
        if (account == null) {
            return error("Not signed in");
        }
        JSONArray numbers = account.getJSONArray("numbers");

        if (path.equals("/me/numbers")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < numbers.length(); i++) {
                list.put(new JSONObject(numbers.getJSONObject(i), new String[] { "digits", "name", "expires_at", "settings" }));
            }
            return ok().put("numbers", list);
        }
        if (path.equals("/me/voice/token")) {
            return ok().put("token", UUID.randomUUID().toString());
        }
        if (path.startsWith("/me/number/")) {
            JSONObject number = find(numbers, path.substring("/me/number/".length()));
            if (number == null) {
                return error("Unknown number");
            }
            if (!post) {
                return ok().put("number", number);
            }
            number.put("name", params.get("name"));
            number.getJSONObject("settings").put("type", params.get("type"))
                    .put("forward_number", params.get("forward_number"))
                    .put("vmtimeout", params.get("vmtimeout"));
            return ok();
        }
        if (post && path.equals("/phone/delete")) {
            JSONObject number = find(numbers, params.get("number"));
            if (number == null) {
                return error("Unknown number");
            }
            JSONArray kept = new JSONArray();
            for (int i = 0; i < numbers.length(); i++) {
                if (numbers.get(i) != number) {
                    kept.put(numbers.get(i));
                }
            }
            account.put("numbers", kept);
            return ok();
        }
        if (post && path.equals("/phone/call")) {
            return addEvent(find(numbers, params.get("from")), "call", "completed", params.get("to"), "");
        }
        if (post && path.equals("/phone/sms")) {
            if (isEmpty(params.get("to")) || isEmpty(params.get("message"))) {
                return error("Enter a recipient and a message");
            }
            return addEvent(find(numbers, params.get("number")), "sms", "sent", params.get("to"), params.get("message"));
        }
        return error("Unknown request");
    }

    private JSONObject signup(String email, String password, String forwardNumber) throws JSONException {
        if (mAccounts.containsKey(email)) {
            return error("An account with this email already exists");
        }
        if (isEmpty(password)) {
            return error("Enter a password");
        }

        String data;
        try (InputStream in = BackendServer.class.getResourceAsStream("numbers.json")) {
            data = read(in);
        } catch (IOException e) {
            return error(e.getMessage());
        }

        JSONObject account = new JSONObject().put("password", password)
                .put("forward_number", forwardNumber)
                .put("numbers", new JSONArray(data));
        String session = UUID.randomUUID().toString();
        mAccounts.put(email, account);
        mSessions.put(session, account);
        return ok().put("session", session);
    }

    /**
     * Puts an outbound event, timestamped now, at the top of the number's history.
     */
    private JSONObject addEvent(JSONObject number, String event, String status, String otherNumber, String message) throws JSONException {
        if (number == null) {
            return error("Unknown number");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONArray calls = new JSONArray().put(new JSONObject().put("type", "outbound").put("event", event)
                .put("status", status).put("other_number", otherNumber)
                .put("created_at", format.format(new Date())).put("message", message));
        JSONArray old = number.getJSONArray("calls");
        for (int i = 0; i < old.length(); i++) {
            calls.put(old.get(i));
        }
        number.put("calls", calls);
        return ok();
    }

    private static JSONObject find(JSONArray numbers, String digits) {
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject number = numbers.optJSONObject(i);
            if (number.optString("digits").equals(digits)) {
                return number;
            }
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String form, Map<String, String> params) throws IOException {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
