/*
 * Static entry point of the SDK, most of it handing calls to the MuseInternal singleton. Many
 * calls first check initialization; when it is missing they log an error and do nothing or return
 * null. initialize must run first with the main activity: it sets up cookie sync and the internal
 * state and creates the single shared menubar. Menubar calls are posted to the UI thread and do
 * nothing if the menubar does not exist yet. Listeners and a session key updater are registered
 * here, the onLogout, onGetAward, onNetworkError and onCallback methods relay to whichever one is
 * set, and host screens forward their lifecycle events and results.
 */
package com.fensaria.muse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;

import com.facebook.model.GraphUser;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Muse {

    private static final String TAG = "MUSE";

    /**
     * Receives each key/value pair passed to onCallback.
     */
    public interface IOnCallbackListener {
        public void onCallback(String key, String value);
    };

    /**
     * One menubar shared by all screens, created lazily by initialize or the first attachMenubar
     * and only touched inside UI-thread tasks.
     */
    private static Menubar menubar;

    /**
     * Does nothing when already initialized. The menubar is created in a posted UI task, so it may
     * still be null when this returns.
     */
    public static void initialize(final Activity mainActivity) {
        if (!isInitialized()) {
            CookieSyncManager.createInstance(mainActivity.getApplicationContext());
            MuseInternal.getInstance().initialize(mainActivity.getApplicationContext());
            MuseInternal.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (menubar == null) {
                        menubar = new Menubar(mainActivity);
                    }
                }
            });
        }
    }

    /**
     * Creates the menubar from this activity if none exists yet, then adds it to the activity's
     * content view.
     */
    public static void attachMenubar(final Activity activity) {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar == null) {
                    menubar = new Menubar(activity);
                }
                menubar.addToContentView(activity);
            }
        });
    }

    /**
     * Same as the activity version, but builds the menubar from the layout's context and attaches
     * it to that layout.
     */
    public static void attachMenubar(final ViewGroup view) {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar == null) {
                    menubar = new Menubar(view.getContext());
                }
                menubar.attachToLayout(view);
            }
        });
    }

    /**
     * Reads the field directly, so it is null until a posted initialize or attachMenubar task has
     * run.
     */
    public static Menubar getMenubar() {
        return menubar;
    }

    /**
     * The show, hide, open, close, expand and collapse calls all share this form: if the menubar
     * is still null when the task runs, the request is dropped rather than kept.
     */
    public static void showMenubar() {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar != null) {
                    menubar.show();
                }
            }
        });
    }

    public static void hideMenubar() {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar != null) {
                    menubar.hide();
                }
            }
        });
    }

    public static void openMenubar() {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar != null) {
                    menubar.open();
                }
            }
        });
    }

    public static void closeMenubar() {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar != null) {
                    menubar.close();
                }
            }
        });
    }

    public static void expandMenubar() {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar != null) {
                    menubar.expand();
                }
            }
        });
    }

    public static void collapseMenubar() {
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menubar != null) {
                    menubar.collapse();
                }
            }
        });
    }

    /**
     * Returns null and logs when not initialized, as do the other checked getters below.
     */
    public static JSONObject getSettings() {
        JSONObject json = null;

        if (isInitialized() == false) {
            Log.e(TAG, "[getSettings] call Muse.Initialize first");
        } else {
            json = MuseInternal.getInstance().getSettings();
        }

        return json;
    }

    public static String getSettingsString() {
        String string = null;

        if (isInitialized() == false) {
            Log.e(TAG, "[getSettingsString] call Muse.Initialize first");
        } else {
            // The internal settings JSON rendered as a string.
            string = MuseInternal.getInstance().getSettings().toString();
        }

        return string;
    }

    public static String getAppVersion() {
        String version = null;
        
        if (isInitialized() == false) {
            Log.e(TAG, "[getAppVersion] call Muse.Initialize first");
        } else {
            version = MuseInternal.getInstance().getAppVersionName();
        }
        
        return version;
    }

    public static String getSessionKey() {
        String key = null;
        
        if (isInitialized() == false) {
            Log.e(TAG, "[getSessionKey] call Muse.Initialize first");
        } else {
            key = MuseInternal.getInstance().getSKey();
        }

        return key;
    }
    
    /**
     * Unlike the getters, this stores the key even when the check fails; the check only adds a log
     * line.
     */
    public static void setSessionKey(String key) {
        if (isInitialized() == false) {
            Log.e(TAG, "[setSessionKey] call Muse.Initialize first");
        }
        MuseInternal.getInstance().setSKey(key);
    }

    public static String getLoginExtraInfo() {
        String info = null;
        
        if (isInitialized() == false) {
            Log.e(TAG, "[getLoginExtraInfo] call Muse.Initialize first");
        } else {
            info = MuseInternal.getInstance().getLoginExtraInfo();
        }

        return info;
    }
    
    /**
     * Calls the callback at once, without checking initialization or fetching anything.
     */
    public static void getCurrentUser(IGetCurrentUserCallback callback) {
        callback.onComplete();
    }
    
    public interface IGetCurrentUserCallback {
        public void onComplete();
    }

    /**
     * When not initialized the callback is never called, so callers waiting on it get no answer;
     * the same holds for the other checked callback methods below.
     */
    public static void doLogin(IDoLoginCallback callback) {
        if (isInitialized() == false) {
            Log.e(TAG, "[DoLogin] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().doLogin(callback);
        }
    }

    public interface IDoLoginCallback {
        public void onComplete(CancelableResult result, Error error);
    };

    public static void doLogout(IDoLogoutCallback callback) {
        if (isInitialized() == false) {
            Log.e(TAG, "[DoLogin] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().doLogout(callback);
        }
    }

    public interface IDoLogoutCallback {
        public void onComplete(SimpleResult result, Error error);
    };

    /**
     * This and the app, network and context helpers below delegate with no initialization check.
     */
    public static void backToLobby() {
        MuseInternal.getInstance().backToLobby();
    }

    public static void getContacts(IGetContactsCallback callback) {
        if (isInitialized() == false) {
            Log.e(TAG, "[getContacts] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().getContacts(callback);
        }
    }

    public interface IGetContactsCallback {
        public void onComplete(SimpleResult result, Error error, ArrayList<Pair<String, String>> contacts);
    };

    public static void getFacebookMe(Activity activity, IGetFacebookMeCallback callback) {
        if (isInitialized() == false) {
            Log.e(TAG, "[getFacebookMe] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().getFacebookMe(activity, callback);
        }
    }

    public interface IGetFacebookMeCallback {
        public void onComplete(CancelableResult result, Error error, GraphUser user);
    };

    public static void getFacebookFriends(Activity activity, IGetFacebookFriendsCallback callback) {
        if (isInitialized() == false) {
            Log.e(TAG, "[getFacebookFriends] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().getFacebookFriends(activity, callback);
        }
    }

    public interface IGetFacebookFriendsCallback {
        public void onComplete(CancelableResult result, Error error, List<GraphUser> users);
    };

    public static void getPushNotificationId(IGetPushNotificationIdCallback callback) {
        if (isInitialized() == false) {
            Log.e(TAG, "[getPushNotificationId] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().getPushNotificationId(callback);
        }
    }

    public interface IGetPushNotificationIdCallback {
        public void onComplete(SimpleResult result, Error error, String token);
    };
    
    public static Context getContext() {
        return MuseInternal.getInstance().getContext();
    }
    
    public static boolean hasAppInstalled(String packageName) {
        return MuseInternal.getInstance().hasAppInstalled(packageName);
    }

    /**
     * NameNotFoundException from the internal launch passes through to the caller.
     */
    public static void launchApp(String packageName) throws PackageManager.NameNotFoundException {
        MuseInternal.getInstance().launchApp(packageName);
    }

    public static void openAppWebPage(String packageName) {
        MuseInternal.getInstance().openAppWebPage(packageName);
    }
    
    public static void openPurchaseWindow() {
        if (isInitialized() == false) {
            Log.e(TAG, "[openPurchaseWindow] call Muse.Initialize first");
        } else {
            MuseInternal.getInstance().openPurchaseWindow();
        }
    }
    
    public static boolean hasNetwork() {
        return MuseInternal.getInstance().hasNetwork();
    }
    
    public interface IOnLogoutListener {
        public void onLogout();
    }
    
    public interface IOnGetAwardListener {
        public void onGetAward();
    }
    
    public interface IOnNetworkErrorListener {
        public void onError();
    }
    
    /**
     * Each slot holds at most one listener; setting a new one replaces the old one, and null
     * clears it.
     */
    private static IOnLogoutListener onLogoutListener;
    private static IOnGetAwardListener onGetAwardListener;
    private static IOnNetworkErrorListener onNetworkErrorListener;
    private static IOnCallbackListener onCallbackListener;
    
    public static boolean isInitialized() {
        return MuseInternal.getInstance().isInitialized();
    }

    public static void setOnLogoutListener(IOnLogoutListener listener) {
        onLogoutListener = listener;
    }
    
    /**
     * Relays to the registered listener; with none set, the event is dropped. The three relays
     * below work the same way.
     */
    public static void onLogout() {
        if (onLogoutListener != null) {
            onLogoutListener.onLogout();
        }
    }
    
    public static void setOnGetAwardListener(IOnGetAwardListener listener) {
        onGetAwardListener = listener;
    }
    
    public static void onGetAward() {
        if (onGetAwardListener != null) {
            onGetAwardListener.onGetAward();
        }
    }
    
    public static void setOnNetworkErrorListener(IOnNetworkErrorListener listener) {
        onNetworkErrorListener = listener;
    }
    
    public static void onNetworkError() {
        if (onNetworkErrorListener != null) {
            onNetworkErrorListener.onError();
        }
    }
    
    public static void setOnCallbackListener(IOnCallbackListener listener) {
        onCallbackListener = listener;
    }
    
    public static void onCallback(String key, String value) {
        if (onCallbackListener != null) {
            onCallbackListener.onCallback(key, value);
        }
    }
    
    /**
     * When unset, updateSessionKey answers at once with an empty key.
     */
    private static ISessionKeyUpdator sessionKeyUpdator;
    
    public interface ISessionKeyUpdator {
        public void update(IUpdateSessionKeyCallback callback);
    }
    
    public interface IUpdateSessionKeyCallback {
        public void onComplete(String skey);
    }
    
    public static void setSessionKeyUpdator(ISessionKeyUpdator updator) {
        sessionKeyUpdator = updator;
    }
    
    /**
     * The updater must call the callback with the new key itself; without an updater, a non-null
     * callback is completed immediately.
     */
    public static void updateSessionKey(IUpdateSessionKeyCallback callback) {
        if (sessionKeyUpdator != null) {
            sessionKeyUpdator.update(callback);
        } else {
            if (callback != null) {
                callback.onComplete("");
            }
        }
    }
    
    /**
     * Lifecycle and result forwarding is ignored until initialized; LoginActivity calls these from
     * its own callbacks.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (isInitialized()) {
            MuseInternal.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }
    
    public static void onDestroy() {
        if (isInitialized()) {
            MuseInternal.getInstance().onDestroy();
        }
    }
    
    public static void onPause() {
        if (isInitialized()) {
            MuseInternal.getInstance().onPause();
        }
    }
    
    public static void onResume(Activity activity) {
        if (isInitialized()) {
            MuseInternal.getInstance().onResume(activity);
        }
    }
    
    public static void onSaveInstanceState(Bundle outState) {
        if (isInitialized()) {
            MuseInternal.getInstance().onSaveInstanceState(outState);
        }
    }
}
