/*
 * Shows a web page on a portrait-locked screen where back does nothing. It registers named
 * commands that page links can invoke, and it rewrites links to the configured server so they
 * carry app and session parameters. While this screen is open it takes over the shared menubar:
 * the menubar's parent is pushed on create and popped on finish, and each loaded link chooses
 * whether the menubar is shown expanded, shown collapsed or hidden. A static reference to the
 * resumed instance lets openUrl load into the visible screen instead of starting a new one.
 * onStartGame sends a local broadcast and closes the screen.
 */
package com.fensaria.muse;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

import com.fensaria.muse.command.CallbackCommand;
import com.fensaria.muse.command.CheckIsAppInstalledCommand;
import com.fensaria.muse.command.LoadingCommand;
import com.fensaria.muse.command.ToAppCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.command.ToGameCommand;
import com.fensaria.muse.command.ToServiceCommand;
import com.fensaria.muse.command.ToStoreCommand;
import com.fensaria.muse.command.ToUrlCommand;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;
import com.fensaria.muse.widget.MuseWebView;
import com.fensaria.muse.widget.MuseWebViewController;
import com.fensaria.muse.widget.WebUI;

import java.util.Locale;

public class LoginActivity extends WebUI {
    
    private static final String TAG = "LoginActivity";
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
     * foreground; openUrl reads it on the UI thread.
     */
    private static LoginActivity instance;
    
    /**
     * Action string of the local broadcast sent by onStartGame; receivers register for this value.
     */
    public static final String ACTION_RESULT = LoginActivity.class.getCanonicalName() + ".RESULT";

    /**
     * The shared menubar as found on create, kept so finish can pop the parent pushed here.
     */
    private Menubar menubar;
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Sensor portrait, which allows either upright orientation, exists only from API 9, so
        // older devices get fixed portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
        // Paired with popParent in finish; the push happens before attachMenubar moves the menubar
        // into this screen.
        menubar = Muse.getMenubar();
        if (menubar != null) {
            menubar.pushParent();
        }
        
        
        Muse.attachMenubar(this);
        // Stays hidden until a loaded link's sdk_type changes it in shouldOverrideLoading.
        Muse.hideMenubar();
        // Registration happens before the first load, so the first page can already invoke these
        // command names.
        webViewClient.registerCommand("ToURL", new ToUrlCommand());
        webViewClient.registerCommand("ToService", new ToServiceCommand());
        webViewClient.registerCommand("ToApp", new ToAppCommand());
        webViewClient.registerCommand("ToGame", new ToGameCommand());
        webViewClient.registerCommand("ToBank", new ToBankCommand());
        webViewClient.registerCommand("CheckIsAppInstall", new CheckIsAppInstalledCommand());
        webViewClient.registerCommand("ToStore", new ToStoreCommand());
        webViewClient.registerCommand("Callback", new CallbackCommand());
        webViewClient.registerCommand("Loading", new LoadingCommand());
        // A missing url extra is logged and replaced by a blank page, so the controller always has
        // something to load.
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            Log.e(TAG, "[onCreate] no url");
            url = "about:blank";
        }
        controller.loadUrl(url);
    }
    
    /**
     * Runs on the UI thread because instance is written there by the lifecycle callbacks. If the
     * screen is showing, the URL loads in place; otherwise a new activity starts with the URL as
     * its extra. NEW_TASK is needed because the context may not be an activity.
     */
    public static void openUrl(final Context context, final String url) {
        Log.v(TAG, "[openUrl] url = " + url);
        MuseInternal.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (instance != null) {
                    instance.controller.loadUrl(url);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("url", url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            
        });
    }
    
    /**
     * Broadcasts before finishing; finish also pops the menubar parent pushed in onCreate.
     */
    public void onStartGame() {
        Log.i(TAG, "[onStartGame]");
        Intent intent = new Intent(ACTION_RESULT);
        LocalBroadcastManager.getInstance(Muse.getContext()).sendBroadcast(intent);
        finish();
    }
    
    @Override
    protected MuseWebViewController createWebUIController(MuseWebView webView) {
        return new MuseWebViewController(webView) {

            @Override
            public boolean shouldOverrideLoading(WebView view, String url) {
                boolean handled = false;
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme.equals("http") || scheme.equals("https")) {
                    String sdkType = uri.getQueryParameter("sdk_type");
                    if (sdkType != null) {
                        if (sdkType.equals("1")) {
                            Muse.showMenubar();
                            Muse.expandMenubar();
                        } else if (sdkType.equals("2")) {
                            Muse.showMenubar();
                            Muse.collapseMenubar();
                        } else if (sdkType.equals("9")) {
                            Muse.hideMenubar();
                        }
                    } else {
                        Muse.showMenubar();
                        Muse.collapseMenubar();
                    }
                    String host = uri.getHost();
                    // Links to the server domain without av get the parameters added, except paths
                    // containing /Bank/ and the al.aspx link, which load unchanged. Links that
                    // already carry av pass through, which keeps the rewritten load from being
                    // rewritten again.
                    if (isServerHost(host, MuseInternal.getInstance().getServerDomain())) {
                        if (uri.getQueryParameter("av") == null) {
                            String path = uri.getPath();
                            if (path != null) {
                                if (path.indexOf("/Bank/") > -1) {
                                    return false;                                    
                                } else if (url.indexOf("common/al.aspx?lc=") > -1) {
                                    return false;
                                }
                            }
                            // Reload own-server pages with the app's client parameters appended
                            // before the fragment, if any
                            String fragment = url.indexOf('#') > -1 ? url.substring(url.indexOf('#')) : "";
                            url = url.substring(0, url.length() - fragment.length());
                            String newUrl = url + (url.indexOf('?') > -1 ? '&' : '?') + 
                                    "av=" + MuseInternal.getInstance().getAppVersionName() + 
                                    "&ad=" + MuseInternal.getInstance().getAppId() +  
                                    "&dost=" + MuseInternal.getInstance().getOs() +
                                    "&sg=" + (MuseInternal.getInstance().isGameStarted() ? "1" : "0") +
                                    "&mn=" + MuseInternal.getInstance().getMemberNo() +
                                    "&local=" + MuseInternal.getInstance().getLocale() +
                                    "&gid=" + MuseInternal.getInstance().getGameId() + fragment;
                            // Loading the new URL here and returning true replaces the original
                            // navigation.
                            view.loadUrl(newUrl);
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        };
    }
    
    private static boolean isServerHost(String host, String domain) {
        if (host == null || domain == null || domain.length() == 0) {
            return false;
        }
        String h = host.toLowerCase(Locale.US);
        String d = domain.toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            return h.endsWith(d) || h.equals(d.substring(1));
        }
        return h.equals(d) || h.endsWith("." + d);
    }
    
    @Override
    public void finish() {
        // Restores the menubar parent pushed in onCreate before the activity closes.
        if (menubar != null) {
            menubar.popParent();
        }
        super.finish();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Muse passes the result on only once it is initialized.
        Muse.onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Muse.onPause();
        // With instance cleared, openUrl starts a new activity while this one is not in front.
        instance = null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Muse.onResume(this);
        instance = this;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Muse.onSaveInstanceState(outState);
    }
    
}
