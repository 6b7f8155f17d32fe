/*
 * Collects on-screen text, matches it to the app's string resources and uploads annotated
 * screenshots to a remote screenshot API. startCapturing registers a broadcast receiver and
 * activity lifecycle callbacks on the Application, and each started activity binds
 * ScreenshotButtonService. The capture broadcast triggers capture on a root view group, which
 * walks the view tree and keeps visible text views whose text matches a resource. It then renders
 * a bitmap, queues a Screenshot and starts an upload. Pending screenshots live in a shared list;
 * each is flagged while in flight, removed after a successful POST and unflagged for retry after a
 * failure.
 */
package com.pelnovel.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnovel.screenshot.utils.FragmentUtils;
import com.pelnovel.screenshot.utils.StringUtils;
import com.pelnovel.screenshot.utils.ToastUtils;
import com.pelnovel.screenshot.utils.WindowUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSkyScreenshotHelper {

    /**
     * Single eagerly created instance. All configuration and capture state lives on it, so setters
     * affect every caller.
     */
    private static final OneSkyScreenshotHelper kInstance = new OneSkyScreenshotHelper();

    private final static String TAG = "OneSkyScreenshotHelper";

    @SuppressLint("RtlHardcoded")
    private OneSkyScreenshotHelper() { }

    public static OneSkyScreenshotHelper getHelper() {
        return kInstance;
    }

    /**
     * Defaults to true, so debug logging is on until setDebug(false), including the dump of every
     * loaded resource string at start.
     */
    private boolean debug = true;

    private String apiKey;

    private String apiSecret;

    private String projectId;

    /**
     * Default base for the upload URL. setApiBaseUrl replaces it, and the value is read each time
     * an upload request is built.
     */
    private String apiBaseUrl = "https://platform.api.onesky.io";

    /**
     * Non-null only between a startCapturing that passed validation and the next stopCapturing.
     * startCapturing compares against it to skip repeated starts for the same Application.
     */
    private Application application;

    /**
     * Activity currently resumed, or null between a pause and the next resume. The capture
     * receiver does nothing while it is null.
     */
    private Activity currentActivity;

    /**
     * Loaded once on the first start and kept across stop and restart, so resource classes passed
     * to later starts are not read.
     */
    private Map<String, String> stringResources;    // Map<String, String>[key, string resource]

    /**
     * Connection used to bind the button service for each started activity. Activities are weak
     * keys so the map does not keep them alive, and entries are removed on stop.
     */
    private WeakHashMap<Activity, ServiceConnection> activityServiceConnections = new WeakHashMap<>();

    private BroadcastReceiver mCaptureActionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Guards getScreenshot, which dereferences currentActivity.
            if (currentActivity != null) {
                List<View> rootViews = WindowUtils.getRootViews();
                // Scans from the end of the WindowUtils root view list and captures only the first
                // ViewGroup it meets. Roots that are not groups are skipped.
                for (int i = rootViews.size() - 1; i >= 0; i--) {
                    View rootView = rootViews.get(i);
                    if (rootView instanceof ViewGroup) {
                        ViewGroup rootViewGroup = (ViewGroup) rootView;
                        capture(rootViewGroup);
                        break;
                    }
                }
            }
        }
    };

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        public void onActivityStarted(Activity activity) {
            // Without the service declaration nothing is bound for this activity and only a
            // warning is logged.
            if (!ScreenshotButtonService.isAvailable(activity)) {
                Log.w(TAG, "ScreenshotButtonService is not declared in AndroidManifest.xml. " +
                        "To enable screenshot button, add <service android:name=\"com.pelnovel.screenshot.ScreenshotButtonService\" />" +
                        " and <uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\"/> to your manifest.");
            }
            else {
                Intent intent = new Intent(application, ScreenshotButtonService.class);

                ServiceConnection serviceConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        if (debug) {
                            Log.d(TAG, "ScreenshotButtonService connected");
                        }
                    }

                    public void onServiceDisconnected(ComponentName name) {
                        if (debug) {
                            Log.d(TAG, "ScreenshotButtonService disconnected");
                        }
                    }
                };

                // BIND_AUTO_CREATE creates the service if it is not running. The connection is
                // stored so onActivityStopped can unbind the same object.
                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                activityServiceConnections.put(activity, serviceConnection);
            }
        }

        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        public void onActivityPaused(Activity activity) {
            // Clears only if the pausing activity is still the recorded one, so a newer resumed
            // activity is not lost.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        public void onActivityStopped(Activity activity) {
            // No entry exists when the service was unavailable at start, so nothing is unbound
            // then.
            ServiceConnection serviceConnection = activityServiceConnections.get(activity);
            if (serviceConnection != null) {
                activity.unbindService(serviceConnection);
                activityServiceConnections.remove(activity);
            }
        }

        public void onActivityDestroyed(Activity activity) {

        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    };

    /**
     * Depth-first walk that appends a resource key to localizableStringTags and the child's screen
     * rect to boundsList together, keeping both lists the same length and index-aligned. EditText
     * contributes its hint, TextView its text, and ViewGroups are recursed into. Other views keep
     * an empty string and still go through the visibility check and matching.
     */
    private void captureLocalizableStrings(ViewGroup rootViewGroup, List<String> localizableStringTags, List<Rect> boundsList) {
        int childCount = rootViewGroup.getChildCount();
        if (debug) {
            Log.d(TAG, "Capturing " + rootViewGroup.getClass().getSimpleName() + " (" + childCount + ")");
        }

        for (int i = 0; i < childCount; i++) {

            View child = rootViewGroup.getChildAt(i);

            String localizableString = "";

            // EditText (inherits from TextView, so need to check EditText first)
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                // Only the hint is used for edit fields, not their typed content.
                if (editText.getHint() != null && editText.getHint().length() > 0) {
                    localizableString = editText.getHint().toString();
                    if (debug) {
                        Log.d(TAG, "Found instance of EditText with text: " +  localizableString);
                    }
                }
            } // TextView
            else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getText() != null && textView.getText().length() > 0) {
                    localizableString = textView.getText().toString();
                    if (debug) {
                        Log.d(TAG, "Found instance of TextView with text: " + localizableString);
                    }
                }
            } // nested ViewGroup
            else if (child instanceof ViewGroup) {
                captureLocalizableStrings((ViewGroup) child, localizableStringTags, boundsList);
                // Skips the visibility check and matching for the group itself, since its children
                // were already handled by the recursion.
                continue;
            }

            // matched based on text content and string resources
            // Capture text only inside bounds of screen
            if (isViewVisible(child)) {
                if (debug) {
                    Log.d(TAG, "Comparing text with all string resources, text: " +  localizableString);
                }

                String tag = null;
                // Takes the first key whose resource matches by StringUtils.compareStrings. When
                // several keys match, the winner depends on HashMap iteration order. Requires
                // stringResources to have been loaded by startCapturing.
                for (String key : this.stringResources.keySet()) {
                    String stringResource = stringResources.get(key);
                    if (StringUtils.compareStrings(localizableString, stringResource)) {
                        tag = key;
                        break;
                    }
                }

                if (tag != null) {
                    if (debug) {
                        Log.d(TAG, "Found localizable string, key = " + tag);
                    }
                    localizableStringTags.add(tag);

                    // Bounds are absolute screen coordinates. For example, a 200x48 view at screen
                    // position (40, 300) yields Rect(40, 300, 240, 348).
                    Rect r = new Rect();
                    int[] location = new int[2];
                    child.getLocationOnScreen(location);
                    r.left = location[0];
                    r.top = location[1];
                    r.right = r.left + child.getWidth();
                    r.bottom = r.top + child.getHeight();
                    boundsList.add(r);
                } else {
                    if (debug) {
                        Log.d(TAG, "Cannot find any matching string resources for text: " + localizableString);
                    }
                }
            } else {
                if (debug) {
                    Log.d(TAG, "Skipping text outside of the screen: " + localizableString);
                }
            }
        }
    }

    /**
     * Controls every toast shown by capture and by the upload tasks.
     */
    private boolean showsCaptureStatus = true;

    /**
     * Queue shared by capture and the upload tasks. Entries stay in it until an upload that
     * contains them succeeds.
     */
    private List<Screenshot> screenshots = new ArrayList<Screenshot>();

    /**
     * Returns null when no matching strings are found, so no bitmap is rendered then. Otherwise it
     * names the screen after the current activity, plus the top fragment class if FragmentUtils
     * finds one, e.g. MainActivity.SettingsFragment. It then renders the bitmap.
     */
    private Screenshot getScreenshot(ViewGroup rootViewGroup) {
        Screenshot screenshot = null;

        List<String> localizableStringTags = new ArrayList<String>();
        List<Rect> boundsList = new ArrayList<Rect>();
        captureLocalizableStrings(rootViewGroup, localizableStringTags, boundsList);

        if (localizableStringTags.size() > 0) {
            screenshot = new Screenshot();

            String className = currentActivity.getClass().getSimpleName();
            Object fragment = FragmentUtils.findTopFragment(currentActivity);
            if (fragment != null) {
                className = className + "." + fragment.getClass().getSimpleName();
            }
            screenshot.screenName = className;

            Window window = currentActivity.getWindow();
            View decorView = window.getDecorView();
            ViewGroup rootView = (ViewGroup) decorView.getRootView();

            // When the captured group is not the activity's own window root, it is composited over
            // a tinted copy of the activity window so the underlying screen stays visible.
            if (rootViewGroup != rootView) {
                rootView.setDrawingCacheEnabled(true);
                // A mutable copy, since the canvas below draws on it.
                Bitmap mainScreenBitmap = rootView.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, true);
                // Disabling the cache right after copying releases it, while the copy keeps the
                // pixels.
                rootView.setDrawingCacheEnabled(false);

                // draw a gray rect on top
                Canvas canvas = new Canvas(mainScreenBitmap);
                canvas.drawColor(Color.parseColor("#66444444"));

                // then draw the captured view group on top of it
                rootViewGroup.setDrawingCacheEnabled(true);
                Bitmap alertBitmap = Bitmap.createBitmap(rootViewGroup.getDrawingCache(true));
                rootViewGroup.setDrawingCacheEnabled(false);

                int[] location = new int[2];
                rootViewGroup.getLocationOnScreen(location);
                // Placed at its on-screen position within the main window bitmap.
                canvas.drawBitmap(alertBitmap, location[0], location[1], null);

                screenshot.bitmap = mainScreenBitmap;
            } else {
                rootViewGroup.setDrawingCacheEnabled(true);
                // createBitmap copies the cache so the result survives disabling it on the next
                // line.
                Bitmap bitmap = Bitmap.createBitmap(rootViewGroup.getDrawingCache(true));
                rootViewGroup.setDrawingCacheEnabled(false);
                screenshot.bitmap = bitmap;
            }

            // keys and bounds come from the same walk and share indices, which Screenshot.toJson
            // relies on.
            screenshot.keys = localizableStringTags;
            screenshot.bounds = boundsList;
        }

        return screenshot;
    }

    /**
     * Zero-sized or non-VISIBLE views fail. Inside a ScrollView, the result is true if any part of
     * the view is visible locally; getLocalVisibleRect overwrites svRect, so the hit rect only
     * serves as scratch. Otherwise the view's globally visible rect must lie wholly within the
     * root view's visible rect.
     */
    private boolean isViewVisible(View view) {
        View root = view.getRootView();

        Rect mainWindowRect = new Rect();
        root.getGlobalVisibleRect(mainWindowRect);

        ScrollView sv = null;
        ViewParent parent = view.getParent();
        // Only the nearest ScrollView ancestor is used.
        while (parent != null) {
            if (parent instanceof ScrollView) {
                sv = (ScrollView) parent;
                break;
            }
            parent = parent.getParent();
        }

        boolean result = false;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // zero-sized view is not visible
        } else if (view.getVisibility() != View.VISIBLE) {
            // invisible or gone
        } else if (sv != null) {
            Rect svRect = new Rect();
            sv.getHitRect(svRect);
            result = view.getLocalVisibleRect(svRect);
        } else {
            Rect viewRect = new Rect();
            view.getGlobalVisibleRect(viewRect);
            result = mainWindowRect.contains(viewRect);
        }
        return result;
    }

    /**
     * Also called by the capture receiver. Callers must ensure an activity is resumed, since
     * getScreenshot reads currentActivity. Each capture with matches queues one screenshot and
     * immediately uploads every pending one; that upload throws IllegalStateException if the
     * credentials have been cleared.
     */
    public void capture(ViewGroup rootView) {
        Screenshot screenshot = getScreenshot(rootView);
        if (screenshot != null) {
            screenshots.add(screenshot);
            uploadScreenshots();

            if (showsCaptureStatus) {
                // Shows the number of matched strings, e.g. "Found 3 localizable strings", with
                // the screenshot as the toast image.
                String msg = String.format(Locale.ENGLISH, "Found %d localizable strings", screenshot.keys.size());
                ToastUtils.showToast(this.application, screenshot.bitmap, msg, Toast.LENGTH_SHORT);
            }
        } else {
            if (showsCaptureStatus) {
                String msg = "No localizable strings found";
                ToastUtils.showToast(this.application, null, msg, Toast.LENGTH_SHORT);
            }
        }
    }

    // properties

    public boolean isDebug() {
        return debug;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setShowsCaptureStatus(boolean showsCaptureStatus) {
        this.showsCaptureStatus = showsCaptureStatus;
    }

    // start/stop

    public void startCapturing(Application application, Class<?>... resourceClasses) throws IllegalStateException {
        // Repeated calls with the same Application do nothing, not even revalidation. A different
        // Application first tears down the previous registration, so a failed validation below
        // leaves capturing stopped.
        if (this.application != application) {
            stopCapturing();

            // Verify api key, secret and project id
            if (apiKey == null || apiSecret == null || projectId == null) {
                throw new IllegalStateException("api key, secret and project id are required to use OneSkyScreenshotHelper");
            }

            if (resourceClasses == null || resourceClasses.length == 0) {
                throw new IllegalStateException("`resourceClasses` is required to use OneSkyScreenshotHelper, " +
                        "e.g.:\n`OneSkyScreenshotHelper.getHelper().startCapturing(getApplicationContext, R.string.class, R.array.class)");
            }

            this.application = application;

            IntentFilter intentFilter = new IntentFilter(ScreenshotButtonService.CAPTURE_ACTION);
            // The receiver is registered on the Application, so the capture broadcast is handled
            // whichever activity is in front.
            this.application.registerReceiver(mCaptureActionReceiver, intentFilter);

            this.application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

            if (stringResources == null) {
                stringResources = new HashMap<>();
                Map<String, String> resources = StringUtils.getStringResourcesWithRegex(application, resourceClasses);
                stringResources.putAll(resources);
            }

            if (debug) {
                Log.d(TAG, "Start catpuring with application string resources (" + stringResources.size() + ")");
                for (Map.Entry<String, String> entry : stringResources.entrySet()) {
                    Log.d(TAG, "{" + entry.getKey() + "=" + entry.getValue() + "}");
                }
            }
        }
    }

    /**
     * Does nothing when no Application is recorded. Otherwise it stops the button service and
     * removes the receiver and lifecycle callbacks. Queued screenshots and loaded resources are
     * kept.
     */
    public void stopCapturing() {
        if (this.application != null) {
            if (debug) {
                Log.d(TAG, "Stop capturing...");
            }

            Intent intent = new Intent(this.application, ScreenshotButtonService.class);
            this.application.stopService(intent);

            this.application.unregisterReceiver(mCaptureActionReceiver);
            this.application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            this.application = null;
        }
    }

    // upload

    private class UploadAsyncTask extends AsyncTask<Void, Void, Exception> {

        private static final String PLUGIN_HEADER_NAME = "Onesky-Plugin";
        private static final String PLUGIN_HEADER_VALUE = "android-screenshot";

        /**
         * Filled with the base URL, project id, API key, dev hash and Unix time in seconds. The
         * last two must match the values hashed in upload.
         */
        private static final String SCREENSHOT_API_URL_FORMAT = "%s/1/projects/%s/screenshots/?api_key=%s&dev_hash=%s&timestamp=%d";

        UploadAsyncTask(List<Screenshot> screenshots) {
            this.screenshots = screenshots;
        }

        /**
         * Batch of screenshots flagged as uploaded for this task. The helper's own queue is
         * changed only when the task completes.
         */
        List<Screenshot> screenshots;

        // The application the upload started under, so that its result shows after stopCapturing.
        private final Application application = OneSkyScreenshotHelper.this.application;

        /**
         * Runs on the background thread and returns any exception instead of throwing it, so
         * onUploadResult sees every failure. That includes status codes of 300 and above, which
         * BasicResponseHandler raises as exceptions.
         */
        protected Exception upload(Void... voids) {
            Exception exception = null;
            try {
                JSONArray screenshotsJson = new JSONArray();
                for (Screenshot screenshot : this.screenshots) {
                    JSONObject json = screenshot.toJson();
                    screenshotsJson.put(json);
                }

                JSONObject postJson = new JSONObject();
                postJson.put("screenshots", screenshotsJson);

                // timestamp and dev_hash = md5(timestamp + secret)
                long timestamp = new Date().getTime() / 1000;
                // Seconds since the epoch as decimal text followed by the secret. For example,
                // timestamp 12345 produces "12345" plus the secret's characters, encoded with the
                // platform default charset.
                String bytesToEncrypt = timestamp + apiSecret;
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(bytesToEncrypt.getBytes());
                byte[] hashBytes = md.digest();
                StringBuffer hashBuffer = new StringBuffer();
                for (byte b : hashBytes) {
                    // Setting bit 8 forces three hex digits, and substring(1,3) keeps the lower
                    // two, giving zero-padded lowercase pairs. For example, byte 0x0A becomes
                    // 0x10A, then "10a", then "0a".
                    hashBuffer.append(Integer.toHexString(b & 0xFF | 0x100).substring(1,3));
                }
                String devHash = hashBuffer.toString();

                String apiUrl = String.format(Locale.ENGLISH, SCREENSHOT_API_URL_FORMAT, apiBaseUrl, projectId, apiKey, devHash, timestamp);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(apiUrl);
                httpPost.setHeader(PLUGIN_HEADER_NAME, PLUGIN_HEADER_VALUE);
                StringEntity jsonEntity = new StringEntity(postJson.toString(), "UTF8");
                httpPost.setEntity(jsonEntity);
                httpPost.setHeader("Content-type", "application/json");

                // The response body is discarded; only success or an exception matters.
                httpClient.execute(httpPost, new BasicResponseHandler());

            } catch (Exception e) {
                exception = e;
            }

            return exception;
        }

        /**
         * Runs on the main thread through onPostExecute. On failure the batch is unflagged, so the
         * next uploadScreenshots call retries it. On success its entries are removed from the
         * helper's queue by identity.
         */
        protected void onUploadResult(Exception e) {
            if (e != null) {
                String errorMsg = "error uploading screenshots to server";
                // Here a JSONException can only come from building the request body, so it gets
                // its own message.
                if (e instanceof JSONException) {
                    errorMsg = "error preparing json data for upload";
                }

                Log.e(TAG, errorMsg, e);
                if (showsCaptureStatus) {
                    ToastUtils.showToast(application, null, errorMsg, Toast.LENGTH_SHORT);
                }

                for (Screenshot screenshot : screenshots) {
                    screenshot.uploaded = false;
                }
            } else {
                String msg = String.format(Locale.ENGLISH, "uploaded %d screenshot(s) to server", screenshots.size());
                if (debug) {
                    Log.d(TAG, msg);
                }
                if (showsCaptureStatus) {
                    ToastUtils.showToast(application, null, msg, Toast.LENGTH_SHORT);
                }

                for (Screenshot screenshot : screenshots) {
                    OneSkyScreenshotHelper.this.screenshots.remove(screenshot);
                }
            }
        }

        @Override
        protected Exception doInBackground(Void... params) {
            return upload(params);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            onUploadResult(exception);
        }

        @Override
        public void onPreExecute() {
            String msg = String.format(Locale.ENGLISH, "Uploading %d screenshot(s) to server", screenshots.size());
            if (debug) {
                Log.d(TAG, msg);
            }
            if (showsCaptureStatus) {
                ToastUtils.showToast(application, null, msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Collects every queued screenshot not already in flight and flags it, so an overlapping
     * upload does not send it again. It then starts one task for the whole batch.
     */
    private void uploadScreenshots() {
        // Checked again here because the setters can clear credentials after startCapturing
        // validated them.
        if (this.apiKey == null || this.apiSecret == null || this.projectId == null) {
            throw new IllegalStateException("api key, secret and project id are required to use OneSkyScreenshotHelper");
        }

        List<Screenshot> screenshotsToUpload = new ArrayList<>();
        for (Screenshot screenshot : screenshots) {
            if (!screenshot.uploaded) {
                screenshot.uploaded = true;
                screenshotsToUpload.add(screenshot);
            }
        }

        if (screenshotsToUpload.size() == 0) {
            if (debug) {
                Log.d(TAG, "No screenshots to upload");
            }
        } else {
            // Send the pending screenshots to the server in json format
            UploadAsyncTask asyncTask = new UploadAsyncTask(screenshotsToUpload);
            // AsyncTask.execute must be called on the main thread, which is where the capture
            // receiver runs.
            asyncTask.execute();
        }
    }
}
