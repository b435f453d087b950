/*
 * Maps the lock-screen stop and play broadcasts to commands for PodcastService. Each command is
 * followed by two analytics events: a podcast event and a player event with origin lock screen.
 * Both paths do nothing unless the application has a selected podcast, which is read again for
 * each analytics call.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.thebull929.BROADCAST_PLAYER_STOP")) {
                // Without a selected podcast, neither the service command nor the events are sent,
                // so the events always have a podcast to report.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.thebull929.ACTION_PLAYER_STOP");
                    // On Android O and later, PodcastService must call startForeground soon after
                    // a command started this way.
                    ContextCompat.startForegroundService(context, playerIntent);
                    Analytics.getInstance(context)
                            .trackFirebasePodcastEvent("pause", BrandedApplication.getContext().
                                    getSelectedPodcast(), null, context);
                    // Pause is logged twice: once as a podcast event with a null third argument
                    // and once as an AUDIO_PAUSE player event.
                    Analytics.getInstance(context)
                            .trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                                    "lock screen",
                                    BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.thebull929.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.thebull929.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playerIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play",
                            BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Play mirrors pause, using AUDIO_PLAYBACK for the player event.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
                            "lock screen",
                            BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
