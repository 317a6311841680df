package com.belbenia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes a Capacitor method that opens a sign-in page in the browser, outside the web view. The
 * sign-in result comes back through the custom_url_scheme that MainActivity declares.
 */
@CapacitorPlugin(name = "BelbeNiaAuthBrowser")
public class BelbeNiaAuthBrowserPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        Uri uri = Uri.parse(url == null ? "" : url.trim());
        // A missing, blank or non-http(s) url is rejected before any UI work.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
            call.reject("Invalid sign-in url");
            return;
        }
        // Starting an activity needs the UI thread, so the browser is opened there.
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                call.resolve();
            } catch (ActivityNotFoundException error) {
                call.reject("No app can open the sign-in page");
            }
        });
    }
}
