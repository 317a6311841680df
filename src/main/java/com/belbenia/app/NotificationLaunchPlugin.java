/*
 * Passes notification launches and push setup state to the web layer. handleOnNewIntent stores an
 * intent with the notification scheme as the activity's intent and emits notificationOpened.
 * getPendingNotification reads the activity's intent once and returns its ids when it carries a
 * push message id. getPushAvailability reports whether a default FirebaseApp exists or can be
 * initialized, and setPushAccount clears shown notifications when the user changes.
 */
package com.belbenia.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.google.firebase.FirebaseApp;

import java.util.Collection;

@CapacitorPlugin(name = "NotificationLaunch")
public class NotificationLaunchPlugin extends Plugin {
  /**
   * Last intent already reported, compared by reference: the same intent object is returned only
   * once, but a new object with equal extras is reported again.
   */
  private Intent consumedIntent;

  @Override
  public void handleOnNewIntent(Intent intent) {
    if (intent != null && "belbenia-notification".equals(intent.getScheme())) {
      getActivity().setIntent(intent);
      notifyListeners("notificationOpened", new JSObject());
    }
  }

  @PluginMethod
  public void getPushAvailability(PluginCall call) {
    JSObject result = new JSObject();
    boolean available = false;
    try {
      Context context = getContext();
      // A copy of the instances, so the scan below runs without holding Firebase's lock.
      Collection<FirebaseApp> apps = FirebaseApp.getApps(context);
      available = apps.stream().anyMatch(app -> checkDefaultApp(app));
      if (!available) {
        available = FirebaseApp.initializeApp(context) != null;
      }
    } catch (RuntimeException error) {
      // Any runtime failure while checking or initializing leaves available false, and the call
      // still resolves.
      Log.w("BelbeNiaPush", "Firebase unavailable; skipping remote push registration", error);
    }
    result.put("available", available);
    call.resolve(result);
  }

  @PluginMethod
  public void setPushAccount(PluginCall call) {
    String userId = call.getString("userId", "");
    SharedPreferences preferences = getContext().getSharedPreferences(
        "belbenia_push_account",
        Context.MODE_PRIVATE);
    // A first call with an empty userId matches the empty default, so nothing is cleared.
    String previousUserId = preferences.getString("user", "");
    if (!userId.equals(previousUserId)) {
      // Remove alerts rendered for a previous account.
      preferences.edit().putString("user", userId).commit();
      getContext()
          .getSystemService(NotificationManager.class)
          .cancelAll();
    }
    call.resolve();
  }

  private static boolean checkDefaultApp(FirebaseApp app) {
    return "[DEFAULT]".equals(app.getName());
  }

  @PluginMethod
  public void getPendingNotification(PluginCall call) {
    JSObject result = new JSObject();
    Intent intent = getActivity().getIntent();
    if (intent != null
        && intent != consumedIntent
        && intent.hasExtra("google.message_id")) {
      consumedIntent = intent;
      String conversationId = intent.getStringExtra("conversationId");
      String notificationId = intent.getStringExtra("notificationId");
      String groupId = intent.getStringExtra("groupId");
      String recipientId = intent.getStringExtra("recipientId");
      if (groupId != null) {
        result.put("groupId", groupId);
      }
      if (conversationId != null) {
        result.put("conversationId", conversationId);
      }
      if (notificationId != null) {
        result.put("notificationId", notificationId);
      }
      if (recipientId != null) {
        result.put("recipientId", recipientId);
      }
      // Set only when an intent was taken; otherwise the call resolves with an empty object.
      result.put("fromNotification", true);
    }
    call.resolve(result);
  }
}
