/*
 * Holds process-wide SDK state for one app. initialize reads settings from a bundled asset,
 * gathers carrier, device-id, wifi MAC and time-zone details into fields, and may start push
 * registration; later calls read those cached fields. Login chains two requests: doLogin checks
 * connectivity and the MAC, requestSToekn stores a session token in s_token, then a second post
 * returns a session key, member number and a URL that LoginActivity opens, and its result
 * broadcast marks the game started. setMemberNo and the push-registration receiver both call
 * registerPushNotificationId, which only posts once a member number and a registration id both
 * exist. Many methods rely on getContext, so initialize or setContext must run first.
 */
package com.fensaria.muse.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.GCMIntentService;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.widget.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance from getInstance carries all state; callers never construct it directly.
 */
public class MuseInternal {
	
	private static final String TAG = "MuseInternal";
	
	/**
	 * Created lazily on the first getInstance call and kept in a static field afterwards.
	 */
	private static MuseInternal instance = null;
	
	/**
	 * Set by onResume and setCurrentActivity; openPurchaseWindow uses it as the owner of its
	 * loading dialog.
	 */
	private Activity currentActivity;
	
	/**
	 * requestSToekn reports completion here: a null argument means the token was stored, and any
	 * non-null text is an error description.
	 */
	public static interface RequestSToeknCallback {
		void onComplete(String errorMessage);
	}
	
	/**
	 * Application context taken in initialize, or whatever setContext is given; used for HTTP
	 * posts, local broadcasts, toasts and package lookups.
	 */
	private Context appContext;
	private String packageName;
	private String appName;
	private int appVersion;
	private String appVersionName;
	/**
	 * appId, appKey, appSecret, serverDomain and gameId come from settings via optString, so each
	 * is an empty string when its key is absent.
	 */
	private String appId;
	private String appKey;
	private String appSecret;
	private JSONObject settings;
	
	private String serverDomain;
	private String gameId;
	
	/**
	 * Holds 12 random hex digits, a colon-separated address from the wifi manager or the wlan0
	 * interface, or an empty string; outgoing requests strip colons and uppercase it.
	 */
	private String wifiMac;
	/**
	 * Telephony device id when present, otherwise wifiMac, otherwise a fixed literal, so it is
	 * non-empty once initialize has run.
	 */
	private String uniqueId;
	
	private String carrier;
	private boolean inDaylightTime;
	private boolean useDaylightTime;
	private String timeZoneId;
	private String timeZoneName;
	/**
	 * Offset from UTC in seconds, including daylight savings when daylight time was in effect
	 * during initialize.
	 */
	private int timeZoneOffset;

	/**
	 * Written only by a successful requestSToekn and cleared by logout; sent as S_TOKEN in the
	 * login, logout and close-app posts.
	 */
	private String s_token = "";
	/**
	 * Filled from the RD field of the login response when non-empty.
	 */
	private String s_key = "";
	/**
	 * Filled from the AN field of the login response; an empty value makes
	 * registerPushNotificationId return without posting.
	 */
	private String memberNo = "";

	private String loginExtraInfo = "";
	
	/**
	 * Set true when the login result broadcast arrives; logout and backToLobby reset it.
	 */
	private boolean gameStarted = false;
	/**
	 * Set only as the last step of initialize, so isInitialized stays false if an earlier step
	 * threw.
	 */
	private boolean isReady = false;

	
	private MuseInternal() {
		
	}
	
	public static MuseInternal getInstance() {
		if(MuseInternal.instance == null) {
			MuseInternal.instance = new MuseInternal();
		}
		return MuseInternal.instance;
	}
	
	/** Returns a resource identifier.
	 * @param context the Context in which the resource is obtained.
	 * @param name identifier of resource.
	 * @param defType type of resource.
	 * @return Returns a integer value corresponding to the specified resource.
	*/
	public static int getResourceId(Context context, String name, String defType) {
		// Looks the name up in the app's own package; getIdentifier returns 0 when nothing
		// matches.
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}
	
	/** Run the specified action on the UI thread.
	 * @param runnable  the action to run on the UI thread.
	*/
	public static void runOnUiThread(Runnable runnable) {
		// On the main thread the action runs inline and finishes before return; from any other
		// thread it is queued on the main looper and runs later.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
	
	/**
	 * Blocking setup step: besides reading settings and device details it may poll the wifi state
	 * for up to about 100 seconds, and may start push registration.
	 */
	public void initialize(Context context) {
		// Keeps the application context, which outlives any activity passed in.
		appContext = context.getApplicationContext();
		settings = MuseInternal.loadSettings(context);
		
		// loadSettings returns null on a missing or unparseable asset; an empty object keeps the
		// optString and optBoolean reads below returning their defaults.
		if(settings == null) {
			settings = new JSONObject();
		}
		
		appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		appId = settings.optString("appId");
		appKey = settings.optString("appKey");
		appSecret = settings.optString("appSecret");
		serverDomain = settings.optString("serverUrl");
		gameId = settings.optString("gameId");
		
		// carrier and unique id
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// When the telephony service is unavailable, carrier and uniqueId both stay null; an empty
		// operator name becomes "unknown".
		if(tm!=null) {
			carrier = tm.getNetworkOperatorName();
			if(carrier == null || carrier.length() == 0)
				carrier = "unknown";
			uniqueId = tm.getDeviceId();
		}
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager!=null) {
			// With randomWifiMac set, each loop pass appends one hex digit from 0 to f, giving 12
			// digits without colons that differ on every initialize.
			if(settings.optBoolean("randomWifiMac")) {
				String r = new String();
				for(int i=0; i<12; ++i) {
					r += Integer.toHexString((int)(Math.random()*16));
				}
				wifiMac = r;
			} else {
			
				// enable wifi temporarily and wait for it to read the mac address,
				// unless the request is refused (e.g. in flight mode)
				boolean wifiEnabled = wifiManager.isWifiEnabled();
				// setWifiEnabled returns false when the request is refused, which skips the wait
				// loop entirely.
				boolean enabling = wifiManager.setWifiEnabled(true);
			
				long startTime = SystemClock.elapsedRealtime();
				// Polls every 500 ms; disabled, disabling and enabling keep waiting, enabled or
				// unknown leave, and after 100000 ms (about 200 polls) the loop gives up.
				while(enabling) {
					boolean leave = false;		
					int wifiState = wifiManager.getWifiState();
					switch(wifiState) {
					case WifiManager.WIFI_STATE_DISABLED:
						Log.v(TAG, "wifi state = disabled");
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						Log.v(TAG, "wifi state = disabling");
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						Log.v(TAG, "wifi state = enabled");
						leave = true;
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						Log.v(TAG, "wifi state = enabling");
						break;
					case WifiManager.WIFI_STATE_UNKNOWN:
						Log.v(TAG, "wifi state = unknown");
						leave = true;
						break;
					}
					if(leave) 
						break;
					if(SystemClock.elapsedRealtime() - startTime > 100000)
						break;
					SystemClock.sleep(500);
				}
				// The address is read whether or not the wait ended with wifi enabled.
				wifiMac = wifiManager.getConnectionInfo().getMacAddress();

				
				if(wifiMac == null || wifiMac.equals("")) {
					Log.w(TAG, "could not get wifi from manager"); 

					// The interface fallback needs NetworkInterface.getHardwareAddress, which
					// exists from API 9.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						wifiMac = getWifiMacAddress();
					}
				}
				
				// An empty wifiMac later makes doLogin fail at once with "could not get wifi mac".
				if(wifiMac == null || wifiMac.equals("")) {
					Log.e(TAG, "could not get wifi mac"); 
					Toast.makeText(context, "could not get wifi mac", Toast.LENGTH_LONG).show();
					wifiMac = "";
				} 
				Log.v(TAG, "wifi mac : " + wifiMac);
			
				// restore wifi state
				wifiManager.setWifiEnabled(wifiEnabled);
			}
		}
		
		// A missing telephony id falls back to wifiMac; the empty-string check then covers both an
		// empty MAC and no wifi manager.
		if(uniqueId == null) {
			uniqueId = wifiMac;
		}
		if(uniqueId == null || uniqueId.equals("")) {
			Log.e(TAG, "[setupUniqueId] device has no Telephony or Wifi id" );
			uniqueId = "DEAD-BEEF";
		}
		
		packageName = context.getPackageName();
		// If the package lookup fails, appVersion stays 0 and appVersionName stays null.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			appVersion = info.versionCode;
			appVersionName = info.versionName;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "[initialize] could not found package info");
		}
			
		// time zone info
		Date date = new Date();
	    TimeZone tz = TimeZone.getDefault();
	    inDaylightTime = tz.inDaylightTime(date);
	    useDaylightTime = tz.useDaylightTime();
	    timeZoneId = tz.getID();
	    // Short display name in the US locale, with the daylight or standard variant chosen by the
	    // current daylight state.
	    timeZoneName = tz.getDisplayName(inDaylightTime, TimeZone.SHORT, Locale.US);
	    // Raw offset in ms plus DST savings, then divided to seconds: raw 3600000 and DST 3600000
	    // give 7200000 ms, stored as 7200.
	    timeZoneOffset = tz.getRawOffset();
	    if(inDaylightTime) {
			timeZoneOffset += tz.getDSTSavings();
	    }
	    timeZoneOffset /= 1000;
			
	    // Push registration runs only when settings yield sender ids; an empty registration id
	    // means the device is not yet registered, and register completes asynchronously.
	    String[] senderIds = GCMIntentService.getSenderIds(settings); 
		if(senderIds!=null) {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			if(regId.equals("")) {
				GCMRegistrar.register(context, senderIds);
			} else {
				Log.v(TAG, "GCM already registered, regId = " + regId);
			}	
		}
	    
		// Set last so isInitialized reports true only after every step above finished.
		isReady = true;
	}

	
	/**
	 * Reads muse/settings.json from assets as UTF-8 and logs each key; returns null when the asset
	 * cannot be read or parsed.
	 */
	public static JSONObject loadSettings(Context context) {
		JSONObject json = null;
	    AssetManager assetManger = context.getAssets();
	    InputStream is = null;
	    try {
	    	is = assetManger.open("muse/settings.json", AssetManager.ACCESS_BUFFER);
	    	// The buffer is sized from available() and filled with a single read call.
	    	int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			try {
				json = new JSONObject(new String(buffer, "UTF8"));
				Log.v(TAG, "[loadSettings] num of settings = " + json.length());
				for(Iterator<?> it = json.keys(); it.hasNext(); ) {
					Log.v(TAG, "[loadSettings] " + it.next());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "[loadSettings] could not parse settings");
			}
	    }
	    catch(IOException e) {
	    	e.printStackTrace();
	    	Log.e(TAG, "[loadSettings] load settings failed");
	    }
	    finally{
	    	// Runs on every path, so the asset stream is closed after success and after either
	    	// failure.
	    	if(is != null) {
		    	try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    return json;
	}
	
	
	/**
	 * Stores the given context as is, without taking its application context, so the singleton
	 * keeps a reference to whatever is passed.
	 */
	public void setContext(Context context) {
		this.appContext = context;
	}
	
	public Context getContext() {
		return this.appContext;
	}
	
	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}
	
	public Activity getCurrentActivity() {
		return this.currentActivity;
	}
	
	
	public String getAppName() {
		return appName;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getAppKey() {
		return appKey;
	}
	
	public String getAppSecret() {
		return appSecret;
	}
	
	public int getAppVersion() {
		return appVersion;
	}
	
	public String getAppVersionName() {
		return appVersionName;
	}
	
	public String getServerDomain() {
		return serverDomain;
	}
	
	public String getGameId() {
		return gameId;
	}
	
	/**
	 * Maps a null token to an empty string.
	 */
	public String getSToken() {
		if(s_token != null)
			return s_token;
		else 
			return "";
	}
	
	public String getSKey() {
		return s_key;
	}
	
	public void setSKey(String sKey) {
		s_key = sKey;
	}
	
	public String getMemberNo() {
		return memberNo;
	}
	
	/**
	 * Also tries to register the push id for this member; with an empty member number that call
	 * returns without posting.
	 */
	public void setMemberNo(String memberNoStr) {
		memberNo = memberNoStr;
		registerPushNotificationId();
	}
	
	public String getLoginExtraInfo() {
		return loginExtraInfo;
	}
	
	/**
	 * Null is stored as an empty string.
	 */
	public void setLoginExtraInfo(String info) {
		Log.v(TAG, "[setLoginExtraInfo] info = " + info);
		if(info == null)
			info = "";
		loginExtraInfo = info;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}
	
	public String getWifiMac() {
		return wifiMac;
	}

	public String getCarrier() {
		return carrier;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
	 * string when there is none or the enumeration throws.
	 */
	public String getIPAddress() {
		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			    NetworkInterface intf = en.nextElement();
			    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			        InetAddress inetAddress = enumIpAddr.nextElement();
			        if (!inetAddress.isLoopbackAddress()) {
			        	// Uppercasing only affects IPv6 hex letters; IPv4 text passes the check
			        	// unchanged.
			        	String ip = inetAddress.getHostAddress().toUpperCase(Locale.US);
			        	if(InetAddressUtils.isIPv4Address(ip)) {
			        		return ip;
			        	}
			        }
			    }
			}
		} catch (SocketException e) {
		
		}
		return "";
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String getWifiMacAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				Log.v(TAG, "[getWifiMacAddress] interface : " + intf.getName());
				if(intf.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = intf.getHardwareAddress();
					if(macBytes == null) {
						Log.w(TAG, "[getWifiMacAddress] could not get hardware address");
						return "";
					}
					StringBuilder stringBuilder = new StringBuilder();
					for (int i = 0; i < macBytes.length; ++i) {
						// Each byte becomes two uppercase hex digits and a colon, and the last
						// colon is deleted: bytes 0x0A and 0x1B give "0A:1B:" and then "0A:1B".
						stringBuilder.append(String.format("%02X:", macBytes[i]));
					}
					if (stringBuilder.length() > 0) {
						stringBuilder.deleteCharAt(stringBuilder.length() - 1);
					}
					return stringBuilder.toString();
				}
			}
		} catch (SocketException e) {
			return "";
		}
		Log.w(TAG, "[getWifiMacAddress] could not find interface for wlan0");
		return "";
	}
	
	public boolean inDaylightTime() {
		return inDaylightTime;
	}
	public boolean useDaylightTime() {
		return useDaylightTime;
	}
	public String getTimeZoneId() {
		return timeZoneId;
	}
	public String getTimeZoneName() {
		return timeZoneName;
	}
	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}
	public String getDeviceName() {
		return Build.DEVICE;
	}
	public String getDeviceBrand() {
		return Build.BRAND;
	}
	public String getDeviceModel() {
		return Build.MODEL;
	}
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}
	public String getCpu() {
		return Build.CPU_ABI;
	}
	public String getOs() {
		return "Android";
	}
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	public String getLocale() {
		return Locale.getDefault().toString();
	}
	public JSONObject getSettings() {
		return this.settings;
	}
	
	/**
	 * Queries contacts on a background thread and hands the list to the callback on the main
	 * thread, always reporting success.
	 */
	public void getContacts(final Muse.IGetContactsCallback callback) {
		new AsyncTask<Void, Integer, ArrayList<Pair<String, String>>>() {
			@Override
			protected ArrayList<Pair<String, String>> doInBackground(Void... params) {
				ContentResolver cr = MuseInternal.getInstance().getContext().getContentResolver();
				ArrayList<Pair<String, String>> contacts = new ArrayList<Pair<String, String>>();
				// Only contacts with at least one phone number are selected.
				Cursor cur = cr.query(
					ContactsContract.Contacts.CONTENT_URI, 
					new String[] {
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME
					},
					ContactsContract.Contacts.HAS_PHONE_NUMBER + "==1", 
					null, 
					null
				);
				int idCol = cur.getColumnIndex(ContactsContract.Contacts._ID);
				int nameCol = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				while(cur.moveToNext()) {
					String id = cur.getString(idCol);
					String name = cur.getString(nameCol);
					// A second query per contact fetches its numbers; a contact with three numbers
					// yields three (name, number) pairs.
					Cursor phones =
						cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							new String[] {
								ContactsContract.CommonDataKinds.Phone.NUMBER 
							}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, 
							null,
							null
						);
					while (phones.moveToNext()){
						String number = phones.getString(0);
						contacts.add(new Pair<String, String>(name, number));
					}
					phones.close();
				}
				cur.close();
				return contacts;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Pair<String, String>> result) {
				if(callback != null) 
					callback.onComplete(SimpleResult.success, null, result);
			}
			
		}.execute();
	}
	
	/**
	 * The Facebook methods below only delegate to FacebookHelper.
	 */
	public String getFacebookAccessToken() {
		return FacebookHelper.getAccessToken();
	}
	

	public String getFacebookApplicationId() {
		return FacebookHelper.getApplicationId();
	}
	
	
	public void getFacebookMe(Activity activity, Muse.IGetFacebookMeCallback callback) {
		Log.v(TAG, "getFacebookMe");
		FacebookHelper.getMe(activity, callback);
	}
	
	public void getFacebookFriends(Activity activity, Muse.IGetFacebookFriendsCallback callback) {
		FacebookHelper.getFriends(activity, callback);
	}
	

	/**
	 * Reports an error without sender ids; an existing registration id is returned at once,
	 * otherwise registration starts and the id arrives through a local broadcast.
	 */
	public void getPushNotificationId(final Muse.IGetPushNotificationIdCallback callback) {
		String[] senderIds = GCMIntentService.getSenderIds(settings);
		if(senderIds == null) {
			if(callback != null) {
				callback.onComplete(SimpleResult.error, new Error("No Sender Ids"), null);
			}
			return;
		}
		final Context ctx = getContext();
		GCMRegistrar.checkDevice(ctx);
		GCMRegistrar.checkManifest(ctx);
		final String regId = GCMRegistrar.getRegistrationId(ctx);
		if(regId.equals("")) {
			// Clears the on-server flag so a new id is posted again once a member number exists.
			GCMRegistrar.setRegisteredOnServer(ctx, false);
			BroadcastReceiver r = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// registered with GCM, now register the id for the member
					MuseInternal.this.registerPushNotificationId();
					if(callback != null) {
						callback.onComplete(SimpleResult.success, null, intent.getStringExtra("registrationId"));
					}
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(GCMIntentService.ACTION_REGISTERED);
			// The receiver is registered before register is called so the broadcast cannot arrive
			// unobserved.
			LocalBroadcastManager.getInstance(ctx).registerReceiver(r, filter);
			GCMRegistrar.register(ctx,  senderIds);
		} else {
			if(callback != null) {
				callback.onComplete(SimpleResult.success, null, regId);
			}
		}
	}

	
	/**
	 * Posts the push registration id for the logged-in member; both setMemberNo and the
	 * registration receiver call it, and only the call after both values exist sends anything.
	 */
	private void registerPushNotificationId() {
		String regId = GCMRegistrar.getRegistrationId(getContext());
		Log.v(TAG, "[registerPushNotificationId] regId = " + regId);
		if(regId.equals("") || 
		   memberNo == null || memberNo.equals("")) 
		{
			// not registered or not logged in
			return;
		}

		String url = "https://social.app." + serverDomain + "/Chat.svc/AddDeviceInfo";
		JSONObject json = new JSONObject();
		try {
			json.put("MemNo", memberNo);
			json.put("Kind", 2);
			// Colons are removed and letters uppercased, so "aa:bb:cc:dd:ee:ff" is sent as
			// "AABBCCDDEEFF".
			json.put("Mac", wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
			json.put("Token", regId);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		StringEntity entity;
		try {
			entity = new StringEntity(json.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
		client.post(MuseInternal.getInstance().getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
			
    		@Override
    		public void onFailure(Throwable error, String content) {
    			String msg = "(" + error.getLocalizedMessage() + ") " + content;
    			Log.e(TAG, "[registerPushNotificationId] failed : " + msg);
    			// A failure only logs and notifies Muse; the on-server flag stays as it was.
    			Muse.onNetworkError();
    		}
    		
    		@Override
    		public void onSuccess(String content) {
    			Log.v(TAG, "[registerPushNotificationId] success : " + content);
    			// Marks the id as known to the server only after the post succeeds.
    			GCMRegistrar.setRegisteredOnServer(MuseInternal.this.getContext(), true);
    		}
        });
	}

	public boolean isGameStarted() {
		return this.gameStarted;
	}
	
	public boolean isInitialized() {
		return this.isReady;
	}
	
	public void onActivityResult(Activity sourceActivity, int requestCode, int resultCode, Intent data) {
		FacebookHelper.onActivityResult(sourceActivity, requestCode, resultCode, data);
	}
	
	/**
	 * Tears down the helpers, then sends a close-app post with the current token, even when the
	 * token is empty; the null handler means the response is ignored.
	 */
	public void onDestroy() {
		FacebookHelper.onDestroy();
		GCMRegistrar.onDestroy(getContext());
		
		String url = "https://account.app." + serverDomain + "/SSO.svc/CloseApp";
		JSONObject json = new JSONObject();
		try {
			json.put("S_TOKEN", s_token);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		StringEntity entity;
		try {
			entity = new StringEntity(json.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
		client.post(MuseInternal.getInstance().getContext(), url, entity, "application/json", null);
	}
	
	public void onPause() {
		FacebookHelper.onPause();
	}
	
	public void onResume(Activity activity) {
		setCurrentActivity(activity);
		FacebookHelper.onResume();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		FacebookHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * True only when the package has a launch intent, so an installed package without a launcher
	 * activity counts as absent; the thrown exception just ends the lookup.
	 */
	public boolean hasAppInstalled(String packageName) {
		boolean hasAppInstalled = false;
		Context context = getContext();
		if(context == null) {
			Log.e(TAG, "[hasAppInstalled] context is null");
			return hasAppInstalled;
		}
		Intent i = null; 
		try {
			i = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			if(i == null) { 
				throw new NameNotFoundException();
			} 
		} catch (NameNotFoundException e) {
		}
		if(i != null) {
			hasAppInstalled = true;
		}
		return hasAppInstalled;
	}
	
	/**
	 * Throws NameNotFoundException when the package has no launch intent; returns silently when
	 * there is no context.
	 */
	public void launchApp(String packageName) throws NameNotFoundException {
		Context context = getContext();
		if(context == null) {
			Log.e(TAG, "[launchApp] context is null");
			return;
		}
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if(i == null) {
			throw new NameNotFoundException();
		}
		// Launch the target Package
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		context.startActivity(i);
	}
	
	public void openAppWebPage(String packageName) {
		Context context = getContext();
		if(context == null) {
			Log.e(TAG, "[gotoAppWebPage] context is null");
			return;
		}
		// Opens the store details page through the market scheme; FLAG_ACTIVITY_NEW_TASK is needed
		// when starting an activity from a non-activity context.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * Launches the package if it has a launch intent, otherwise opens its store page.
	 */
	public void launchAppOrOpenAppWebPage(String packageName) {
		Context context = getContext();
		if(context == null) {
			Log.e(TAG, "[launchAppOrDownload] context is null");
			return;
		}
		Intent i = null; 
		try {
			i = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			if(i == null) {
				throw new NameNotFoundException();
			} 
		} catch (NameNotFoundException e) {
		}
		if(i == null){
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		else {
			// Launch the target Package
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(i);
		}
	}
	
	/**
	 * Blocks repeat calls while a purchase window is being prepared; reset on both the failure and
	 * success paths of the session callback.
	 */
	private boolean openingPurchaseWindow = false;
    public void openPurchaseWindow() {
    	if(openingPurchaseWindow)
    		return;
    	openingPurchaseWindow = true;
    	Log.v(TAG, "[openPurchaseWindow]");
    	MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String domain = MuseInternal.getInstance().getServerDomain();
				// One specific configured domain is given a prefix before the URL is built.
				if(domain.equals("towergame.com")) {
					domain = "twtest." + domain;
				}
				final String serverDomain = domain;
				
				// Shown on the current activity, so setCurrentActivity or onResume must have run
				// before this.
				final LoadingDialog loadingDialog = new LoadingDialog(MuseInternal.getInstance().getCurrentActivity());
				loadingDialog.show();
		    	Muse.updateSessionKey(new Muse.IUpdateSessionKeyCallback() {
					@Override
					public void onComplete(String session) {
						loadingDialog.dismiss();
						// An empty session string is treated as failure and no page is opened.
						if(session.length() == 0) {
							Log.e(TAG, "[openPurchaseWindow] update session key failed");
							openingPurchaseWindow = false;
							return;
						}
						
						// The lc parameter carries the session, and re carries a percent-encoded
						// return path built from gameName, the app id and the game id with server
						// group 0, so its own query parameters stay inside re.
						StringBuilder sb = new StringBuilder();
						sb.append("https://");
						sb.append("www.");
						sb.append(serverDomain);
						sb.append("/common/al.aspx?lc=");
						sb.append(session);
						sb.append("&re=https%3a%2f%2fwww.");
						sb.append(serverDomain);
						sb.append("%2fGames%2fMobile%2f");
						sb.append(MuseInternal.getInstance().getSettings().optString("gameName"));
						sb.append("%2fandroid%2fBank%2findex.aspx%3fq_strAppID%3d");
						sb.append(MuseInternal.getInstance().getAppId());
						sb.append("%26q_strGameID%3d");
						sb.append(MuseInternal.getInstance().getGameId());
						sb.append("%26q_nGameServerGroupNo%3d0");
						
						String url = sb.toString();
						Log.v(TAG, "[openPurchaseWindow] opening purchase url");
						
						LoginActivity.openUrl(getContext(), url);
						openingPurchaseWindow = false;
					}
				});
			}
    	});	
    }
    
	public boolean hasNetwork() {
		boolean hasNetwork = false;
		Context context = this.getContext();
		if(context == null) {
			Log.e(TAG, "[hasNetwork] context is null");
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null != cm) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(null != info) {
				hasNetwork = info.isConnected();
			}
		}
		return hasNetwork;
	}
	
	/**
	 * The callback field is public so doLogin can point the existing receiver at the newest
	 * caller's callback.
	 */
	private class LoginSuccessReceiver extends BroadcastReceiver {
		LoginSuccessReceiver(Muse.IDoLoginCallback _callback) {
			callback = _callback;
		}
		public Muse.IDoLoginCallback callback;
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The intent is not inspected; any result broadcast counts as a successful login, and
			// the receiver stays registered afterward.
			MuseInternal.this.gameStarted = true;
			if(callback != null) {
				callback.onComplete(CancelableResult.success, null);
			}
		}
	}
	
	/**
	 * One receiver reused across logins; doLogin unregisters then re-registers it so repeated
	 * logins never register it twice.
	 */
	LoginSuccessReceiver loginSuccessReceiver = null;
	
	/**
	 * Posts the game id as gd and the MAC without colons as nm; success requires a non-empty ST
	 * field, which becomes s_token.
	 */
	public void requestSToekn(final RequestSToeknCallback callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("gd", gameId);
			json.put("nm", wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
		} catch (JSONException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onComplete(e.getMessage());
			}
			return;
		}
		
		StringEntity entity;
		try {
			entity = new StringEntity(json.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onComplete(e.getMessage());
			}
			return;
		}
		
		String url = "https://setting.app." + serverDomain + "/Muse.svc/GetSessionToken";
		Log.v(TAG, "url = " + url);
		Log.v(TAG, "json = " + json.toString());
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
		client.post(MuseInternal.getInstance().getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
    		public void onFailure(Throwable error, String content) {
    			String msg = "(" + error.getLocalizedMessage() + ") " + content;
    			Log.e(TAG, "request failure " + msg);
    			// Network failures also show a toast before the callback gets the message.
    			Toast.makeText(MuseInternal.this.getContext(), msg, Toast.LENGTH_LONG).show();

    			if(callback != null) {
    				callback.onComplete(msg);
    			}
    		}
			
    		@Override
    		public void onSuccess(String content) {
    			Log.v(TAG, "request success");
    			//{"ST":"<session token>", "SC":1}
    			try {
    				JSONObject json = new JSONObject(content);
    				String s_token = json.optString("ST");
    				// An empty or missing ST reports "invalid response : " and leaves the previous
    				// token in place.
    				if(s_token.length() > 0) {
    					MuseInternal.this.s_token = s_token;
    					if(callback != null) {
            				callback.onComplete(null);
            			}
    				} else {
    					Log.e(TAG, "[requestSToekn] invalid response : " + content);
    					if(callback != null) {
            				callback.onComplete("invalid response : ");
            			}
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    				Log.e(TAG, "[requestSToekn] invalid response : " + content);
    				if(callback != null) {
        				callback.onComplete(e.getMessage());
        			}
    			}
    		}
        });
	}
	
	/**
	 * Order is fixed: network check, MAC check, session token, then the login-data post; the
	 * success callback comes later from LoginSuccessReceiver, not from this response.
	 */
	public void doLogin(final Muse.IDoLoginCallback callback) {
		if(!hasNetwork()) {
			if(callback != null) {
				callback.onComplete(CancelableResult.error, new Error("no network"));
			}
			return;
		}

		if(wifiMac == null || wifiMac.equals("")) {
			if(callback != null) {
				callback.onComplete(CancelableResult.error, new Error("could not get wifi mac"));
			}
			return;
		}
		
		requestSToekn(new RequestSToeknCallback() {
			@Override
			public void onComplete(String errorMessage) {
				if(errorMessage != null) {
					if(callback != null) {
						callback.onComplete(CancelableResult.error, new Error(errorMessage));
					}
					return;
				}

				JSONObject json = new JSONObject();
				try {
					// s_token here is the value requestSToekn just stored.
					json.put("S_TOKEN", s_token);
					json.put("ad", appId);
					json.put("av", appVersionName);
				} catch (JSONException e) {
					e.printStackTrace();
					if(callback != null) {
        				callback.onComplete(CancelableResult.error, new Error(e.getMessage()));
        			}
					return;
				}
				
				StringEntity entity;
				try {
					entity = new StringEntity(json.toString(), "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if(callback != null) {
        				callback.onComplete(CancelableResult.error, new Error(e.getMessage()));
        			}
					return;
				}
				
				String url = "https://account.app." + serverDomain + "/SSO.svc/IsLastLoginData";
				
				Log.v(TAG, "url = " + url);
				
				AsyncHttpClient client = new AsyncHttpClient();
				client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
				client.post(MuseInternal.getInstance().getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
					@Override
		    		public void onFailure(Throwable error, String content) {
		    			String msg = "(" + error.getLocalizedMessage() + ") " + content;
		    			Log.e(TAG, "request failure " + msg);
		    			Toast.makeText(MuseInternal.this.getContext(), msg, Toast.LENGTH_LONG).show();

		    			if(callback != null) {
            				callback.onComplete(CancelableResult.error, new Error(msg));
            			}
		    		}
					
		    		@Override
		    		public void onSuccess(String content) {
		    			Log.v(TAG, "request success");
		    			//{"RD:session key", "ST:s_token", "SC:statue code","LT:login token", "AN:account", "UA:url","CM::comment", "EM:[error message]"}
		    			try {
		    				JSONObject json = new JSONObject(content);
		    				// RD and AN are optional and stored only when non-empty; setMemberNo
		    				// may in turn post the push registration.
		    				String s_key = json.optString("RD");
		    				if(s_key.length() > 0) {
		    					MuseInternal.this.setSKey(s_key);
		    				}
		    				String memNo = json.optString("AN");
		    				if(memNo.length() > 0) {
		    					MuseInternal.getInstance().setMemberNo(memNo);
		    				}
		    				Context context = MuseInternal.this.getContext();
		    				if(loginSuccessReceiver != null) {
		    					loginSuccessReceiver.callback = callback;
		    				} else {
		    					loginSuccessReceiver = new LoginSuccessReceiver(callback);
		    				}
		    				IntentFilter filter = new IntentFilter();
		    				filter.addAction(LoginActivity.ACTION_RESULT);
		    				// Unregistering first makes the register call below idempotent across
		    				// repeated logins.
		    				LocalBroadcastManager.getInstance(context).unregisterReceiver(loginSuccessReceiver);
		    				LocalBroadcastManager.getInstance(context).registerReceiver(loginSuccessReceiver, filter);
		    				// UA is required: getString throws when it is missing, which reports
		    				// an error even though RD and AN may already have been stored.
		    				LoginActivity.openUrl(context, json.getString("UA"));
		    			} catch(JSONException e) {
		    				e.printStackTrace();
		    				Log.e(TAG, "[doLogin] invalid response : " + content);
		    				if(callback != null) {
		        				callback.onComplete(CancelableResult.error, new Error(e.getMessage()));
		        			}
		    			}
		    		}
		        });
			}
		});
	}
	
	/**
	 * Posts the token to the logout endpoint; the outcome depends on the EM and UA fields of the
	 * response.
	 */
	public void doLogout(final Muse.IDoLogoutCallback callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("S_TOKEN", s_token);
		} catch (JSONException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onComplete(SimpleResult.error, new Error(e.getMessage()));
			}
			return;
		}
		
		StringEntity entity;
		try {
			entity = new StringEntity(json.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(callback != null) {
				callback.onComplete(SimpleResult.error, new Error(e.getMessage()));
			}
			return;
		}
		
		String url = "https://account.app." + serverDomain + "/SSO.svc/Logout";
		
		Log.v(TAG, "url = " + url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
		client.post(MuseInternal.getInstance().getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
			@Override
    		public void onFailure(Throwable error, String content) {
    			String msg = "(" + error.getLocalizedMessage() + ") " + content;
    			Log.e(TAG, "request failure " + msg);
    			Toast.makeText(MuseInternal.this.getContext(), msg, Toast.LENGTH_LONG).show();

    			if(callback != null) {
    				callback.onComplete(SimpleResult.error, new Error(msg));
    			}
    		}
			
    		@Override
    		public void onSuccess(String content) {
    			Log.v(TAG, "request success : " + content);
    			//{"UA":"url(需登出)", "EM":"[error message]"}
    			try {
    				JSONObject json = new JSONObject(content);
    				String errorMessage = json.optString("EM");
    				// Empty EM with a UA clears local state, reports success, then opens UA; empty
    				// EM without UA is an error.
    				if(errorMessage.length() == 0) {
    					String url = json.optString("UA");
    					if(url.length() > 0) {
    						// Local state is cleared before the callback runs, so the caller
    						// already sees an empty token and member number.
    						logout();
    						if(callback != null) {
    		    				callback.onComplete(SimpleResult.success, null);
    		    			}
    						LoginActivity.openUrl(MuseInternal.this.getContext(), url);
    					} else if(callback != null) {
    						callback.onComplete(SimpleResult.error, new Error("invalid response : " + content));
    					}
    				} else {
    					if(callback != null) {
    						// The server's error text is shown as a toast only when a callback was
    						// given.
    						Toast.makeText(Muse.getContext(), errorMessage, Toast.LENGTH_LONG).show();
    	    				callback.onComplete(SimpleResult.error, new Error(errorMessage));
    	    			}
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    				if(callback != null) {
        				callback.onComplete(SimpleResult.error, new Error(e.getMessage()));
        			}
    			}
    		}
        });
	}
	
	/**
	 * Clears session fields and gameStarted locally and notifies the helpers; no server request is
	 * made here.
	 */
	public void logout() {
		s_token = "";
		s_key = "";
		memberNo = "";
		gameStarted = false;
		FacebookHelper.logout();
		Muse.onLogout();
	}

	/**
	 * Keeps the session but clears gameStarted, then opens the lobby page on the app host.
	 */
	public void backToLobby() {
		gameStarted = false;
		String url = "https://app." + serverDomain + "/Home/Index";
		LoginActivity.openUrl(getContext(), url);
	}
	
}
