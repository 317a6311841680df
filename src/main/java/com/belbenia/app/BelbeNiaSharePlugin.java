package com.belbenia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes a Capacitor method that opens the Android share sheet with plain text.
 */
@CapacitorPlugin(name = "BelbeNiaShare")
public class BelbeNiaSharePlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String text = call.getString("text", "");
        String url = call.getString("url", "");
        String title = call.getString("title", "Share");
        // The url goes on its own line after text, and the result is trimmed; if both are empty,
        // shareText is empty.
        String shareText = (text + (url.isEmpty() ? "" : "\n" + url)).trim();
        // Empty text or text over 16000 characters is rejected before any UI work.
        if (shareText.isEmpty() || shareText.length() > 16000) {
            call.reject("Invalid share content");
            return;
        }
        // Starting an activity needs the UI thread, so the chooser is opened there.
        getActivity().runOnUiThread(() -> shareText(shareText, title, call));
    }

    private void shareText(String text, String title, PluginCall call) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            getActivity().startActivity(Intent.createChooser(send, title));
            // Resolves once the chooser is launched, not when the user picks an app.
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("No sharing app is available");
        }
    }
}
