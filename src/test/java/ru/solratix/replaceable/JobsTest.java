/*
 * Runs the app's screens under Robolectric against a RestStub server on loopback, or against tiny
 * JDK HttpServers that answer badly. It covers sign-in, search, image browsing, camera upload,
 * settings, session end, keep-alive and their error toasts. Tests write the connection settings
 * with save() before building a screen. Any check that depends on a network answer goes through
 * await(), which drains the main looper until the condition holds. Each screen's session is
 * inspected through its private rest field.
 */
package ru.solratix.replaceable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.RestStub;

// Each job runs from the app's own screens against the REST stand-in on 127.0.0.1, reached through the saved settings.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RestStub stub;
    private String api;

    @Before public void startService() throws IOException {
        // A fresh server per test means no sessions or images carry over. Port 0 takes a free
        // port, and the credentials match those save() writes.
        stub = new RestStub(0, Paths.get("stubs/parts.tsv"), "cli", "secret", "ann", "pass");
        api = "http://127.0.0.1:" + stub.port() + RestStub.ROOT;
    }

    @After public void stopService() {
        // Frees the port and the server thread so the next test's server starts clean.
        stub.stop();
    }

    @Test public void startsFromTheLauncherAndSignsIn() throws Exception {
        save(api, "pass");
        // The launcher intent must resolve to MainActivity, proving it is the app's entry screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        await(() -> rest(main).get(CommonConstants.FIELD_SID) != null);
        // No toast at all shows that sign-in raised no error message.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void searchListsMatchingPartsAndShortFiltersClearTheList() throws Exception {
        save(api, "pass");
        ListView list = search(signedIn().get(), "brake pad");
        // "brake pad" matches two rows, and the first row's exact text pins how the adapter
        // renders a part.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Brake pad front => 12, 24.50", list.getAdapter().getItem(0));
        ((EditText) list.getRootView().findViewById(R.id.editFilter)).setText("bra");
        assertNull(list.getAdapter());
    }

    @Test public void tappedPartShowsItsImagesAndBrowsesThem() throws Exception {
        save(api, "pass");
        // The two images differ only in width (4 and 6 px), so shownWidth tells which one is on
        // screen.
        stub.addImage("a.png", png(4));
        stub.addImage("b.png", png(6));
        // Both URLs are attached to part 2, the one the "brake rear" search is expected to find.
        stub.attach(2, "image/a.png");
        stub.attach(2, "image/b.png");
        ImageActivity images = openImages("brake rear");
        await(() -> shownWidth(images) == 4);
        // The count field shows 2 and the position field is 1-based, starting at 1.
        assertEquals("2", text(images, R.id.edit_img_valuecount));
        assertEquals("1", text(images, R.id.edit_img_valuenumber));

        images.findViewById(R.id.btn_img_nextimg).performClick();
        await(() -> shownWidth(images) == 6);
        // Pressing next on the last image leaves the position at 2, so browsing does not wrap.
        // Pressing previous on the first image likewise stays at 1.
        images.findViewById(R.id.btn_img_nextimg).performClick();
        assertEquals("2", text(images, R.id.edit_img_valuenumber));
        images.findViewById(R.id.btn_img_previmg).performClick();
        await(() -> shownWidth(images) == 4);
        images.findViewById(R.id.btn_img_previmg).performClick();
        assertEquals("1", text(images, R.id.edit_img_valuenumber));

        images.findViewById(R.id.btn_img_navback).performClick();
        assertTrue(images.isFinishing());
    }

    @Test public void cameraPhotoIsUploadedAttachedAndShown() throws Exception {
        save(api, "pass");
        // The camera feature plus a resolvable capture activity are what the add button needs to
        // be usable here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // The "oil filter" part has no images, so the screen shows the launcher background
        // drawable and position 0.
        ImageActivity images = openImages("oil filter");
        await(() -> ((ImageView) images.findViewById(R.id.img_currentimage)).getDrawable() != null);
        assertEquals("0", text(images, R.id.edit_img_valuenumber));
        assertEquals(R.drawable.ic_launcher_background,
            shadowOf(((ImageView) images.findViewById(R.id.img_currentimage)).getDrawable()).getCreatedFromResId());
        assertTrue(images.findViewById(R.id.btn_img_imgadd).isEnabled());

        images.findViewById(R.id.btn_img_imgadd).performClick();
        // The camera app is played by the test. It takes the URI the screen asked to be written,
        // and creates an 8x6 JPEG under that name in the app's Pictures folder.
        Intent capture = shadowOf(images).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(images.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // RESULT_OK hands the photo back. It must then be uploaded, attached and fetched again,
        // which the 8 px width and count 1 confirm.
        shadowOf(images).receiveResult(capture, Activity.RESULT_OK, null);

        await(() -> shownWidth(images) == 8);
        assertEquals("1", text(images, R.id.edit_img_valuecount));
    }

    @Test public void settingsSavedOnTheScreenReachTheNextSignIn() throws Exception {
        // No save() here, so the settings screen starts from the default_server and default_user
        // resource strings.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Menu menu = new RoboMenu(main.get());
        assertTrue(main.get().onCreateOptionsMenu(menu));
        // Menu item 0 is the one that starts the settings screen. Main is paused and stopped, as
        // when another screen covers it.
        main.get().onOptionsItemSelected(menu.getItem(0));
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        SettingsActivity screen = settings.get();
        assertEquals(screen.getString(R.string.default_server), text(screen, R.id.editRestServer));
        assertEquals(screen.getString(R.string.default_user), text(screen, R.id.editAppClient));

        ((EditText) screen.findViewById(R.id.editRestServer)).setText(api);
        ((EditText) screen.findViewById(R.id.editRestClient)).setText("cli");
        ((EditText) screen.findViewById(R.id.editRestSecret)).setText("secret");
        ((EditText) screen.findViewById(R.id.editAppClient)).setText("ann");
        ((EditText) screen.findViewById(R.id.editAppSecret)).setText("pass");
        // Saving must also finish the settings screen.
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();

        // Bringing main back must sign in with the values just typed. Only a session id from the
        // RestStub built with cli/secret/ann/pass proves they reached it.
        main.restart().start().resume();
        await(() -> rest(main.get()).get(CommonConstants.FIELD_SID) != null);
    }

    @Test public void stoppingEitherScreenEndsItsSession() throws Exception {
        save(api, "pass");
        // The images screen is opened directly with part id 1, without going through a search.
        Intent part = new Intent(app, ImageActivity.class).putExtra(CommonConstants.EXTRAX_PID, 1);
        for (ActivityController<? extends Activity> screen : Arrays.asList(signedIn(), Robolectric.buildActivity(ImageActivity.class, part).setup())) {
            Rest rest = rest(screen.get());
            await(() -> rest.get(CommonConstants.FIELD_SID) != null);
            String sid = rest.get(CommonConstants.FIELD_SID);
            // Stopping clears the local session id. Putting the old id back and getting 401 on
            // keep-alive shows the server session was closed too.
            screen.pause().stop();
            await(() -> rest.get(CommonConstants.FIELD_SID) == null);
            assertEquals(401, keepAlive(screen.get(), rest.set(CommonConstants.FIELD_SID, sid)).getResponseCode());
        }
    }

    @Test public void keepAliveHoldsTheSessionAndDropsARefusedOne() throws Exception {
        save(api, "pass");
        MainActivity main = signedIn().get();
        Rest rest = rest(main);
        // A live session answers 200. A refused one answers 401 and clears the id, after which
        // keep-alive reports -1 with "Keep-Alive: Disconnected".
        assertEquals(200, keepAlive(main, rest).getResponseCode());
        assertEquals(401, keepAlive(main, rest.set(CommonConstants.FIELD_SID, "closed")).getResponseCode());
        assertNull(rest.get(CommonConstants.FIELD_SID));
        CallResult disconnected = keepAlive(main, rest);
        assertEquals(-1, disconnected.getResponseCode());
        assertEquals("Keep-Alive: Disconnected", disconnected.getResponseText());
    }

    // error paths and edge cases the jobs rest on

    @Test public void refusedSignInToastsCodeAndText() throws Exception {
        // A wrong password yields the toast "[code] text", here "[401] Unauthorized", and leaves
        // no session id.
        save(api, "wrong");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("[401] Unauthorized", ShadowToast.getTextOfLatestToast());
        assertNull(rest(main).get(CommonConstants.FIELD_SID));
    }

    @Test public void searchWithNoMatchToastsEmptyList() throws Exception {
        save(api, "pass");
        // RestStub answers the literal null when nothing matches. The list still gets an adapter,
        // with 0 rows, plus the empty-list toast.
        ListView list = search(signedIn().get(), "gearbox");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.error_emptylist), ShadowToast.getTextOfLatestToast());
    }

    @Test public void brokenAnswerToastsParsingError() throws Exception {
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The length 8 matches the 8 bytes sent. Every path, sign-in included, gets a 200 with
            // this body, so sign-in succeeds but the search answer cannot be parsed.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("{broken ".getBytes());
            exchange.close();
        });
        broken.start();
        try {
            save("http://127.0.0.1:" + broken.getAddress().getPort() + "/", "pass");
            search(signedIn().get(), "brake");
            assertEquals(app.getString(R.string.error_parsing), ShadowToast.getTextOfLatestToast());
        } finally {
            broken.stop(0);
        }
    }

    @Test public void answersCutShortMidwayToastAnError() throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            // A length of 0 makes the response chunked. Throwing after a flush drops the
            // connection mid-body, so the client sees a truncated answer.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("part of".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        cut.start();
        try {
            String cutServer = "http://127.0.0.1:" + cut.getAddress().getPort() + "/";
            save(cutServer, "pass");
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> ShadowToast.getLatestToast() != null);
            // A sign-in answer cut short is reported with code -1.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[-1] "));

            // The old toast is cleared so the next await waits for a new one.
            ShadowToast.reset();
            save(api, "pass");
            // Part 5's image URL points at the cutting server, so fetching that image breaks
            // mid-answer and shows the connect error.
            stub.attach(5, cutServer + "plug.png");
            openImages("spark");
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.error_connect), ShadowToast.getTextOfLatestToast());
        } finally {
            cut.stop(0);
        }
    }

    @Test public void partWithOneImageShowsIt() throws Exception {
        save(api, "pass");
        // With a single image, RestStub sends the entry as a lone object rather than a one-element
        // array. Pressing next then keeps position 1.
        stub.addImage("plug.png", png(5));
        stub.attach(5, "image/plug.png");
        ImageActivity images = openImages("spark");
        await(() -> shownWidth(images) == 5);
        assertEquals("1", text(images, R.id.edit_img_valuecount));
        images.findViewById(R.id.btn_img_nextimg).performClick();
        assertEquals("1", text(images, R.id.edit_img_valuenumber));
    }

    private void save(String server, String password) {
        // commit() writes synchronously, so a screen built right after sees the values. Client,
        // secret and user are fixed to RestStub's.
        app.getSharedPreferences(CommonConstants.SETTINGS_CFG_NAME, Activity.MODE_PRIVATE).edit()
            .putString(CommonConstants.SETTINGS_REST_API, server)
            .putString(CommonConstants.SETTINGS_REST_CLI, "cli")
            .putString(CommonConstants.SETTINGS_REST_SCT, "secret")
            .putString(CommonConstants.SETTINGS_APP_USER, "ann")
            .putString(CommonConstants.SETTINGS_APP_PASS, password)
            .commit();
    }

    /**
     * Returns only once MainActivity holds a session id, so callers can search at once.
     */
    private static ActivityController<MainActivity> signedIn() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> rest(main.get()).get(CommonConstants.FIELD_SID) != null);
        return main;
    }

    private static ListView search(MainActivity main, String filter) throws InterruptedException {
        ListView list = main.findViewById(R.id.listParts);
        ((EditText) main.findViewById(R.id.editFilter)).setText(filter);
        await(() -> list.getAdapter() != null);
        return list;
    }

    // the part is tapped in the main screen's list, whose intent opens the images screen
    private static ImageActivity openImages(String filter) throws InterruptedException {
        // Exactly one match is required, so the first row is the wanted part. Robolectric does not
        // start activities itself, so the recorded intent is built by hand.
        MainActivity main = signedIn().get();
        ListView list = search(main, filter);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(ImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Rest rest(Activity screen) {
        // Reads the private field named rest by reflection, so both screens must keep a field of
        // that name.
        return ReflectionHelpers.getField(screen, "rest");
    }

    private static CallResult keepAlive(Activity screen, Rest rest) throws InterruptedException {
        // A one-element array lets the lambda store the answer, since a lambda cannot assign a
        // local variable.
        CallResult[] answer = new CallResult[1];
        rest.keepAlive(screen, response -> answer[0] = response);
        await(() -> answer[0] != null);
        return answer[0];
    }

    private static String text(Activity screen, int id) {
        // The id must belong to an EditText, or the cast fails.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static int shownWidth(ImageActivity images) {
        // Gives -1 while no bitmap is shown, including for a non-bitmap drawable.
        Object shown = ((ImageView) images.findViewById(R.id.img_currentimage)).getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
    }

    private static byte[] png(int width) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Images are 3 px high and all black, so tests tell them apart by width alone.
        ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // HTTP answers come on their own threads and reach the screens through the main looper
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. idle() runs the tasks posted to the main
        // looper so answers reach the views, and the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
