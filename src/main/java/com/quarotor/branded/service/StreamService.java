/*
 * Streams the fixed stream_url resource through the shared player, with
 * NotificationPlayerBroadcastReceiver receiving its notification button.
 */
package com.quarotor.branded.service;

import android.content.BroadcastReceiver;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/** Plays the live stream, whose URL is a setting. */
public class StreamService extends PlayerService {

    @Override
    protected String getAudioUrl() {
        return getString(R.string.stream_url);
    }

    @Override
    protected String getTitle() {
        // The stream has no episode title, so the notification shows only the app name.
        return null;
    }

    @Override
    protected Class<? extends BroadcastReceiver> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }
}
