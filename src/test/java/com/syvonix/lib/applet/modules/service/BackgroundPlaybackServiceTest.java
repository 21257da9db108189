/*
 * Drives BackgroundPlaybackService through Robolectric's ServiceController. Each intent carries an
 * "action" extra that either shows a foreground media notification or updates the one already
 * shown. The test inflates the notification's RemoteViews to read its title, play or pause icon
 * and cover. A MockWebServer serves the poster, and an unreachable port checks the fallback to the
 * app icon. Broadcasts to the control receiver are checked to come back as service starts carrying
 * "control_action".
 */
package com.syvonix.lib.applet.modules.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.zentabex.AppletTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackServiceTest {

    /**
     * This is the broadcast action the stop test sends to the service's control receiver.
     */
    private static final String ACTION_CONTROL = "com.syvonix.lib.applet.media.video.background.ACTION_CONTROL";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BackgroundPlaybackService> controller;
    private MockWebServer server;

    @Before
    public void setUp() {
        // The notification permission is granted before each test, so every test starts able to
        // post; one test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // create() runs onCreate once, and each send after that delivers one onStartCommand.
        controller = Robolectric.buildService(BackgroundPlaybackService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // Only the poster test starts a server.
        if (server != null) {
            server.shutdown();
        }
    }

    private void send(Intent intent) {
        // After the command, 100 ms of main-looper time runs work the service posted, such as
        // image-loader answers, which arrive on the main thread.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent show(String title, String posterUrl, boolean isPlaying) {
        return new Intent().putExtra("action", "show_notification").putExtra("title", title)
                .putExtra("posterUrl", posterUrl).putExtra("isPlaying", isPlaying);
    }

    private Notification foreground() {
        // This is the notification last passed to startForeground, or null if startForeground was
        // never called.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /** The notification's own views, as the system would show them. */
    private View shown() {
        // apply inflates the RemoteViews into real views, so the test can read their text and
        // drawables.
        return foreground().contentView.apply(app, new FrameLayout(app));
    }

    private static int resIdOf(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        // A view with no drawable gives 0; otherwise the result is the resource id the drawable
        // was loaded from, so it can be compared with R.drawable ids or the app icon.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void showNotificationPutsTheServiceInTheForeground() {
        send(show("Clip", null, true));
        // 1001 is the notification id; the stop test looks it up again in NotificationManager.
        assertEquals(1001, shadowOf(controller.get()).getLastForegroundNotificationId());
        View view = shown();
        assertEquals("Clip", ((TextView) view.findViewById(R.id.fin_applet_video_title)).getText().toString());
        assertEquals(R.drawable.fin_ic_pause, resIdOf(view, R.id.fin_applet_video_action_btn));
        // Without a poster URL the cover shows the app icon.
        assertEquals(app.getApplicationInfo().icon, resIdOf(view, R.id.fin_applet_video_cover));
        assertTrue((foreground().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // the button sends the opposite code through the receiver to the service
        view.findViewById(R.id.fin_applet_video_action_btn).performClick();
        // The click fires the button's PendingIntent; idling the looper lets the receiver run and
        // start the service, and that start is then read back as an intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("control_action", -1));

        send(show("Clip", null, false));
        assertEquals(R.drawable.fin_ic_play, resIdOf(shown(), R.id.fin_applet_video_action_btn));
    }

    @Test
    public void withoutNotificationPermissionNothingIsShown() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        send(show("Clip", null, true));
        // With the permission denied, the service never goes to the foreground.
        assertNull(foreground());
    }

    @Test
    public void updateStateEditsAShownNotificationOnly() {
        send(new Intent().putExtra("action", "update_state").putExtra("isPlaying", true).putExtra("title", "Early"));
        // An update sent before any show posts nothing.
        assertNull(foreground());

        send(show("Clip", null, true));
        send(new Intent().putExtra("action", "update_state").putExtra("isPlaying", false).putExtra("title", "Next"));
        View view = shown();
        assertEquals("Next", ((TextView) view.findViewById(R.id.fin_applet_video_title)).getText().toString());
        // The update changes the shown notification's title and button icon in place.
        assertEquals(R.drawable.fin_ic_play, resIdOf(view, R.id.fin_applet_video_action_btn));
    }

    @Test
    public void posterLoadsIntoTheCoverOrFallsBackToTheAppIcon() throws Exception {
        server = new MockWebServer();
        // AppletTestBase.png(7, 5) serves a 7×5 image; width 7 tells the poster apart from the app
        // icon.
        server.enqueue(new MockResponse().setBody(new Buffer().write(AppletTestBase.png(7, 5))));
        server.start();

        send(show("Clip", server.url("/poster.png").toString(), true));
        Drawable cover = awaitCover(7);
        assertEquals(5, ((BitmapDrawable) cover).getBitmap().getHeight());

        // Port 1 on loopback refuses the connection, so the load fails and the cover must fall
        // back to the app icon.
        send(show("Clip", "http://127.0.0.1:1/none.png", true));
        // The load runs on an OkHttp thread, so the check polls up to 100 times 50 ms, idling the
        // main looper each time so the posted answer can run.
        for (int i = 0; i < 100 && resIdOf(shown(), R.id.fin_applet_video_cover) != app.getApplicationInfo().icon; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getApplicationInfo().icon, resIdOf(shown(), R.id.fin_applet_video_cover));
    }

    private Drawable awaitCover(int width) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Drawable cover = ((ImageView) shown().findViewById(R.id.fin_applet_video_cover)).getDrawable();
            // Matching the width proves this is the poster bitmap rather than whatever cover was
            // shown before.
            if (cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap().getWidth() == width) {
                return cover;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("poster never reached the cover");
    }

    @Test
    public void stopCodeThroughTheReceiverCancelsAndStops() {
        send(show("Clip", null, true));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1001));

        // Code 3 is sent as a broadcast limited to the app's own package.
        app.sendBroadcast(new Intent(ACTION_CONTROL).putExtra("action", 3).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(3, started.getIntExtra("control_action", -1));
        // The receiver only starts the service; delivering that intent is what makes the service
        // cancel and stop.
        send(started);
        assertNull(shadowOf(manager).getNotification(1001));
        // Notification 1001 is gone and the service stopped itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // The companion's stop is recorded as a stopService call naming BackgroundPlaybackService.
        BackgroundPlaybackService.Companion.stop(app);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BackgroundPlaybackService.class.getName(), stopped.getComponent().getClassName());
    }
}
