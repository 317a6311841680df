package com.belbenia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * The channel ID is the one the reply receiver uses for its failure notification. High
     * importance allows heads-up display.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                "belbenia_messages_v2",
                "BelbeNia Messages & Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Used for incoming chat notifications and activity alerts");
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Creating a channel that already exists does not reset the importance the user chose
            // for it.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Request code 102 keeps the result apart from the notification request's 101.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
        }
    }

    private void requestNotificationPermission() {
        // Runtime notification permission exists only from Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is checked, so each press fires once; holding the key repeats key-down
        // events, and each one fires.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                && event.getAction() == KeyEvent.ACTION_DOWN && getBridge() != null) {
            getBridge().triggerWindowJSEvent("belbenia:volume-up");
        }
        // The event still goes to the default handling, so the volume keys keep working.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor creates the bridge in super.onCreate, so plugins must be registered before
        // that call to be available.
        registerPlugin(NotificationLaunchPlugin.class);
        registerPlugin(BelbeNiaAuthBrowserPlugin.class);
        registerPlugin(BelbeNiaSharePlugin.class);
        registerPlugin(BelbeNiaUpdatePlugin.class);
        registerPlugin(BelbeNiaMediaPlugin.class);
        registerPlugin(CameraFlashPlugin.class);
        super.onCreate(savedInstanceState);
        // Volume keys then set media volume rather than ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Allow media in the WebView to play without a user gesture.
        if (getBridge() != null) {
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Create the Android 8+ notification channel as soon as the app launches.
        createNotificationChannel();
        requestNotificationPermission();
    }
}
