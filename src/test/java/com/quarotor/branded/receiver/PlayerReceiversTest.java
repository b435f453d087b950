/*
 * Exercises the lock-screen controls of both players. A broadcast to the stream or podcast
 * receiver must start the matching service with ACTION_PLAYER_PLAY, and the foreground
 * notification's button must then stop it. Each step must also log its analytics events. The
 * service is created through a ServiceController but receives only the start commands the
 * receivers request, which runStartedService replays by hand. ShadowMediaPlayer simulates
 * playback, given media info for the expected URL.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest {
    /**
     * Matches PlayerService's private BROADCAST_PLAYER_PLAY, which the test cannot reference.
     */
    private static final String PLAY = "com.quarotor.thebull929.BROADCAST_PLAYER_PLAY";

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * The MediaPlayer the service last created, captured so the test can inspect it after the
     * service drops its own reference.
     */
    private MediaPlayer player;

    /** Runs the service start that the receiver asked for, as Android would. */
    private void runStartedService(ServiceController<?> service, String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService calls without running them. The recorded intent must
        // target this service with the expected action before it is replayed.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.get().getClass().getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        service.withIntent(started).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification.Action button(ServiceController<?> service) {
        return shadowOf(service.get()).getLastForegroundNotification().actions[0];
    }

    /** Presses Play on the lock screen, then the notification's Stop button. */
    private void playAndStop(Class<? extends Service> serviceClass, Class<?> receiver, String url) throws Exception {
        DataSource source = DataSource.toDataSource(url);
        // A 60000 ms duration with zero preparation delay, so prepareAsync completes on the next
        // idle and the prepared listener starts playback.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        TestSupport.startFirebase(app);
        // Created only, so onStartCommand runs solely through runStartedService.
        ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();

        app.sendBroadcast(new Intent(app, receiver).setAction(PLAY));
        runStartedService(service, "com.quarotor.thebull929.ACTION_PLAYER_PLAY");
        assertEquals(source, shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        assertEquals("Stop", button(service).title.toString());
        // Sending the Stop button's PendingIntent reaches the receiver, which must start the
        // service with ACTION_PLAYER_STOP.
        button(service).actionIntent.send();
        runStartedService(service, "com.quarotor.thebull929.ACTION_PLAYER_STOP");
        // END is the state after release, showing that stopPlayer ran. The reposted notification
        // now offers Play.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("Play", button(service).title.toString());
    }

    @Test
    public void streamPlaysAndStopsFromTheLockScreen() throws Exception {
        playAndStop(StreamService.class, NotificationPlayerBroadcastReceiver.class, app.getString(R.string.stream_url));
        TestSupport.awaitEvent("streaming_player", "action=play", "source=lock screen");
        TestSupport.awaitEvent("streaming_player", "action=pause", "source=lock screen");
    }

    @Test
    public void podcastPlaysAndStopsFromTheLockScreen() throws Exception {
        // The podcast must be selected before Play, since PodcastService reads its URL and title
        // at start.
        app.setSelectedPodcast(new Podcast("Episode 1", "http://localhost:8000/episode1.mp3"));
        playAndStop(PodcastService.class, NotificationPodcastPlayerBroadcastReceiver.class, "http://localhost:8000/episode1.mp3");
        TestSupport.awaitEvent("podcast", "action=play", "title=Episode 1");
        TestSupport.awaitEvent("podcast_player", "action=audio_playback", "source=lock screen", "title=Episode 1");
        TestSupport.awaitEvent("podcast", "action=pause");
        TestSupport.awaitEvent("podcast_player", "action=audio_pause");
    }

    @Test
    public void podcastReceiverDoesNothingWithNoPodcastSelected() {
        app.sendBroadcast(new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class).setAction(PLAY));
        shadowOf(Looper.getMainLooper()).idle();
        // No service start is recorded, so a null selection never reaches PodcastService.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
