/*
 * Turns Parse push payloads into Android notifications and handles taps on them. onPushReceive
 * parses the JSON in the com.parse.Data extra. For a chat deep link while the chat screen is
 * showing, it sends an app broadcast instead of a notification; otherwise it builds a
 * notification, loading an optional picture first. generateNotification posts the notification
 * with a pending broadcast that carries the original extras, so a tap returns to onPushOpen.
 * onPushOpen logs analytics and starts MainActivity with the same extras. The sound choice
 * combines the payload's sound field with a PushSounds preference.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Group key shared by the summary and every individual notification, so the system bundles
     * them together.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.thebull929.NOTIFICATION_GROUP";
    /**
     * Fixed ID of the group summary; each new push re-posts under this ID, replacing the previous
     * summary rather than adding another.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Action of the broadcast that carries the deep-link show name when a chat push arrives while
     * the chat screen is showing.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * Handles a tap on a notification built by generateNotification: logs push_notification_tap,
     * plus a live_chat entry for chat links, then opens MainActivity. Nothing happens when the
     * intent, its extras or the com.parse.Data payload is missing, and malformed JSON is only
     * printed.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {

                if (intent.getStringExtra("com.parse.Data") != null) {

                    try {
                        JSONObject jsonData = new JSONObject(intent.getStringExtra("com.parse.Data"));

                        String url = jsonData.optString("url");
                        String message = jsonData.optString("alert");
                        // optString returns an empty string for a missing key, so absent fields
                        // arrive here as empty strings rather than null.
                        String pushStatusId = jsonData.optString("pushStatusId");

                        //set the tracker
                        if (url != null && message != null) {

                            Bundle bundle = new Bundle();
                            // Both values pass through Utility.truncate with a limit of 97 before
                            // being logged.
                            bundle.putString("message", Utility.truncate(message, 97));
                            bundle.putString("url", Utility.truncate(url, 97));
                            bundle.putString("source", "push_notification");
                            // alert_id is added only when the payload carried a non-empty
                            // pushStatusId.
                            if (pushStatusId != null && !pushStatusId.isEmpty()) {
                                bundle.putString("alert_id", pushStatusId);
                            }

                            FirebaseAnalytics.getInstance(context)
                                    .logEvent("push_notification_tap", bundle);

                            if (url.startsWith("app://chat")) {

                                Bundle eventBundle = new Bundle();
                                eventBundle.putString("action", "entry");
                                eventBundle.putString("origin", "message push");

                                FirebaseAnalytics.getInstance(context).logEvent("live_chat", eventBundle);
                            }
                        }

                        System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                        Intent i = new Intent(context, MainActivity.class);
                        // Passes the whole Parse payload, including com.parse.Data, on to
                        // MainActivity.
                        if (intent.getExtras() != null)
                            i.putExtras(intent.getExtras());
                        // NEW_TASK is required because the activity is started from a receiver
                        // context rather than an activity; CLEAR_TOP removes activities above an
                        // existing MainActivity instead of stacking a new one.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replaces Parse's default handling of an incoming push. The push needs the com.parse.Data
     * extra; malformed JSON is printed and dropped. Outside the chat-broadcast case, a push
     * without an alert field produces no notification.
     */
    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (intent.getStringExtra("com.parse.Data") != null) {
                    try {

                        JSONObject jsonData = new JSONObject(intent.getStringExtra("com.parse.Data"));
                        System.out.println("PUSH RECEIVED");
                        // Read once per push; it decides whether a chat deep link becomes a
                        // broadcast or a notification.
                        boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();

                        String title = null;
                        String message = null;
                        boolean shouldMakeSound = false;
                        boolean hasCustomSound = false;
                        String url  = jsonData.optString("url");

                        // A chat push that arrives while the chat screen is open produces no
                        // notification at all.
                        if (url != null && url.startsWith("app://chat") && isOnChatScreen){

                            String deepLinkShowName = null;
                            Intent liveChatIntent = new Intent();
                            liveChatIntent.setAction(ACTION_RESP_MESSAGE);
                            liveChatIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // the show name is the second path segment of the deep link
                            String deeplinkUrlPath = url.split("app://")[1];
                            String[] params = deeplinkUrlPath.split("/");
                            if (params.length > 1 && !params[1].isEmpty()) {
                                try {
                                    deepLinkShowName = URLDecoder.decode(params[1], "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                            if(deepLinkShowName != null) {
                                liveChatIntent.putExtra("deepLinkShowName", deepLinkShowName);
                            }
                            // The broadcast goes out even when no show name was decoded, just
                            // without the deepLinkShowName extra.
                            context.sendBroadcast(liveChatIntent);

                        } else {

                            if (jsonData.has("title")) {
                                title = jsonData.getString("title");
                            }

                            if (jsonData.has("alert")) {
                                message = jsonData.getString("alert");
                            }

                            if (jsonData.has("sound")) {
                                hasCustomSound = true;
                                if (!jsonData.getString("sound").equals("push-sound.wav")) {
                                    shouldMakeSound = true;
                                }
                            }

                            // Effectively final copies, so the anonymous image callback below can
                            // capture them.
                            final String finalMessage = message;
                            final String finalTitle = title;
                            final boolean finalCustomSound = hasCustomSound;
                            final boolean finalShouldMakeSound = shouldMakeSound;

                            // The image loads asynchronously and the notification is posted from
                            // the callback; if loading fails it is posted without the picture.
                            if (jsonData.has("media-url")) {
                                // ARGB_8888 keeps full colour for the big picture, and the disk
                                // cache lets a repeated media-url be reused without another
                                // download.
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                                        .cacheOnDisk(true).build();
                                // loadImage returns at once and the notification is posted later
                                // from the callback, so this method can finish before anything is
                                // shown.
                                ImageLoader.getInstance().loadImage(jsonData.getString("media-url"), options, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // A null bitmap, whether delivered or passed in from
                                        // onLoadingFailed, falls back to the text-only style.
                                        if (loadedImage != null) {
                                            if (finalMessage != null)
                                                generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalCustomSound, finalShouldMakeSound);
                                        } else if (finalMessage != null)
                                            generateNotification(context, intent, finalTitle, finalMessage, null, finalCustomSound, finalShouldMakeSound);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        // Reuses the completion path with a null bitmap.
                                        onLoadingComplete(imageUri, view, null);
                                    }
                                });
                            } else if (message != null) {
                                // Without a media-url the notification is built right away on the
                                // current thread.
                                generateNotification(context, intent, title, message, null, hasCustomSound, shouldMakeSound);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posts the push in the app's notification group. On Android N and above it posts a summary
     * under NOTIFICATION_ID plus an individual notification under a random ID; below N only the
     * individual one. Both share the content, style, sound and tap action. The incoming intent
     * must carry extras, which are copied into the tap intent.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image, boolean hasCustomSound, boolean shouldPlayCustomSound) {
        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so request codes run from 999 to 9997; distinct codes
        // keep each push's pending intent separate under FLAG_UPDATE_CURRENT, although two pushes
        // can still draw the same code and share extras.
        int requestCode = random.nextInt(8999) + 999;
        // Parse's open action, limited to this app's package, so a tap is delivered back to this
        // receiver's onPushOpen with the original extras.
        Intent parseIntent = new Intent("com.parse.push.intent.OPEN");
        parseIntent.putExtras(intent.getExtras());
        parseIntent.setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, parseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName;
        // Without a title field the app name is shown instead.
        if (title == null) {
            appName = context.getResources().getString(R.string.app_name);
        } else {
            appName = title;
        }
        // Marked as group summary so that on Android N and above the individual notifications are
        // bundled beneath it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(appName)
                .setContentText(message).setGroupSummary(true).setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pending)
                .setAutoCancel(true);

        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true).setGroup(NOTIFICATION_GROUP_KEY);
        if (image != null) {
            builder.setLargeIcon(image);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            // bigLargeIcon(null) hides the large icon while the picture is expanded, leaving it
            // only in the collapsed view.
            builder.setStyle(style.bigPicture(image).bigLargeIcon(null));
            builder2.setLargeIcon(image);
            NotificationCompat.BigPictureStyle style2 = new NotificationCompat.BigPictureStyle();
            builder2.setStyle(style2.bigPicture(image).bigLargeIcon(null));
        } else {
            // Without a picture, BigTextStyle lets a long alert expand instead of being cut to one
            // line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            builder2.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        SharedPreferences sharedPref = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // Sounds default to on; the stored PushSounds value applies only once that key exists.
        boolean playPushSounds = true;

        if (sharedPref.contains("PushSounds")) {
            playPushSounds = sharedPref.getBoolean("PushSounds", false);
        }

        if (playPushSounds) {
            // Example: sound push-sound.wav gives hasCustomSound true and shouldPlayCustomSound
            // false, so the bundled raw push_sound plays; any other sound value gets DEFAULT_ALL,
            // meaning default sound, vibration and lights; no sound key gives vibration only.
            if (hasCustomSound && !shouldPlayCustomSound) {
                builder.setSound(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.push_sound));
                builder2.setSound(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.push_sound));
            } else if (hasCustomSound && shouldPlayCustomSound) {
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder2.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                builder2.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder2.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // IDs run from 1000 to 9998, so each push normally gets its own notification; a repeated
        // draw replaces the earlier notification with that ID.
        int individualNotificationId = random.nextInt(8999) + 1000;

        // Group summaries are only posted from Android N on; older versions get just the
        // individual notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }

        manager.notify(individualNotificationId, builder2.build());
    }
}
