/*
 * Shows web content in a full-screen translucent dialog built around a WebView, loading either a
 * remote URL or a path relative to the app's files directory. The constructor resolves the URL and
 * marks the dialog invalid if a local file is missing. createView then builds the layout and
 * WebView, starts the load, and can hide the view behind a progress dialog until
 * closeProgressDialog reveals it. show displays only a valid dialog. Page script calls back into
 * Java through PSGNScriptInterface, and every close path runs through dismiss_dialog, which tears
 * down the views, restores or removes PSGNIcon and reports PSGN_DIALOG_CLOSED.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

public class PSGNDialog extends Dialog {

    /**
     * Set by createView. setUrl finds the WebView through this id, so it only works after
     * createView and setContentView have run.
     */
    public int view_id = 0;

    private String url = null;

    /**
     * Sent along with PSGN_PURCHASE_CANCEL when a billing dialog is cancelled.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();

    /**
     * Cleared when a relative path names a file that does not exist. show then calls
     * dismiss_dialog instead of displaying the dialog.
     */
    private boolean valid = true;

    /**
     * When true, a cancel from the back key or the progress dialog also reports
     * PSGN_PURCHASE_CANCEL.
     */
    public boolean billing = false;

    private Activity currentActivity;

    private RelativeLayout dialogContainer;

    private WebView webView;

    private boolean loading_screen = false;

    /**
     * When false, the WebView background is set to transparent so the translucent theme shows
     * through.
     */
    private boolean opaque = false;
    
    private Dialog progressDialog;
    
    private int gravity = Gravity.CENTER;
    
    private boolean full_screen = false;
    
    public PSGNDialog(Activity activity, String url, boolean opaque, boolean full_screen, boolean loading_screen) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.currentActivity = activity;
        this.opaque = opaque;
        this.full_screen = full_screen;
        this.loading_screen = loading_screen;
        
        // Runs when the dialog is cancelled, for example by the back key: it closes through the
        // shared teardown and reports a purchase cancel for billing dialogs.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss_dialog();
                if (billing) {
                	PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), getValues());
                }
            }
        });

        // Must come before setContentView, which createView calls, because window features cannot
        // be requested once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        // If we pass the url as a relative path then we are storing in the
        // files directory
        if (url != null && !url.contains("://")) {
            // The path is joined to filesDir with no separator, so a relative url must start with
            // "/". A missing file still gets a file URL built, but it clears valid.
            File file = new File(this.getContext().getFilesDir() + url);
            if (!file.exists()) {
                Utils.log(url + " DNE");
                valid = false;
            }
            url = "file:///" + this.getContext().getFilesDir() + url;
        }

        this.url = url;
    }
    
    public HashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }
    
    /**
     * Resolves a relative path the same way the constructor does, then loads it on the UI thread
     * into the WebView found by view_id.
     */
    public void setUrl(String url) {
        if (url != null && !url.contains("://")) {
            File file = new File(this.getContext().getFilesDir() + url);
            if (!file.exists()) {
                Utils.log(url + " DNE");
                valid = false;
            }
            url = "file:///" + this.getContext().getFilesDir() + url;
        }
        final String open_url = url;
      
        // Copied into final locals so the Runnable can capture them.
        final int view_id = this.view_id;
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((WebView) findViewById(view_id)).loadUrl(open_url);
                findViewById(view_id).setVisibility(View.VISIBLE);
            }
        });
    }
    
    public void createView(int id) {
        this.dialogContainer = new RelativeLayout(currentActivity);
        this.dialogContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        this.dialogContainer.setGravity(getGravity());
        this.webView = new WebView(currentActivity);
        // With id 0, a random int becomes the WebView id and is kept in view_id for setUrl.
        if (id != 0) {
            this.webView.setId(id);
            this.view_id = id;
        } else {
            Random random = new Random();
            view_id = random.nextInt();
            this.webView.setId(view_id);
        }

        if (full_screen) {
            RelativeLayout.LayoutParams fparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            webView.setLayoutParams(fparams);
        }

        WebView.enablePlatformNotifications();
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (!opaque) {
            this.webView.setBackgroundColor(Color.TRANSPARENT);
        }
        this.webView.setWebViewClient(new PSGNWebClient());
        // Two separate interface instances are registered under two names, so page script can call
        // either object.
        this.webView.addJavascriptInterface(new PSGNScriptInterface(this), "PSGN");
        this.webView.addJavascriptInterface(new PSGNScriptInterface(this), "Galaxy");
        this.webView.setWebChromeClient(new PSGNWebChrome());
        // If the properties contain REMOTE_SB, the cache is cleared before loading, forcing a
        // fresh fetch.
        if(PSGN.getProperties().has("REMOTE_SB")) {
        	this.webView.clearCache(true);
        }

        
        dialogContainer.addView(this.webView);

        if (url != null) {
            Utils.log(url);
            this.webView.loadUrl(url);
        } 
        setContentView(this.dialogContainer);
        // Hides the WebView behind a cancelable progress dialog until closeProgressDialog runs.
        // Cancelling the progress dialog does what cancelling this dialog does.
        if (loading_screen) {
        	webView.setVisibility(View.GONE);
            progressDialog = ProgressDialog.show(getCurrentActivity(), "", "Loading...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss_dialog();
                    if (billing) {
                    	PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), getValues());
                    }
                }
            });
        }

    }

    /**
     * Finishes the host activity when its simple class name is PSGNProxyActivity. It then nulls
     * the views, so a pending closeProgressDialog does nothing.
     */
    public void dismiss_dialog() {
        if (getCurrentActivity().getClass().getSimpleName().equals("PSGNProxyActivity")) {
            getCurrentActivity().finish();
        }

        // Failures during teardown are printed and swallowed, so PSGN_DIALOG_CLOSED is still
        // reported.
        try {
            if (isShowing()) {
            	dismiss();
            }
            webView = null;
            dialogContainer = null;
            // The icon is shown only when PROPERTY_ICON is present and equals the show value,
            // ignoring case; in every other case it is removed.
            if (!PSGN.getProperties().isNull(PSGNConst.PROPERTY_ICON) && PSGN.getProperties().optString(PSGNConst.PROPERTY_ICON).equalsIgnoreCase(PSGNConst.PROPERTY_VALUE_ICON_SHOW)) {
            	PSGNIcon.getInstance().setup(getCurrentActivity());
            	PSGNIcon.getInstance().showButton();
            } else {
            	PSGNIcon.getInstance().remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_DIALOG_CLOSED.name(), new HashMap<String, Object>());
        
    }

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	
	public RelativeLayout getDialogContainer() {
		return dialogContainer;
	}

	public void setDialogContainer(RelativeLayout dialogContainer) {
		this.dialogContainer = dialogContainer;
	}
	
    @Override
    public void show() {

        // An invalid dialog is never shown, but dismiss_dialog still runs, so the close is
        // reported and a proxy activity finishes.
        if (valid) {
            super.show();
        } else {
        	dismiss_dialog();
        }
    }

    /**
     * Chrome Client
     */
    private class PSGNWebChrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(getCurrentActivity()).setTitle("javaScript dialog").setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false).create().show();
            return true;

        }
    }

    /**
     * Web Client
     */
    private class PSGNWebClient extends WebViewClient {

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Utils.log(url);
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

    }
    
	/**
	 * Posts to the decor view so the work runs on the UI thread. It reveals the WebView and
	 * dismisses the progress dialog only when a loading screen was requested.
	 */
	public void closeProgressDialog() {

        Utils.log("Close progress called");
        getCurrentActivity().getWindow().getDecorView().post(new Runnable() {

            public void run() {
                if (webView != null) {
                	if (!opaque) {
                    	webView.setBackgroundColor(Color.TRANSPARENT);
                        Utils.log("Transparent");
                    }
                    webView.setVisibility(View.VISIBLE);
                    Utils.log("Visible");

                    if (progressDialog != null && progressDialog.isShowing() && loading_screen == true) {
                        progressDialog.dismiss();
                    }
                }

            }
        });
    }
    
}
