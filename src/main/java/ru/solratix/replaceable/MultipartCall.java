/*
 * Uploads a file with extra text fields as a multipart/form-data POST. As a Thread, start() builds
 * the whole body in memory off the caller's thread, then hands it with a matching Content-Type to
 * HttpCall. The body holds one part per text field, in the params map's order, then a single file
 * part. If reading fails, the callback gets code -3 before any connection is opened.
 */
package ru.solratix.replaceable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class MultipartCall extends Thread {
    private static final String CRLF = "\r\n";

    private final URL url;
    private final Charset charset;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final String fileField;
    private final File file;
    private final CallCallback callback;

    /**
     * The boundary is the clock's milliseconds between three dashes. Each part's opening line adds
     * two more dashes in front of it, and the closing line adds two more at the end.
     */
    private final String boundary = "---" + System.currentTimeMillis() + "---";

    public MultipartCall(URL url, Charset charset, Map<String, String> headers, Map<String, String> params, String fileField, File file, CallCallback callback) {
        this.url = url;
        this.charset = charset;
        this.headers = headers;
        this.params = params;
        this.fileField = fileField;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The whole body, including every byte of the file, is held in memory before sending, so
        // very large files cost as much heap.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Field names and values are written as-is in the given charset, with no quoting
                // or escaping.
                body.write(("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF + CRLF + param.getValue() + CRLF).getBytes(charset));
            }
            // The file part carries the file's bare name and a fixed octet-stream type, whatever
            // the content really is.
            body.write(("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes(charset));
            body.write(Files.readAllBytes(file.toPath()));
            // The CRLF ends the file bytes, and the boundary with a trailing "--" marks the end of
            // the body.
            body.write((CRLF + "--" + boundary + "--" + CRLF).getBytes(charset));
        } catch (IOException ioe) {
            // String.valueOf turns a null exception message into the text "null", so the result
            // always has a body. A null callback only skips the report.
            if (callback != null) callback.receive(new CallResult(-3, String.valueOf(ioe.getMessage()).getBytes()));
            return;
        }

        // the connection, the answer and its error codes are those of any other call
        Map<String, String> multipartHeaders = new HashMap<>(headers);
        multipartHeaders.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Calling run() directly does the request on this same thread, so it happens after the
        // body is complete, with no second thread.
        new HttpCall(url, HttpMethod.POST, multipartHeaders, null, body.toByteArray(), callback).run();
    }
}
