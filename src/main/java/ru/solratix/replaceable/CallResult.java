/*
 * Holds a status code and raw body bytes for one request, built either from a known code and
 * message or by draining a stream fully into memory. A stream read failure is stored as code -1
 * with the exception message as body.
 */
package ru.solratix.replaceable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallResult {
    private int responseCode;
    private byte[] responseData;

    private Logger logger = Logger.getLogger(getClass().getName());

    public CallResult(int code, byte[] data) {
        responseCode = code;
        responseData = data;
        if (code != HttpURLConnection.HTTP_OK) {
            // Only non-OK results are logged, and the body is decoded with the platform charset.
            logger.log(Level.WARNING, "Result: ["+code+"] "+new String(data));
        }
    }

    public CallResult(InputStream stream) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int numRead;
        byte[] data = new byte[4096];
        try {
            // Copies 4096-byte chunks into the buffer until read returns -1.
            while ((numRead = stream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, numRead);
            }

            responseCode = HttpURLConnection.HTTP_OK;
            responseData = buffer.toByteArray();
        } catch (IOException ex) {
            responseCode = -1;
            responseData = String.valueOf(ex.getMessage()).getBytes();
        }
    }

    public int getResponseCode() { return responseCode; }

    public byte[] getResponseData() { return responseData; }

    public String getResponseText() { return new String(responseData); }
}
