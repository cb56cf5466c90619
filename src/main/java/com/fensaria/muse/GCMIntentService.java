package com.fensaria.muse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the push registration id and push messages for the app.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * Sent through LocalBroadcastManager with the extra "registrationId" once a new id is known.
     */
    public static final String ACTION_REGISTERED = GCMIntentService.class.getCanonicalName() + ".REGISTERED";

    /**
     * The sender ids of the settings key gcmSenderIds, or null when there are none.
     */
    public static String[] getSenderIds(JSONObject settings) {
        JSONArray ids = settings.optJSONArray("gcmSenderIds");
        if (ids == null || ids.length() == 0) {
            return null;
        }
        String[] senderIds = new String[ids.length()];
        for (int i = 0; i < senderIds.length; ++i) {
            senderIds[i] = ids.optString(i);
        }
        return senderIds;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.v(TAG, "[onRegistered] regId = " + registrationId);
        Intent intent = new Intent(ACTION_REGISTERED);
        intent.putExtra("registrationId", registrationId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows the message's text as a notification.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Log.v(TAG, "[onMessage] message = " + message);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(TAG, 0, notification);
    }
}
