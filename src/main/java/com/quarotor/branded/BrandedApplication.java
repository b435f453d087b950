/*
 * Starts the app's shared services once per process. It initializes the image loader, creates the
 * notification channel that the player and push notifications post to on Android O and later, and
 * registers the device with the Parse server. It also keeps a static reference to itself and two
 * pieces of process-wide state: whether the chat screen is showing and which podcast is selected.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.quarotor.branded.model.Podcast;

/**
 * The app's Application: sets up the image loader, the notification channel and Parse, and holds
 * the state that the receivers read.
 */
public class BrandedApplication extends Application {
    public static final String NOTIFICATION_CHANNEL_ID = "branded_notification_channel";

    /**
     * Set in onCreate, so getContext returns null until the process has created the application.
     */
    private static BrandedApplication instance;

    /**
     * True only while MainActivity is resumed as the chat screen; its onResume sets it and its
     * onPause clears it.
     */
    private boolean onChatScreen;
    /**
     * PodcastService reads this for its URL and title. It is null until a podcast is set, and
     * those getters dereference it.
     */
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Channels exist only from Android O. NOTIFICATION_CHANNEL_ID is still passed to the
        // notification builders on every version, and older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Saving the installation registers this device with the Parse server for pushes.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
