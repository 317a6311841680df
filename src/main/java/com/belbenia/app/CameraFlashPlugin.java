/*
 * Exposes a Capacitor method that lights the screen to full brightness as a flash and puts the
 * earlier brightness back. setScreenFlash hands each request to the UI thread; enabling saves the
 * window brightness once, sets it to 1.0 and re-arms a 1200 ms deadline, while disabling, pausing
 * and destroying restore it. The paused flag, set and cleared by the lifecycle callbacks, makes
 * enable requests fail while the activity is in the background.
 */
package com.belbenia.app;

import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BelbeNiaCameraFlash")
public class CameraFlashPlugin extends Plugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deadline = this::restore;
    private boolean paused;
    private Float previousBrightness;

    @PluginMethod
    public void setScreenFlash(final PluginCall pluginCall) {
        // A missing or non-true "enabled" counts as a request to turn the flash off.
        final boolean enabled = Boolean.TRUE.equals(pluginCall.getBoolean("enabled"));
        getActivity().runOnUiThread(() -> applyScreenFlash(enabled, pluginCall));
    }

    private void applyScreenFlash(boolean enabled, PluginCall call) {
        if (!enabled) {
            restore();
        } else if (this.paused) {
            call.reject("Camera is not in the foreground");
            return;
        } else {
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            // Saved only when nothing is pending, so a second flash before restore keeps the
            // original value instead of 1.0.
            if (this.previousBrightness == null) {
                this.previousBrightness = Float.valueOf(params.screenBrightness);
            }
            params.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(params);
            this.handler.removeCallbacks(this.deadline);
            // Re-arming on each enable moves the deadline: calls at 0 ms and 1000 ms leave it at
            // 2200 ms.
            this.handler.postDelayed(this.deadline, 1200L);
        }
        call.resolve();
    }

    private void restore() {
        this.handler.removeCallbacks(this.deadline);
        if (this.previousBrightness == null) {
            return;
        }
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.screenBrightness = this.previousBrightness;
        // Cleared so the next enable captures the brightness current at that time.
        this.previousBrightness = null;
        getActivity().getWindow().setAttributes(params);
    }

    @Override // com.getcapacitor.Plugin
    public void handleOnDestroy() {
        restore();
    }

    @Override // com.getcapacitor.Plugin
    public void handleOnPause() {
        this.paused = true;
        restore();
    }

    @Override // com.getcapacitor.Plugin
    public void handleOnResume() {
        this.paused = false;
    }
}
