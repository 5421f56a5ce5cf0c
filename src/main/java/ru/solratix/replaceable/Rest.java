/*
 * Client for the parts REST server. It holds the endpoint, client credentials, user login and
 * current session id, and turns each operation into an HttpCall or MultipartCall started with a
 * chain of callbacks. The session id appSess is shared state: logIn sets it from a 200 reply,
 * keepAlive clears it on failure, and logOut clears it on any reply. Every other request checks it
 * first and answers -1 when it is absent, so logIn must complete before the part and image calls
 * go out. Replies reach the caller through CallbackWrapper on the activity's UI thread, while -4
 * errors from building the request call the caller's callback directly.
 */
package ru.solratix.replaceable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Rest {
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Rebuilt by headers() for every request; no request reads this field directly.
     */
    private HashMap<String, String> headers = null;

    // Client Variables
    private String restApi;
    private String restClient;
    private String restSecret;
    private String appUser;
    private String appPass;
    private String appSess;

    /**
     * First link in the login chain; its receive sets or clears appSess before the reply reaches
     * the caller.
     */
    private class LoginWrapper implements CallCallback {
        private CallCallback parentLoginCallback;

        LoginWrapper(CallCallback loginCallback) {
            parentLoginCallback = loginCallback;
        }

        // a successful login answers with the session id
        @Override public void receive(CallResult response) {
            // Runs on whichever thread delivers the reply, before CallbackWrapper posts to the UI
            // thread, so the caller's callback already sees the new session state. A failed login
            // also drops any older session.
            appSess = (response.getResponseCode() == HttpURLConnection.HTTP_OK ? response.getResponseText() : null);
            parentLoginCallback.receive(response);
        }
    }

    /**
     * Moves delivery of a reply onto the given activity's UI thread, so callbacks can touch views
     * and show toasts.
     */
    private class CallbackWrapper implements CallCallback {
        final Activity context;
        final CallCallback callback;

        public CallbackWrapper(Activity context, CallCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void receive(final CallResult response) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.receive(response);
                }
            });
        }
    }

    /**
     * Clears the session whatever the server answers; nothing is passed on to the UI.
     */
    private class LogoutCallback implements CallCallback {
        @Override public void receive(CallResult response) {
            appSess = null;
        }
    }

    private static final Charset charset = StandardCharsets.UTF_8;

    public Rest(String api) {
        restApi = api;
    }

    // a Rest for the settings saved by SettingsActivity, with the defaults that it shows
    public static Rest fromSettings(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(CommonConstants.SETTINGS_CFG_NAME, Context.MODE_PRIVATE);
        return new Rest(sPref.getString(CommonConstants.SETTINGS_REST_API, context.getString(R.string.default_server)))
            .set(CommonConstants.FIELD_CLI, sPref.getString(CommonConstants.SETTINGS_REST_CLI, context.getString(R.string.default_client)))
            .set(CommonConstants.FIELD_SCR, CommonFunctions.md5(sPref.getString(CommonConstants.SETTINGS_REST_SCT, "")))
            .set(CommonConstants.FIELD_USR, sPref.getString(CommonConstants.SETTINGS_APP_USER, context.getString(R.string.default_user)))
            .set(CommonConstants.FIELD_PWD, CommonFunctions.md5(sPref.getString(CommonConstants.SETTINGS_APP_PASS, "")));
    }

    /**
     * Unknown field names are ignored. It returns this so calls can chain, as in fromSettings.
     */
    public Rest set(String field, String value) {
        switch (field) {
            case "API": restApi = value;    break;
            case "CLI": restClient = value; break;
            case "SCR": restSecret = value; break;
            case "USR": appUser = value;    break;
            case "PWD": appPass = value;    break;
            case "SID": appSess = value;    break;
        }
        return this;
    }

    /**
     * Unknown names give an empty string, while known fields can still be null; for example "SID"
     * returns null before a successful login.
     */
    public String get(String field) {
        switch (field) {
            case "API": return restApi;
            case "CLI": return restClient;
            case "SCR": return restSecret;
            case "USR": return appUser;
            case "PWD": return appPass;
            case "SID": return appSess;
        }
        return "";
    }

    /**
     * Every request carries the client id and secret as headers.
     */
    private HashMap<String, String> headers() {
        headers = new HashMap<>();
        headers.put("client", restClient);
        headers.put("secret", restSecret);

        return headers;
    }

    /**
     * Posts login and passw as a form body to restApi + "session/". The reply passes through
     * LoginWrapper, then CallbackWrapper, then liCallback.
     */
    public void logIn(Activity context, CallCallback liCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("login", appUser);
        params.put("passw", appPass);

        try {
            new HttpCall(new URL(restApi + "session/"), HttpMethod.POST, headers(), null, CommonFunctions.mapToString(params, charset).getBytes(charset), new LoginWrapper(new CallbackWrapper(context, liCallback))).start();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, "login -> error: " + e.getMessage());
            // This error path skips LoginWrapper, so appSess keeps whatever value it had.
            liCallback.receive(new CallResult(-4, e.getMessage().getBytes()));
        }
    }

    /**
     * Any non-200 keep-alive reply is treated as a lost session and clears appSess.
     */
    private class KaWrapper implements CallCallback {
        private CallCallback parentKaCallback;

        KaWrapper(CallCallback kaCallback) {
            parentKaCallback = kaCallback;
        }

        @Override public void receive(CallResult response) {
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) appSess = null;
            parentKaCallback.receive(response);
        }
    }

    /**
     * With user "u" and session "s" this sends PUT to restApi + "session/u/s". Without a session
     * it answers -1 at once, on the calling thread.
     */
    public void keepAlive(Activity context, CallCallback kaCallback) {
        if (appSess != null)
            try {
                new HttpCall(new URL(restApi + "session/" + appUser + "/" + appSess), HttpMethod.PUT, headers(), null, null, new KaWrapper(new CallbackWrapper(context, kaCallback))).start();
            } catch (MalformedURLException muex) {
                logger.log(Level.SEVERE, "KeepAlive -> error: " + muex.getMessage());
                kaCallback.receive(new CallResult(-4, muex.getMessage().getBytes()));
            }
        else
            kaCallback.receive(new CallResult(-1, "Keep-Alive: Disconnected".getBytes()));
    }

    /**
     * Fire-and-forget: no caller callback, and nothing is sent when there is no session.
     */
    public void logOut(Activity context) {
        if (appSess != null) {
            try {
                new HttpCall(new URL(restApi + "session/" + appUser + "/" + appSess), HttpMethod.DELETE, headers(), null, null, new LogoutCallback()).start();
            } catch (MalformedURLException muex) {
                logger.log(Level.SEVERE, "LogOut -> error: " + muex.getMessage());
            }
        }
    }

    /**
     * Each whitespace-separated token of the filter becomes its own searchList parameter. For
     * example "oil filter" sends two, each built as "part.search.smart;" + CHECK_CONTAIN + ";" +
     * token, and Uri.Builder encodes them.
     */
    public void getParts(Activity context, CallCallback partsCallback, String filter) {
        if (appSess != null) {
            Uri.Builder uriBuilder = Uri.parse(restApi + "part/").buildUpon();
            uriBuilder.appendQueryParameter("login", appUser);
            uriBuilder.appendQueryParameter("session", appSess);

            StringTokenizer st = new StringTokenizer(filter);
            while (st.hasMoreTokens()) uriBuilder.appendQueryParameter("searchList", new SearchParameter("part.search.smart", CommonConstants.CHECK_CONTAIN, st.nextToken()).toString());

            try {
                new HttpCall(new URL(uriBuilder.build().toString()), HttpMethod.GET, headers(), null, null, new CallbackWrapper(context, partsCallback)).start();
            } catch (MalformedURLException muex) {
                logger.log(Level.SEVERE, "getParts -> error: " + muex.getMessage());
                partsCallback.receive(new CallResult(-4, muex.getMessage().getBytes()));
            }
        } else
            partsCallback.receive(new CallResult(-1, "getParts: Disconnected".getBytes()));
    }

    /**
     * Requests restApi + "part/<partId>/images" with login and session passed as query parameters.
     */
    public void getPartImages(Activity context, CallCallback callback, int partId) {
        if (appSess != null) {
            Uri.Builder uriBuilder = Uri.parse(restApi + "part/").buildUpon();
            uriBuilder.appendPath(Integer.toString(partId));
            uriBuilder.appendPath("images");
            uriBuilder.appendQueryParameter("login", appUser);
            uriBuilder.appendQueryParameter("session", appSess);

            try {
                new HttpCall(new URL(uriBuilder.build().toString()), HttpMethod.GET, headers(), null, null, new CallbackWrapper(context, callback)).start();
            } catch (MalformedURLException muex) {
                logger.log(Level.SEVERE, "getPartImages -> error: " + muex.getMessage());
                callback.receive(new CallResult(-4, muex.getMessage().getBytes()));
            }
        } else
            callback.receive(new CallResult(-1, "getPartImages: Disconnected".getBytes()));
    }

    /**
     * A link starting with "http" is used as is, while any other link such as "image/a.jpg" is
     * appended to restApi. Only the headers go along, not the login or session.
     */
    public void getImage(Activity context, CallCallback callback, String link) {
        if (appSess != null) {
            try {
                new HttpCall(new URL(link.startsWith("http") ? link : (restApi + link)), HttpMethod.GET, headers(), null, null, new CallbackWrapper(context, callback)).start();
            } catch (MalformedURLException muex) {
                logger.log(Level.SEVERE, "getImage -> error: " + muex.getMessage());
                callback.receive(new CallResult(-4, muex.getMessage().getBytes()));
            }
        } else
            callback.receive(new CallResult(-1, "getImage: Disconnected".getBytes()));
    }

    /**
     * Links an uploaded image to a part by posting imageurl "image/" + fileName with login and
     * session to part/<partId>/images.
     */
    public void attachImage(Activity context, CallCallback callback, int partId, String fileName) {
        if (appSess != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("login", appUser);
            params.put("session", appSess);
            params.put("imageurl", "image/" + fileName);
            try {
                new HttpCall(new URL(restApi + "part/" + partId + "/images"), HttpMethod.POST, headers(), null, CommonFunctions.mapToString(params, charset).getBytes(charset), new CallbackWrapper(context, callback)).start();
            } catch (IOException ioex) {
                logger.log(Level.SEVERE, "attachImage -> error: " + ioex.getMessage());
                callback.receive(new CallResult(-4, ioex.getMessage().getBytes()));
            }
        } else
            callback.receive(new CallResult(-1, "attachImage: Disconnected".getBytes()));
    }

    /**
     * Second step of sendImage: once the upload is accepted it attaches the image to the part.
     */
    private class SendCallback implements CallCallback {
        private final int partId;
        private final Activity context;
        private final CallCallback parentCallback;
        private final String filename;

        public SendCallback(Activity context, CallCallback parentCallback, int partId, String filename) {
            this.partId = partId;
            this.context = context;
            this.parentCallback = parentCallback;
            this.filename = filename;
        }

        @Override public void receive(CallResult response) {
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                logger.log(Level.INFO, "uploaded: " + response.getResponseText());
                // attachImage wraps parentCallback itself, so the final reply still arrives on the
                // UI thread.
                attachImage(context, parentCallback, partId, filename);
            } else {
                logger.log(Level.INFO, "upload failed: " + response.getResponseText());
                // Keeps the upload's response code but replaces the body, and wraps the reply so
                // the caller still receives it on the UI thread.
                new CallbackWrapper(context, parentCallback).receive(new CallResult(response.getResponseCode(), "Send image: upload failed".getBytes()));
            }
        }
    }

    /**
     * Uploads the file as multipart field "filedata" to restApi + "image/", then SendCallback
     * attaches it to the part. The caller gets one reply, from either the upload failure or the
     * attach call.
     */
    public void sendImage(Activity context, String fileName, int partId, CallCallback callback) {
        logger.log(Level.INFO, "sending <" + fileName + "> for [" + partId + "] connected: " + (appSess != null));
        if (appSess != null) {
            File uploadFile = new File(fileName);
            HashMap<String, String> params = new HashMap<>();
            params.put("login", appUser);
            params.put("session", appSess);

            // Only the last path component is sent. For example "/x/y/pic.jpg" becomes "pic.jpg",
            // and later the imageurl "image/pic.jpg".
            params.put("filename", uploadFile.getName());
            try {
                new MultipartCall(new URL(restApi + "image/"), charset, headers(), params, "filedata", uploadFile, new SendCallback(context, callback, partId, uploadFile.getName())).start();
            } catch (IOException ioex) {
                logger.log(Level.SEVERE, "Send image: " + ioex.getMessage());
                callback.receive(new CallResult(-4, ioex.getMessage().getBytes()));
            }
        } else
            new CallbackWrapper(context, callback).receive(new CallResult(-1, "Send image: disconnected".getBytes()));
    }
}
