/*
 * Builds a Bundle of parameters for each player action and logs it as a named Firebase Analytics
 * event: streaming_player for the live stream, and podcast and podcast_player for episodes. Titles
 * and show names pass through Utility.truncate with 97, which yields at most 100 characters.
 * Action and source are logged as given.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Logs the players' Firebase Analytics events. Values are kept within the 100-character limit
 * that Firebase Analytics sets for them.
 */
public class Analytics {
    public enum PodcastPlayerEvent {
        AUDIO_PAUSE,
        AUDIO_PLAYBACK
    }

    private static Analytics instance;

    /**
     * Lazily creates one shared instance under the class lock. The context is not used here; each
     * tracking method takes its own.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    /** showName, when set, names the show that the podcast belongs to. */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String showName, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // The podcast must not be null. Example: a 120-character title becomes its first 97
        // characters plus "...", 100 in all.
        bundle.putString("title", Utility.truncate(podcast.getTitle(), 97));
        if (showName != null) {
            bundle.putString("show_name", Utility.truncate(showName, 97));
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        // Locale.US keeps the lowercase mapping the same on every device, so AUDIO_PLAYBACK always
        // becomes audio_playback.
        bundle.putString("action", event.name().toLowerCase(Locale.US));
        bundle.putString("source", source);
        bundle.putString("title", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }
}
