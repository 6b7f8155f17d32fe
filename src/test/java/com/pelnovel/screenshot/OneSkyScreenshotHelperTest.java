/*
 * Tests OneSkyScreenshotHelper against a local ScreenshotApiServer, which is started on a free
 * port with a temporary folder before each test. After startCapturing, a capture broadcast shows a
 * toast counting the on-screen texts that match string resources. It then uploads the screen as a
 * PNG with tags on AsyncTask's serial executor, and the result arrives as a toast on the main
 * looper. The tests cover the required settings, naming of activity and dialog screens, uploads
 * held back on the executor, stopping, refused uploads and screens with no localizable text.
 */
package com.pelnovel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.velnemex.beberagua.R;
import br.com.velnemex.beberagua.views.activities.BackupActivity;
import br.com.velnemex.beberagua.views.dialogs.BackpusDialog;

import onesky.ScreenshotApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OneSkyScreenshotHelperTest {
    private static final String PROJECT = "4242";
    private static final String KEY = "public-key";
    private static final String SECRET = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * startServer sets the helper's key, secret, project and base URL again before each test, and
     * stop ends capturing after each test.
     */
    private final OneSkyScreenshotHelper helper = OneSkyScreenshotHelper.getHelper();
    private final Application application = RuntimeEnvironment.getApplication();
    private ScreenshotApiServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back for the base URL. The
        // server checks uploads against the project, key and secret given here.
        server = new ScreenshotApiServer(0, PROJECT, KEY, SECRET, folder.getRoot());
        helper.setApiKey(KEY);
        helper.setApiSecret(SECRET);
        helper.setProjectId(PROJECT);
        helper.setApiBaseUrl("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stop() {
        helper.stopCapturing();
        server.stop();
    }

    private void capture() {
        // The broadcast goes through the application. Idling the main looper runs the receiver, so
        // the count toast is shown before capture returns.
        application.sendBroadcast(new Intent(ScreenshotButtonService.CAPTURE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The upload runs on a background thread and reports back on the main looper. */
    private static void awaitToast(String text) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, about ten seconds in all. It idles the main looper
        // on each pass so the upload's result toast gets posted.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    /** Uploads run one at a time on AsyncTask's serial executor: this holds them back until released. */
    private static CountDownLatch holdUploads() {
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the serial executor with a task that blocks on the latch, so any upload queued
        // after it waits until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread's interrupted state is not
                // lost.
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    private static void awaitUploads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this marker runs only after every upload
        // queued before it. The final idle then delivers their results on the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesWithoutKeySecretProjectOrResourceClasses() {
        // Key, secret and project id are each cleared in turn and restored before the next check.
        // The last call passes no resource classes and must also be refused.
        helper.setApiKey(null);
        assertThrows(IllegalStateException.class, () -> helper.startCapturing(application, R.string.class));
        helper.setApiKey(KEY);
        helper.setApiSecret(null);
        assertThrows(IllegalStateException.class, () -> helper.startCapturing(application, R.string.class));
        helper.setApiSecret(SECRET);
        helper.setProjectId(null);
        assertThrows(IllegalStateException.class, () -> helper.startCapturing(application, R.string.class));
        helper.setProjectId(PROJECT);
        assertThrows(IllegalStateException.class, () -> helper.startCapturing(application));
    }

    @Test
    public void capturesTheScreensStringsAndUploadsThem() throws Exception {
        helper.startCapturing(application, R.string.class);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // Exactly one service connection must be bound once capturing has started.
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
        capture();
        awaitToast("uploaded 1 screenshot(s) to server");

        assertEquals(1, server.getScreenshots().size());
        JSONObject screenshot = server.getScreenshots().get(0);
        // The screenshot is named after the activity's simple class name.
        assertEquals("BackupActivity", screenshot.getString("name"));
        assertTrue(screenshot.getString("image").startsWith("data:image/png;base64,"));
        JSONArray tags = screenshot.getJSONArray("tags");
        assertTrue(ShadowToast.showedToast("Found " + tags.length() + " localizable strings"));
        View login = activity.findViewById(R.id.bt_login);
        int[] location = new int[2];
        login.getLocationOnScreen(location);
        String loginTag = null;
        // Keeps the tag whose key is login_drive. Its x and y must equal the login button's
        // on-screen position, and its width and height the button's size.
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getJSONObject(i).getString("key").equals("login_drive")) {
                loginTag = tags.getJSONObject(i).toString();
            }
        }
        assertEquals(new JSONObject().put("key", "login_drive").put("x", location[0]).put("y", location[1])
                .put("width", login.getWidth()).put("height", login.getHeight()).toString(), loginTag);
        // After the one upload, the server's folder must hold two files.
        assertEquals(2, folder.getRoot().list().length);
    }

    @Test
    public void captureNamesTheFragmentOnTop() throws Exception {
        helper.startCapturing(application, R.string.class);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        BackpusDialog.newInstance().show(activity.getSupportFragmentManager(), "backups");
        shadowOf(Looper.getMainLooper()).idle();
        capture();
        awaitToast("uploaded 1 screenshot(s) to server");

        assertEquals(1, server.getScreenshots().size());
        JSONObject screenshot = server.getScreenshots().get(0);
        // With a dialog fragment on top, the name joins the activity and fragment class names with
        // a dot.
        assertEquals("BackupActivity.BackpusDialog", screenshot.getString("name"));
        assertTrue(screenshot.getJSONArray("tags").toString().contains("\"key\":\"login_drive\""));
    }

    @Test
    public void captureOnAHostTargetingARecentSdkStillShowsTheCount() throws Exception {
        // The count toast must still show when the host targets a recent SDK. awaitUploads lets
        // the queued upload finish before the test ends.
        application.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
        helper.startCapturing(application, R.string.class);
        Robolectric.buildActivity(BackupActivity.class).setup();
        capture();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Found \\d+ localizable strings"));
        awaitUploads();
    }

    @Test
    public void captureDuringAnUploadSendsOnlyTheNewScreenshot() throws Exception {
        helper.startCapturing(application, R.string.class);
        Robolectric.buildActivity(BackupActivity.class).setup();
        // Both captures queue behind the blocking task. After release the server must hold two
        // screenshots, one per capture.
        CountDownLatch release = holdUploads();
        capture();
        capture();
        release.countDown();
        awaitUploads();
        assertEquals(2, server.getScreenshots().size());
    }

    @Test
    public void uploadInFlightReportsAfterStopCapturing() throws Exception {
        helper.startCapturing(application, R.string.class);
        Robolectric.buildActivity(BackupActivity.class).setup();
        CountDownLatch release = holdUploads();
        capture();
        // Stopping while the upload waits must not drop its report: the toast still appears after
        // release.
        helper.stopCapturing();
        release.countDown();
        awaitUploads();
        assertTrue(ShadowToast.showedToast("uploaded 1 screenshot(s) to server"));
    }

    @Test
    public void refusedUploadKeepsTheScreenshotForTheNextTry() throws Exception {
        // The server refuses an upload with the wrong secret, and the screenshot is kept. The next
        // capture with the right secret then uploads both, giving 2.
        helper.setApiSecret("wrong secret");
        helper.startCapturing(application, R.string.class);
        Robolectric.buildActivity(BackupActivity.class).setup();
        capture();
        awaitToast("error uploading screenshots to server");
        assertEquals(0, server.getScreenshots().size());

        helper.setApiSecret(SECRET);
        capture();
        awaitToast("uploaded 2 screenshot(s) to server");
        assertEquals(2, server.getScreenshots().size());
    }

    @Test
    public void screenWithoutLocalizableTextFindsNothing() {
        helper.startCapturing(application, R.string.class);
        // A plain Activity with a single TextView whose text matches no string resource, so the
        // capture must report that none were found.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("12 copos hoje");
        activity.setContentView(text);
        shadowOf(Looper.getMainLooper()).idle();

        capture();
        assertEquals("No localizable strings found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopCapturingIgnoresCapturesUntilStartedAgain() throws Exception {
        helper.startCapturing(application, R.string.class);
        Robolectric.buildActivity(BackupActivity.class).setup();
        // After stopCapturing, a capture shows no toast at all. Starting again makes the next
        // capture upload.
        helper.stopCapturing();
        capture();
        assertEquals(0, ShadowToast.shownToastCount());

        helper.startCapturing(application, R.string.class);
        capture();
        awaitToast("uploaded 1 screenshot(s) to server");
    }
}
