/*
 * Floating menu bar: a button that slides a web view showing the server's toolbar page in and out,
 * and that can be attached to an activity or a view group. The constructor inflates the layout and
 * wires the button to toggle. It also sets up a controller that appends app parameters to server
 * links, registers the ToURL and ToBank commands, and loads the toolbar. Each method that changes
 * visibility or animation runs through runOnUiThread, so it can be called from any thread.
 * pushParent and popParent keep a stack of earlier attachment points, held weakly, so the bar can
 * be moved somewhere for a while and then returned.
 */
package com.fensaria.muse.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;

import com.fensaria.muse.command.OpenUrlCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.internal.MuseInternal;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Locale;
import java.util.Stack;

public class Menubar {
	private static final String TAG = "MENUBAR";

	private MuseWebViewController controller;
	private MuseWebView menuContent;
	private View menuBar;
	/**
	 * Holds the Activity or ViewGroup last attached to; it is null after detach, and pushParent
	 * saves it.
	 */
	private Object currentParent;
	private Button icon;
	/**
	 * new Handler() binds to the looper of the constructing thread, so posts from runOnUiThread
	 * reach the main thread only if the Menubar is built there.
	 */
	private Handler handler = new Handler();
	private Stack<AttachmentInfo> attachments = new Stack<AttachmentInfo>();

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Menubar (Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int menubarId = MuseInternal.getResourceId(context, "muse_menubar", "layout");

		// Inflated with no root, so the bar stays off screen until attachToLayout or
		// addToContentView adds it.
		menuBar = inflater.inflate(menubarId, null);

		int iconId = MuseInternal.getResourceId(context, "muse_menubar_button", "id");

		icon = (Button)menuBar.findViewById(iconId);
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenubar();
			}
		});

		int contentId = MuseInternal.getResourceId(context, "muse_menubar_items", "id");

		menuContent = (MuseWebView)menuBar.findViewById(contentId);
		menuContent.setVerticalScrollBarEnabled(false);
		menuContent.setHorizontalScrollBarEnabled(true);
		// The content starts hidden; isOpened reads this visibility.
		menuContent.setVisibility(View.INVISIBLE);

		controller = new MuseWebViewController(menuContent) {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				view.scrollTo(1, 1);
			}

			public boolean shouldOverrideLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				boolean handled = false;

				if (scheme.equals("http") || scheme.equals("https")) {
					if (isServerHost(uri.getHost(), MuseInternal.getInstance().getServerDomain())) {
						String hasMuseVersion = uri.getQueryParameter("av");

						// Links to the Muse server get the app parameters appended once, before the fragment
						if (hasMuseVersion == null) {
							String fragment = url.indexOf('#') > -1 ? url.substring(url.indexOf('#')) : "";
							url = url.substring(0, url.length() - fragment.length());
							url += (url.indexOf('?') > -1 ? '&' : '?');
							url += "av=" + MuseInternal.getInstance().getAppVersionName();
							url += "&ad=" + MuseInternal.getInstance().getAppId();
							url += "&dost=" + MuseInternal.getInstance().getOs();
							url += "&sg=" + (MuseInternal.getInstance().isGameStarted() ? "1" : "0");
							url += "&mn=" + MuseInternal.getInstance().getMemberNo();
							url += "&local=" + MuseInternal.getInstance().getLocale();
							url += "&gid=" + MuseInternal.getInstance().getGameId() + fragment;

							// The reloaded URL now carries "av", so it passes through untouched
							// next time instead of being rewritten again; returning true cancels
							// the original load.
							view.loadUrl(url);

							handled = true;
						}
					}
				}

				return handled;
			}
		};

		MuseWebView.MuseWebViewClient client = new MuseWebView.MuseWebViewClient(controller);

		client.registerCommand("ToURL", new OpenUrlCommand());
		client.registerCommand("ToBank", new ToBankCommand());

		menuContent.setWebViewClient(client);

		refresh();
	}

	/**
	 * Matches the host case-insensitively, either exactly or as a subdomain. With domain "d.com",
	 * host "x.D.com" matches but "xd.com" does not, because of the leading dot. A null host or
	 * domain, or an empty domain, never matches.
	 */
	private static boolean isServerHost (String host, String domain) {
		if (host == null || domain == null || domain.length() == 0)
			return false;

		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);

		return h.equals(d) || h.endsWith("." + d);
	}

	/**
	 * On the main thread the action runs at once and synchronously; from any other thread it is
	 * queued, so its effects come later.
	 */
	public void runOnUiThread (Runnable action) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			handler.post(action);
		} else {
			action.run();
		}
	}

	public void attachToLayout (ViewGroup layout) {
		// A View may have only one parent, and addView on a view that still has one throws, so the
		// bar is removed from its old place first.
		detach();

		layout.addView(this.menuBar);

		this.currentParent = layout;

		requestLayout();
	}

	public void addToContentView (Activity activity) {
		detach();

		activity.addContentView(this.menuBar, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));

		this.currentParent = activity;

		requestLayout();
	}

	public void requestLayout () {
		ViewParent parent = menuBar.getParent();

		if (parent != null)
			parent.requestLayout();

		this.menuBar.forceLayout();
		this.menuBar.requestLayout();
		this.menuBar.invalidate();
	}

	/**
	 * Clears currentParent even when the bar had no parent.
	 */
	public void detach () {
		ViewGroup parent = (ViewGroup)this.menuBar.getParent();

		if (parent != null)
			parent.removeView(this.menuBar);

		this.currentParent = null;
	}

	public void show () {
		runOnUiThread(new Runnable() {
			public void run() {
				menuBar.setVisibility(View.VISIBLE);

				requestLayout();
			}
		});
	}

	public void hide () {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.v(TAG, "[hide] run");

				menuBar.setVisibility(View.INVISIBLE);

				// Hiding also reloads the toolbar page, so it is fresh when shown again.
				refresh();
			}
		});
	}

	public boolean isVisible () {
		// isVisible reports the whole bar, while isOpened reports only the sliding content.
		return this.menuBar.getVisibility() == View.VISIBLE;
	}

	public boolean isOpened () {
		return this.menuContent.getVisibility() == View.VISIBLE;
	}

	public void toggleMenubar () {
		runOnUiThread(new Runnable() {
			public void run() {
				// isShown requires the bar and all its ancestors to be visible and attached, so
				// toggling a hidden or detached bar does nothing.
				if (menuBar.isShown()) {
					if (isOpened())
						close();
					else open();
				}
			}
		});
	}

	public void open () {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.v(TAG, "[open] run");

				if (menuBar.isShown()) {
					icon.setSelected(true);

					Context context = menuBar.getContext();

					int id = MuseInternal.getResourceId(context, "muse_menubar_slide_in", "anim");
					Animation anim = AnimationUtils.loadAnimation(context, id);

					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
							// The content becomes visible when the slide-in starts, so the
							// animation can be seen.
							menuContent.setVisibility(View.VISIBLE);
						}

						public void onAnimationEnd(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}
					});

					requestLayout();
					menuContent.startAnimation(anim);
				}
			}
		});
	}

	public void close () {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.v(TAG, "[close] run");

				if (menuBar.isShown()) {
					icon.setSelected(false);

					Context context = menuBar.getContext();

					int id = MuseInternal.getResourceId(context, "muse_menubar_slide_out", "anim");

					Animation anim = AnimationUtils.loadAnimation(context, id);

					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {

						}

						public void onAnimationRepeat(Animation animation) {

						}

						public void onAnimationEnd(Animation animation) {
							// The content is hidden only after the slide-out ends, so the
							// animation can play out.
							menuContent.setVisibility(View.INVISIBLE);
						}
					});

					menuContent.startAnimation(anim);

					// The toolbar reloads right away, while the slide-out is still running.
					refresh();
				}
			}
		});
	}

	/**
	 * Unlike open, this has no animation and no isShown check, so it also works on a bar that is
	 * hidden or detached.
	 */
	public void expand () {
		runOnUiThread(new Runnable() {
			public void run() {
				icon.setSelected(true);

				// Stops any running slide before the visibility is set directly.
				menuContent.clearAnimation();
				menuContent.setVisibility(View.VISIBLE);

				requestLayout();
			}
		});
	}

	public void collapse () {
		runOnUiThread(new Runnable() {
			public void run() {
				refresh();

				icon.setSelected(false);

				menuContent.clearAnimation();
				menuContent.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void refresh () {
		Log.v(TAG, "refresh");

		String menubarUrl = "https://app." + MuseInternal.getInstance().getServerDomain() + "/Home/Toolbar";

		this.controller.loadUrl(menubarUrl);
	}

	public void pushParent () {
		// Saves where the bar is now and whether the bar and its content are visible, to be
		// restored by popParent.
		this.attachments.push(new AttachmentInfo(this.currentParent, isVisible(), isOpened()));
	}

	public void popParent () {
		AttachmentInfo info = null;
		boolean hasReattached = false;

		try {
			// A pop from an empty stack is ignored, leaving info null, which leads to detach
			// below.
			info = this.attachments.pop();
		} catch (EmptyStackException ignored) {};

		if (info != null) {
			Object parent = info.parent.get();

			// The parent is gone when it has been garbage-collected. Such a parent, or one that is
			// neither an Activity nor a ViewGroup, leaves hasReattached false.
			if (parent != null) {
				if (parent instanceof Activity) {
					addToContentView((Activity)parent);
					hasReattached = true;
				} else if (parent instanceof ViewGroup) {
					attachToLayout((ViewGroup)parent);
					hasReattached = true;
				}
			}
		}

		if (hasReattached) {
			// info is non-null here, because hasReattached is set only after info was read.
			if (info.visible) {
				show();
			} else {
				hide();
			}
		} else {
			detach();
		}

		// Runs in every case, so the menu always comes back closed, whatever its state when
		// pushed.
		collapse();
	}

	private static class AttachmentInfo {
		/**
		 * A weak reference, so a stacked entry does not keep a finished activity or its views
		 * alive.
		 */
		public WeakReference<Object> parent;

		public boolean visible;
		public boolean opened;

		AttachmentInfo (Object parent, boolean visible, boolean opened) {
			this.parent = new WeakReference<Object>(parent);

			this.visible = visible;
			this.opened = opened;
		}
	}
}
