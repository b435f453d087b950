/*
 * Shortens text for length-limited values. The text must not be null, since its length is read
 * first.
 */
package com.quarotor.branded.helper;

public class Utility {

    /** Cuts a text longer than length to length characters and ends it in "...". */
    public static String truncate(String text, int length) {
        if (text.length() <= length) {
            return text;
        }
        return text.substring(0, length) + "...";
    }
}
