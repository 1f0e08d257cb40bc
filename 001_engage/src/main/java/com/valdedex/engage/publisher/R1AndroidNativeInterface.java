/*
 * Bridges JavaScript running in an R1WebView to native code: execute receives a call name, a call
 * id and JSON parameters, performs the matching action and answers by calling
 * R1InternalSocialBridge.nativeCallComplete with that id and a JSON result. Bridge methods run off
 * the UI thread, so each answer and each dialog is posted to the web view before script runs.
 * Ad-state calls go to the R1AdProxy singleton under the ad type given at construction. Clicks and
 * completions go to the transaction manager and engage cache, and cache queries return lists from
 * the ad list storage. Alerts open a dialog whose chosen button is sent back under the original
 * call id.
 */
package com.valdedex.engage.publisher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.utils.R1PrefStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1AndroidNativeInterface {

 private R1WebView webView;
 private final boolean sendViewSize;
 private final int bannerType;
 /**
  * The order maps the first, second and third alert button to negative, neutral and positive, and
  * the length caps alert buttons at three.
  */
 private int[] DIALOG_BUTTONS_CONSTANTS = new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
 /**
  * Ad type reported with each notification sent to R1AdProxy.
  */
 private int mAdType;
 /**
  * When non-empty, it is linked to each clicked sid in the engage cache.
  */
 private String mTrackId;

 public R1AndroidNativeInterface(int adType,R1WebView view, boolean sendViewSize, int bannerType, String trackID) {
        webView = view;
        this.sendViewSize = sendViewSize;
        this.bannerType = bannerType;
  mAdType = adType;
  mTrackId = trackID;
 }

 @JavascriptInterface
 public void available() {
        Log.i("!", "available");
 }

 /**
  * Entry point for every JavaScript call, and bridgeVersion is not read. A call name that matches
  * none of the branches gets no answer at all.
  */
 @JavascriptInterface
 public void execute(String bridgeVersion, String callName, final String callId, String jsParameters) {

     JSONObject params = null;
     // Parameters are parsed only when present and not the literal text null. Malformed JSON is
     // ignored and leaves params null, so each handler must check for null.
     if (!TextUtils.isEmpty(jsParameters) && !"null".equals(jsParameters)) {
         try {
             params = new JSONObject(jsParameters);
         } catch (JSONException e) { /* do nothing */
         }
     }

     // This is a separate if, so the else-if chain below is still tested afterwards, but no other
     // name can match.
     if ("registerConnectionCallback".equals(callName)) {
         webView.registerConnectionCallback(false);
         completeWithEmptyAnswer(callId);
     }

     if ("unregisterConnectionCallback".equals(callName)) {
         webView.unregisterConnectionCallback();
         completeWithEmptyAnswer(callId);
     } else if ("close".equals(callName)) {
         // The answer is posted before the activity hosting the web view is finished.
         completeWithEmptyAnswer(callId);
         if (webView != null && webView.getContext() instanceof Activity) {
             ((Activity) webView.getContext()).finish();
         }
     } else if ("click".equals(callName)) {
         completeWithEmptyAnswer(callId);
         // A click without a non-empty sid is still answered but records nothing.
         if (params != null && params.has("sid")) {
             try {
                 String sid = params.getString("sid");
                 if (!TextUtils.isEmpty(sid) && webView != null && webView.getContext() != null) {
                     // save map to track id and sid
                     if (!TextUtils.isEmpty(mTrackId)) {
                         R1EngageCache.getInstance().storeTrackIdAndSid(webView.getContext(), sid, mTrackId);
                     }
                     R1TransactionManager.getInstance().addSid(webView.getContext(), sid);
                 }
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         }

     } else if ("notifyNoOffers".equals(callName)) {
         completeWithEmptyAnswer(callId);
         if (webView != null && webView.getContext() != null) {
             // Ad proxy notifications are sent only while the web view still has a context.
             R1AdProxy.getInstance().notifyAdProxy(mAdType, R1MediationCallback.AD_NO_OFFERS,null,null);
         }

     } else if ("notifyLoadError".equals(callName)) {
         completeWithEmptyAnswer(callId);
         if( webView != null && webView.getContext() != null) {
             R1AdProxy.getInstance().notifyAdProxy(mAdType, R1MediationCallback.AD_ERROR,null,null);
         }

     } else if ("notifyOffersAvailable".equals(callName)) {
         completeWithEmptyAnswer(callId);
         if( webView != null && webView.getContext() != null) {
             Bundle param = new Bundle();
             // Tags the loaded event with the engage adapter as the network name.
             param.putString(R1MediationBaseAdapter.AD_NETWORK_NAME,R1AdServer.ADAPTER_ENGAGE);
             R1AdProxy.getInstance().notifyAdProxy(mAdType, R1MediationCallback.AD_LOADED,param,null);
         }

     } else if ("complete".equals(callName)) {
         if (params != null) {
             // Completion parameters go to the transaction manager before the empty answer is
             // posted.
             R1TransactionManager.getInstance().completeWithSid(params);
         }

         completeWithEmptyAnswer(callId);

     } else if ("getProfile".equals(callName)) {
         // The profile is answered as JSON. When sendViewSize is set, the requested width and
         // height are added, and bannerSize is set to predefined when bannerType is below 7, so a
         // bannerType of 3 gets it and 7 does not.
         final JSONObject object = R1ProfileInfo.getInstance().createProfile();

         try {
             if (sendViewSize) {
                 if (bannerType < 7) {
                     object.put("bannerSize", "predefined");
                 }
                 object.put("width", webView.getRequestWidth());
                 object.put("height", webView.getRequestHeight());
             }
         } catch (JSONException x) {
         }

         // Posted so the result is delivered on the UI thread, where script evaluation has to run.
         webView.post(new Runnable() {
             @Override
             public void run() {
                 executeJavascript(callId, object.toString());
             }
         });

     } else if ("offerCompleted".equals(callName)) {
         completeWithEmptyAnswer(callId);

     } else if ("alert".equals(callName)) {
         // params is copied to a final local so the posted Runnable can capture it, and the dialog
         // is titled offerCompleted.
         final JSONObject alertParams = params;
         webView.post(new Runnable() {
             @Override
             public void run() {
                 showAlert(callId, "offerCompleted", alertParams);
             }
         });

     } else if ("registerBackCallback".equals(callName)) {
         webView.registerBackCallback();
         completeWithEmptyAnswer(callId);

     } else if ("unregisterBackCallback".equals(callName)) {
         webView.unregisterBackCallback();
         completeWithEmptyAnswer(callId);
     } else if ("getSegmentationData".equals(callName)) {
         final JSONObject object = new JSONObject();

         try {
             // On a JSON failure, whatever was already put is kept, so a partial object is still
             // answered.
             createTagsObject(object);

         } catch (JSONException e) { }

         webView.post(new Runnable() {
             @Override
             public void run() {
                 executeJavascript(callId, object.toString());
             }
         });

     } else if ("checkCachedInterstitial".equals(callName)) {
         // The cached list is fetched on the bridge thread but only serialised when the posted
         // Runnable runs.
         final JSONObject object = R1AdListStorage.getInstance().getInterstitialList();
         webView.post(new Runnable() {
             @Override
             public void run() {
                 executeJavascript(callId, object.toString());
             }
         });

     } else if ("checkCachedBanner".equals(callName)) {
         final JSONObject object = R1AdListStorage.getInstance().getBannerList();
         webView.post(new Runnable() {
             @Override
             public void run() {
                 executeJavascript(callId, object.toString());
             }
         });

     } else if ("checkCachedOfferwall".equals(callName)) {
         final JSONObject object = R1AdListStorage.getInstance().getOfferwallList();
         webView.post(new Runnable() {
             @Override
             public void run() {
                 executeJavascript(callId, object.toString());
             }
         });

     } else if ("checkCachedVideo".equals(callName)) {
         final JSONObject object = R1AdListStorage.getInstance().getVideoList();
         webView.post(new Runnable() {
             @Override
             public void run() {
                 executeJavascript(callId, object.toString());
             }
         });

     }
 }

 private void createTagsObject(JSONObject object) throws JSONException {
     // Writes the tag keys under tags, then each stored tag as a top-level key with its value
     // converted to a string, so a stored level=5 adds "level":"5".
     object.put("tags", R1PrefStorage.getInstance().getTagKeys());

     HashMap<String, String> pref = R1PrefStorage.getInstance().getTagKeyMap();

     Iterator it = pref.entrySet().iterator();
     while (it.hasNext()) {
         Map.Entry pairs = (Map.Entry)it.next();
         object.put(pairs.getKey().toString(), pairs.getValue().toString());
     }
 }

 /**
  * Answers a call with an empty JSON object, for calls that return nothing.
  */
 private void completeWithEmptyAnswer(final String callId) {
     webView.post(new Runnable() {
         @Override
         public void run() {
             executeJavascript(callId, "{}");
         }
     });
 }

 /**
  * result is spliced in unquoted, so it must already be a JavaScript expression such as JSON text
  * or a quoted string. A null result becomes the literal null through string concatenation.
  */
 private void executeJavascript(String callId, final String result) {
  final String callIdValue = toJavascriptCallId(callId);
  // evaluateJavascript exists from API 19, so older versions fall back to loading a javascript:
  // URL.
  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
       webView.evaluateJavascript("R1InternalSocialBridge.nativeCallComplete(" + callIdValue + ", " + result + ");", null);
   } else {
       webView.loadUrl("javascript:R1InternalSocialBridge.nativeCallComplete(" + callIdValue + ", " + result + ");");
   }
 }

 /**
  * Numeric ids pass through as number literals and all others become quoted strings: "42" gives
  * 42, "-7" gives -7, a1 gives "a1" and null gives null.
  */
 private static String toJavascriptCallId(String callId) {
  if (callId == null) {
      return "null";
  }
  if (callId.matches("-?\\d+")) {
      return callId;
  }
  return JSONObject.quote(callId);
 }

 @TargetApi(Build.VERSION_CODES.CUPCAKE)
 private void showAlert(final String callId, String callName, JSONObject params) {
  if (webView == null) {
      return;
  }

  String title = callName;
  String message = null;

  String[] buttons = null;
  // Without params the message text is null. When a buttons field is present, the message comes
  // from the message field. Otherwise the whole params JSON is shown.
  if (params == null) {
      message = "null";
  } else {
   if (params.has("buttons")) {
       try {
           Object buttonsValue = params.get("buttons");
           // Buttons are read only when the field is an array. Otherwise none are set and the
           // default OK button is used.
           if (buttonsValue instanceof JSONArray) {
               JSONArray buttonArray = (JSONArray) buttonsValue;
               final int count = buttonArray.length();
               buttons = new String[count];
               for (int i = 0; i < count; i++) {
                   buttons[i] = buttonArray.getString(i);
               }
           }
           message = (String) params.get("message");
       } catch (JSONException e) {
           e.printStackTrace();
       }
   } else {
       message = params.toString();
   }

  }

  AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
  builder.setTitle(title)
      .setMessage(message)
      .setCancelable(true);

  AlertDialog dialog = builder.create();
  // Touches outside the dialog do not cancel it, but back still does, since the dialog is
  // cancelable.
  dialog.setCanceledOnTouchOutside(false);

  if (buttons != null) {
      final int maximumButtonsCount = DIALOG_BUTTONS_CONSTANTS.length;
      // Buttons beyond three are dropped: for [No, Maybe, Yes, Later], No is negative, Maybe is
      // neutral, Yes is positive and Later is not shown.
      final int count = buttons.length > maximumButtonsCount ? maximumButtonsCount : buttons.length;
      for (int i = 0; i < count; i++) {
          final String buttonName = buttons[i];

          dialog.setButton(DIALOG_BUTTONS_CONSTANTS[i], buttonName, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The chosen button's name is returned as a quoted JSON string under the
                    // original call id.
                    executeJavascript(callId, JSONObject.quote(buttonName));
                }
            });
            dialog.dismiss();
           }
          });
      }
  } else {
      // Without buttons, a single OK button only dismisses the dialog and sends no answer back to
      // the script.
      dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
       }
      });
  }

  if (buttons != null) {
      // Cancelling a dialog that has buttons answers the call with null.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
           webView.post(new Runnable() {
               @Override
               public void run() {
                   executeJavascript(callId, null);
               }
           });
          }
      });
  }

  // Requires the web view's context to be an Activity, because the cast throws otherwise.
  dialog.setOwnerActivity((Activity) webView.getContext());

  dialog.show();
 }
}
