/*
 * Displays the alert text of the Parse push whose JSON arrived in the com.parse.Data extra. In
 * onCreate it decides, once, from the push's url whether it acts as the chat screen. Only in that
 * mode does it mark BrandedApplication as on the chat screen and listen for ACTION_RESP_MESSAGE
 * while resumed, replacing the text with the show name each broadcast carries. The register in
 * onResume and the unregister in onPause are guarded by the same flag, so they always pair.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.parsepush.ParseReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the alert of the push that opened it. Opened from a chat push, it is the chat screen:
 * while it is resumed, chat pushes arrive as ACTION_RESP_MESSAGE broadcasts and it shows their
 * show name.
 */
public class MainActivity extends Activity {
    private TextView messageView;
    /**
     * Fixed in onCreate; it stays false when the extra is missing or is not valid JSON.
     */
    private boolean chatScreen;

    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageView.setText(intent.getStringExtra("deepLinkShowName"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageView = findViewById(R.id.message);

        String data = getIntent().getStringExtra("com.parse.Data");
        if (data != null) {
            try {
                JSONObject push = new JSONObject(data);
                // optString returns an empty string for a missing url, so a push without one is
                // never the chat screen.
                chatScreen = push.optString("url").startsWith("app://chat");
                messageView.setText(push.optString("alert"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatScreen) {
            BrandedApplication.getContext().setOnChatScreen(true);
            IntentFilter filter = new IntentFilter(ParseReceiver.ACTION_RESP_MESSAGE);
            // Lets broadcasts that carry the default category still match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(chatReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        if (chatScreen) {
            BrandedApplication.getContext().setOnChatScreen(false);
            unregisterReceiver(chatReceiver);
        }
        super.onPause();
    }
}
