/*
 * Runs one HTTP request on its own thread and reports the outcome through a CallCallback. A caller
 * passes the URL, method, headers, optional content type and optional payload, then starts the
 * thread. run opens the connection and writes any payload. It then wraps the reply or failure in a
 * CallResult, which goes to the callback on the thread executing run.
 */
package ru.solratix.replaceable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpCall extends Thread {
    private final URL url;
    private final HttpMethod method;
    private final Map<String, String> headers;
    private final String type;
    private final byte[] payload;
    private final CallCallback callback;

    /**
     * Changes with construction time in milliseconds and is appended to every non-null content
     * type.
     */
    private final String boundary = "---" + System.currentTimeMillis() + "---";
    private final Charset charset = StandardCharsets.UTF_8;

    public HttpCall(URL url, HttpMethod method, Map<String, String> headers, String type, byte[] payload, CallCallback callback) {
        this.callback = callback;
        this.headers = headers;
        this.payload = payload;
        this.method = method;
        this.type = type;
        this.url = url;
    }

    @Override
    public void run() {
        CallResult result;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 15 seconds; a timeout lands in the
            // IOException branch with code -3.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);

            connection.setDoInput(true);
            // Output is opened only when there is a payload, so calls without a body pass null.
            connection.setDoOutput(payload != null);
            connection.setRequestMethod(method.name());

            connection.setUseCaches(false);

            if (type != null)
                connection.setRequestProperty("Content-Type", type+"; boundary="+boundary);

            // Headers are applied after Content-Type, so a Content-Type entry here replaces the
            // boundary value. The map must be non-null; an empty map adds nothing.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (payload != null) {
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                request.write(payload);
                request.flush();
                request.close();
            }

            int responseCode = connection.getResponseCode();
            // Only status 200 reads the body; any other status keeps just the status message as
            // body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = new CallResult(connection.getInputStream());
            } else {
                result = new CallResult(responseCode, String.valueOf(connection.getResponseMessage()).getBytes());
            }

            connection.disconnect();
        } catch (ProtocolException pe) {
            result = new CallResult(-2, String.valueOf(pe.getMessage()).getBytes());
        } catch (IOException ioe) {
            result = new CallResult(-3, String.valueOf(ioe.getMessage()).getBytes());
        }

        if (callback != null) {
            callback.receive(result);
        }
    }
}
