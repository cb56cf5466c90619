// Stand-in for the GCM client library and Google's push server (not reachable here): keeps the
// registration id in the app's preferences; register issues a new id and hands it to the app's
// push service on the main thread, as the server would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final Handler server = new Handler(Looper.getMainLooper());

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Push needs Android 2.2 or later.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	/**
	 * The app must declare its own C2D_MESSAGE permission and a push service.
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		findService(context);
	}

	private static String findService(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name)))
						return service.name;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (ClassNotFoundException e) {
		}
		throw new IllegalStateException("No push service declared in the manifest");
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString("regId", registrationId).commit();
	}

	public static void register(final Context context, String... senderIds) {
		final String serviceName = findService(context);
		final Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra("registration_id", UUID.randomUUID().toString().replace("-", ""));
		server.post(new Runnable() {
			public void run() {
				try {
					((GCMBaseIntentService)Class.forName(serviceName).newInstance()).deliver(context, intent);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean("onServer", false);
	}

	/**
	 * Ids not yet handed on are dropped with the app.
	 */
	public static void onDestroy(Context context) {
		server.removeCallbacksAndMessages(null);
	}
}
