/*
 * Tests ScreenshotButtonService's floating button: hidden when the service is created, shown while
 * at least one client is bound, and hidden after the last one unbinds. It drags the button across
 * the screen and expects it to snap to the nearer side edge without broadcasting. It also checks
 * that a tap without movement broadcasts one CAPTURE_ACTION intent. The button is found among the
 * root views that WindowUtils lists.
 */
package com.pelnovel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelnovel.screenshot.utils.WindowUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotButtonServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Each event gets the same down and event time and no meta state. The main looper then runs
     * one second ahead, so any posted position update completes.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Throws if no root view is a ScreenshotButton, that is, if the service has not added the
     * button.
     */
    private static ScreenshotButton button() {
        for (View root : WindowUtils.getRootViews()) {
            if (root instanceof ScreenshotButton) {
                return (ScreenshotButton) root;
            }
        }
        throw new AssertionError("no screenshot button in the windows");
    }

    @Test
    public void buttonShowsWhileBoundAndHidesAfterTheLastUnbind() {
        ScreenshotButtonService service = Robolectric.buildService(ScreenshotButtonService.class).create().get();
        ScreenshotButton button = button();
        assertEquals(View.GONE, button.getVisibility());

        Intent first = new Intent(application, ScreenshotButtonService.class);
        // The two intents differ only in their action, and the button must stay visible until both
        // are unbound.
        Intent second = new Intent(application, ScreenshotButtonService.class).setAction("second");
        service.onBind(first);
        service.onBind(second);
        assertEquals(View.VISIBLE, button.getVisibility());
        service.onUnbind(first);
        assertEquals(View.VISIBLE, button.getVisibility());
        service.onUnbind(second);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void dragSnapsToTheNearerEdgeAndATapBroadcastsCapture() {
        ScreenshotButtonService service = Robolectric.buildService(ScreenshotButtonService.class).create().get();
        service.onBind(new Intent(application, ScreenshotButtonService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenshotButton button = button();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int screenWidth = application.getResources().getDisplayMetrics().widthPixels;
        // Before any drag, the button starts at or beyond the left edge (x ≤ 0).
        assertTrue(params.x <= 0);

        touch(button, MotionEvent.ACTION_DOWN, 10, 200);
        // Dropping at 70% of the screen width puts the button nearer the right edge, so after
        // release its right side must reach the screen width. The drag must not broadcast.
        touch(button, MotionEvent.ACTION_MOVE, screenWidth * 0.7f, 260);
        touch(button, MotionEvent.ACTION_UP, screenWidth * 0.7f, 260);
        assertTrue(params.x + button.getMeasuredWidth() >= screenWidth);
        assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());

        // Down and up at the same point count as a tap and must broadcast exactly one capture
        // intent.
        touch(button, MotionEvent.ACTION_DOWN, 300, 300);
        touch(button, MotionEvent.ACTION_UP, 300, 300);
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(ScreenshotButtonService.CAPTURE_ACTION, broadcasts.get(0).getAction());
    }
}
