/*
 * Sends one blocking HTTP request per call over HttpURLConnection and packs the result into an
 * HttpResponse. The body is read from the normal or the error stream depending on the status, then
 * parsed as JSON when it can be. Only I/O failures and a missing URL throw, as NetworkException,
 * so an HTTP error code comes back as a normal response.
 */
package com.cyvenor.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the SDK's server. A JSON answer gives its "status" as resultCode, its "message" and
 * its "no_retry" flag.
 */
public class HttpRequester {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public static class HttpResponse {
        public int statusCode;
        /**
         * Stays empty when the body is not JSON or has no "status".
         */
        public String resultCode = "";
        public JSONObject json;
        public String body;
        public String message;
        public boolean noRetry;
    }

    /**
     * Same as get().
     */
    public HttpResponse request(String url, String contentType) throws NetworkException {
        return send(url, null, contentType, "GET");
    }

    public HttpResponse get(String url, String contentType) throws NetworkException {
        return send(url, null, contentType, "GET");
    }

    public HttpResponse post(String url, String data, String contentType) throws NetworkException {
        return send(url, data, contentType, "POST");
    }

    public HttpResponse send(String url, String data, String contentType, String method) throws NetworkException {
        // Checked before any connection is opened.
        if (url == null || url.length() == 0) {
            throw new NetworkException("No URL to send to");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", contentType);
            // Only a request with data gets an output stream; GET passes null.
            if (data != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            HttpResponse response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null, giving an
            // empty body.
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in == null ? "" : read(in);
            response.message = connection.getResponseMessage();
            try {
                response.json = new JSONObject(response.body);
                response.resultCode = response.json.optString("status", "");
                // The JSON "message" wins over the HTTP reason phrase when both exist.
                response.message = response.json.optString("message", response.message);
                response.noRetry = response.json.optBoolean("no_retry", false);
            } catch (JSONException e) {
                // A non-JSON or empty body leaves json null; body, statusCode and message are
                // still set.
                response.json = null;
            }
            return response;
        } catch (IOException e) {
            // Only the exception's type and text are kept.
            throw new NetworkException(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Ends when read() returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
