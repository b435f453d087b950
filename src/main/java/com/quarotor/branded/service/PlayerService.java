/*
 * Runs one MediaPlayer per service as a foreground service whose notification doubles as the
 * player's control. Each start command releases any current player, then creates and prepares a
 * new one only for ACTION_PLAYER_PLAY. Finally it reposts the foreground notification to reflect
 * whether a player now exists. Subclasses supply only the audio URL, the title, and the receiver
 * class that the notification's button broadcasts to.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.io.IOException;

/**
 * What StreamService and PodcastService share: ACTION_PLAYER_PLAY plays the audio with a
 * MediaPlayer, and any other start (ACTION_PLAYER_STOP) stops it. Each start shows the
 * lock-screen player notification in the foreground, whose button broadcasts stop while playing
 * and play when stopped to the service's receiver.
 */
public abstract class PlayerService extends Service {
    private static final String ACTION_PLAYER_PLAY = "com.quarotor.thebull929.ACTION_PLAYER_PLAY";
    private static final String BROADCAST_PLAYER_PLAY = "com.quarotor.thebull929.BROADCAST_PLAYER_PLAY";
    private static final String BROADCAST_PLAYER_STOP = "com.quarotor.thebull929.BROADCAST_PLAYER_STOP";

    /**
     * Non-null exactly while playback is requested and not yet stopped, including the time
     * prepareAsync is still loading.
     */
    private MediaPlayer player;

    protected abstract String getAudioUrl();

    /** The text under the app name in the notification. */
    protected abstract String getTitle();

    /** The receiver that the notification's button broadcasts to. */
    protected abstract Class<? extends BroadcastReceiver> getReceiverClass();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means a repeated Play restarts from a fresh player rather than keeping
        // the old one, and any other action ends up stopped.
        stopPlayer();
        if (intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction())) {
            player = new MediaPlayer();
            // Playback begins only once asynchronous preparation finishes, so onStartCommand
            // returns without waiting for the audio to load.
            player.setOnPreparedListener(MediaPlayer::start);
            try {
                player.setDataSource(getAudioUrl());
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed data source leaves player null, so the notification below offers Play
                // again.
                stopPlayer();
            }
        }
        // One notification id per player, so that the stream's and the podcast's stay apart.
        startForeground(getReceiverClass().getName().hashCode(), buildNotification(player != null));
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so playback never resumes without a fresh Play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification(boolean playing) {
        Intent button = new Intent(this, getReceiverClass())
                .setAction(playing ? BROADCAST_PLAYER_STOP : BROADCAST_PLAYER_PLAY);
        // Request code 0 is shared, but the two subclasses' intents name different receivers, so
        // each keeps its own PendingIntent. FLAG_UPDATE_CURRENT swaps its action between Play and
        // Stop.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, button, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, BrandedApplication.NOTIFICATION_CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getTitle())
                .addAction(0, playing ? "Stop" : "Play", pending)
                .build();
    }
}
