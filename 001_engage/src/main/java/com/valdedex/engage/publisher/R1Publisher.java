/*
 * Full-screen activity that shows an ad page (interstitial, video or offerwall) in an R1WebView
 * with a centred progress spinner. It reads the page URL, ad type and track ID from the extras
 * R1EngageAdapter writes, or from a Parameters object stored under the same key. On first creation
 * it records entry with R1TransactionManager and then loads the URL, or shows a no-connection
 * dialog if offline. When the activity finishes, onPause records the exit and tells R1AdServer the
 * ad closed.
 */
package com.valdedex.engage.publisher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valdedex.engage.mediation.R1AdServer;

public final class R1Publisher extends Activity implements View.OnClickListener {
	// =========================================================================
	// Constants
	// =========================================================================

    private static final String LOAD_ERROR_STRING = "Load Error. The Internet connection appears to be offline.";

    /**
     * Dialog ID passed to showDialog and matched in onCreateDialog.
     */
    static final int NO_CONNECTION  = 0x01;

	// =========================================================================
	// Members
	// =========================================================================
    private boolean offerLink;
    private String url = null;

    private ProgressBar progress;

    private R1WebView webView;

    private int adType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // FLAG_HARDWARE_ACCELERATED exists from API 11, so it is set only above Gingerbread MR1
        // (API 10).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
		Intent intent = getIntent();
		
        String trackId = null;
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
			    finish();
			    return;
			}
			
			url = bundle.getString(R1EngageAdapter.R1ENGAGE_PARAMETERS);
			// getInt gives 0 when the ad-type extra is absent.
			adType = bundle.getInt(R1EngageAdapter.R1ENGAGE_AD_TYPE);
			trackId = bundle.getString(R1EngageAdapter.R1Engage_TRACK_ID);
			// R1Engage puts its Parameters under the same key.
			if (bundle.get(R1EngageAdapter.R1ENGAGE_PARAMETERS) instanceof Parameters) {
			    Parameters parameters = (Parameters) bundle.get(R1EngageAdapter.R1ENGAGE_PARAMETERS);
			    url = parameters.getUrl();
			    trackId = parameters.getTrackId();
			}
			// A missing URL, from either source, closes the activity before any view is built.
			if (url == null) {
			    finish();
			    return;
			}
		}
        
        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        RelativeLayout root = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootWebViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        webView = new R1WebView(this);
		
	    // Exposes R1AndroidNativeInterface to the page's scripts under that name, bound to this ad
	    // type and track ID.
	    webView.fixWebViewJSInterface(new R1AndroidNativeInterface(adType, webView, false, 0, trackId), "R1AndroidNativeInterface", "_gbjsfix:");
        
	    
        root.addView(webView.getLayout(), rootWebViewParams);
        
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progress = new ProgressBar(this); 

        root.addView(progress, progressParams);
        
        setContentView(root);
        
		// Only on first creation. After recreation the transaction entry does not repeat, so each
		// entry pairs with one exit in onPause, and the web view gets back its saved pages.
		if(savedInstanceState == null) {
		    R1TransactionManager.getInstance().enterToAdContent(this);
            if (R1Utils.checkInternetConnection(this)) {
                webView.loadUrl(url);
            } else {
                // showDialog calls onCreateDialog with this ID to build the offline notice.
                showDialog(NO_CONNECTION);
            }
		} else {
		    webView.restoreState(savedInstanceState);
		}
	}
    /**
     * Saves the web view's pages so the restore branch in onCreate can bring them back after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }
    /**
     * showProgress and hideProgress check for null, so calls arriving after onDestroy do nothing.
     */
    void showProgress() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }
    
    void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back goes to the page when the web view has a back handler. Otherwise the default
		// handling applies, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && 
        	    webView != null && webView.isBackCallback()) { 
		    webView.pressedBackKey();
		    return true;
		}

        return super.onKeyDown(keyCode, event);

    }
	// =========================================================================
	// Activity Logic
	// =========================================================================
    @Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
		    webView.onPause();
		}
		// isFinishing separates a real close from a pause for another screen, so the exit and the
		// close notice are sent only once per ad.
		if (isFinishing()) {
		    R1TransactionManager.getInstance().returnFromAdContent(this);
		    R1AdServer.getInstance(this).notifyDidClosed();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if (webView != null) {
	        webView.onResume();
	    }
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that a dialog click arriving after destruction sees null and does nothing.
        webView = null;
        progress = null;
     
    }
	
	protected Dialog onCreateDialog(final int id) {
	    Dialog dialog = null;
	    switch(id) {
	        case NO_CONNECTION: {
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(LOAD_ERROR_STRING).setCancelable(false).setPositiveButton(android.R.string.yes, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                    
                                // With the dialog gone, the activity closes only when no page ever
                                // loaded; a page already on screen stays.
                                if (webView != null) {
                                    dialog.dismiss();
                                    if (!webView.isFirstPageLoaded()) {
                                        R1Publisher.this.finish();
                                    }
                                }
                            }
                        });
                dialog = builder.create();
	        
	        }
	        break;
	    }
	        
	    return dialog;
	}

    /**
     * Any view that uses this activity as its click listener closes the ad.
     */
    public void onClick(View paramView) {

        finish();
    }
    
    /**
     * Runs only for changes the manifest declares as handled. Otherwise the activity is recreated
     * and goes through the restore branch in onCreate.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
 
}
