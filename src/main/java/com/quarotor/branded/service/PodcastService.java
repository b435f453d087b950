/*
 * Supplies the selected podcast's URL and title to the shared player, reading them at each start
 * so that a newly selected podcast plays on the next Play. A podcast must be selected before the
 * service starts, because both getters dereference it.
 */
package com.quarotor.branded.service;

import android.content.BroadcastReceiver;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/** Plays the podcast selected in BrandedApplication. */
public class PodcastService extends PlayerService {

    @Override
    protected String getAudioUrl() {
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<? extends BroadcastReceiver> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
