/*
 * Drives the Parse push receiver end to end by broadcasting the intents Parse would send, then
 * inspects the posted notifications, started activities and logged analytics through Robolectric
 * shadows. It covers notification content and fallbacks, image loading from media-url, delivery to
 * an open chat screen in place of a notification, tap handling with analytics, and malformed
 * payloads. It also covers the truncation rule that analytics relies on. Every test uses the one
 * Robolectric application, whose onCreate has already set up the channel and the image loader.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    /** Sends the push as Parse does. */
    private void send(String action, String json) {
        // setPackage limits delivery to this app's receivers, and idling the main looper makes the
        // receiver run before the call returns.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushPostsSummaryAndNotification() {
        send("com.parse.push.intent.RECEIVE", "{\"title\":\"News\",\"alert\":\"Hello\"}");

        // Each push with an alert is expected to post two notifications, and both must carry the
        // same channel, icon, color, title and text.
        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            assertEquals("branded_notification_channel", notification.getChannelId());
            assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
            assertEquals(app.getColor(R.color.link_color), notification.color);
            assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
    }

    @Test
    public void pushWithoutAlertPostsNothingAndTitleFallsBackToAppName() {
        send("com.parse.push.intent.RECEIVE", "{\"title\":\"News\"}");
        // A push with no alert posts nothing at all, even when it has a title.
        assertTrue(notifications().isEmpty());

        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hello\"}");
        assertEquals(app.getString(R.string.app_name),
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushWithMediaUrlCarriesThePicture() {
        // Points media-url at the app's own icon file, so the image loads from disk without a
        // network.
        String image = "file://" + new File("src/main/res/drawable/ic_notification.png").getAbsolutePath();
        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"" + image + "\"}");

        // The picture loads asynchronously, so the test waits for both notifications rather than
        // idling once.
        TestSupport.idleUntil(() -> notifications().size() == 2);
        for (Notification notification : notifications()) {
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertNotNull(notification.getLargeIcon());
        }
    }

    @Test
    public void pushWhoseMediaFailsToLoadPostsWithoutThePicture() {
        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Lost\",\"media-url\":\"file:///missing.png\"}");

        TestSupport.idleUntil(() -> notifications().size() == 2);
        // A load failure still posts both notifications, only without EXTRA_PICTURE.
        assertNull(notifications().get(1).extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Lost", notifications().get(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatPushWhileChatScreenShowsGoesToTheChatScreen() {
        Intent opened = new Intent(app, MainActivity.class)
                .putExtra("com.parse.Data", "{\"alert\":\"Join us\",\"url\":\"app://chat/Old\"}");
        // setup runs create, start and resume, so the chat receiver is registered and the flag is
        // set before the push arrives.
        ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertTrue(app.isOnChatScreen());

        send("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}");

        assertTrue(notifications().isEmpty());
        assertEquals("Morning Show", ((TextView) chat.get().findViewById(R.id.message)).getText().toString());
        chat.pause();
        assertFalse(app.isOnChatScreen());
    }

    @Test
    public void tapLogsAnalyticsAndOpensMainActivity() {
        TestSupport.startFirebase(app);
        String json = "{\"alert\":\"Hi\",\"url\":\"app://chat/Show\",\"pushStatusId\":\"42\"}";
        send("com.parse.push.intent.OPEN", json);

        // A tap hands the push's unchanged JSON to MainActivity, which decides from its url
        // whether to act as the chat screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(json, started.getStringExtra("com.parse.Data"));
        // awaitEvent polls the log, because the events are not expected to be written by the time
        // send returns. The chat url also yields a live_chat entry event.
        TestSupport.awaitEvent("push_notification_tap", "message=Hi", "url=app://chat/Show",
                "source=push_notification", "alert_id=42");
        TestSupport.awaitEvent("live_chat", "action=entry");
    }

    @Test
    public void malformedTapStartsNothing() {
        send("com.parse.push.intent.OPEN", "{\"alert\":");
        // Truncated JSON starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void truncateKeepsValuesWithinOneHundredCharacters() {
        String fits = "x".repeat(97);
        assertEquals(fits, Utility.truncate(fits, 97));
        // 99 characters exceed 97, so the result is the 97 x's plus "...". That makes 100
        // characters, the longest value truncate produces for length 97.
        assertEquals(fits + "...", Utility.truncate(fits + "yz", 97));
    }
}
