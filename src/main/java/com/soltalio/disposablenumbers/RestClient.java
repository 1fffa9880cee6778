package com.soltalio.disposablenumbers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the app's servers: GET sends the parameters as the query string, POST as a form
 * body. With a Context the stored session is sent too. When the system property api.url is set,
 * the request goes to that base with the URL's path and query.
 */
public class RestClient {
    private final String mUrl;
    private final ArrayList<String[]> mParams = new ArrayList<>();
    private String mResponse;

    public RestClient(String url) {
        mUrl = url;
    }

    public void AddParam(String name, String value) {
        mParams.add(new String[] { name, value });
    }

    public void Execute(RequestMethod method, Context context) throws IOException {
        if (context != null) {
            AddParam("session", context.getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE)
                    .getString("session", ""));
        }

        StringBuilder query = new StringBuilder();
        for (String[] param : mParams) {
            if (query.length() > 0)
                query.append('&');
            query.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                 .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
        }

        String url = mUrl;
        String base = System.getProperty("api.url");
        if (base != null) {
            url = base + new URL(mUrl).getFile();
        }
        if (method == RequestMethod.GET && query.length() > 0) {
            url += (url.indexOf('?') == -1 ? "?" : "&") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        if (method == RequestMethod.POST) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes("UTF-8"));
            }
        }

        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null)
            return;
        try (InputStream body = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = body.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            mResponse = bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The response body as JSON, or null when there was none or it was not JSON.
     */
    public JSONObject getJSONResponse() {
        if (mResponse == null)
            return null;
        try {
            return new JSONObject(mResponse);
        } catch (JSONException e) {
            return null;
        }
    }
}
