/*
 * Maps the lock-screen stop and play broadcasts to commands for StreamService and logs a matching
 * pause or play event with origin lock screen. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.thebull929.BROADCAST_PLAYER_STOP")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.thebull929.ACTION_PLAYER_STOP");
                // startForegroundService means that on Android O and later StreamService must call
                // startForeground soon after receiving the command.
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context)
                        .trackFirebaseStreamingPlayerEvent("pause",
                                "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.thebull929.BROADCAST_PLAYER_PLAY")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.thebull929.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play",
                        "lock screen", context);
            }
        }
    }
}
