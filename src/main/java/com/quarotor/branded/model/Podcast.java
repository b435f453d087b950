/*
 * Immutable pair of an episode's title, shown in the player notification and in analytics, and its
 * audio URL, which the podcast player hands to MediaPlayer.
 */
package com.quarotor.branded.model;

/** A podcast episode that the podcast player plays. */
public class Podcast {
    private final String title;
    private final String audioUrl;

    public Podcast(String title, String audioUrl) {
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
