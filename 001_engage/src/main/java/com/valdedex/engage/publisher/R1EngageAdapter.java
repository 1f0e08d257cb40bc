/*
 * Fetches offer lists from the ad server for banner, interstitial, offerwall and video requests,
 * and shows an ad only when the list has offers. Each load method hands work to the R1AdServer
 * executor, which builds the device profile with R1ProfileInfo.createProfile and passes it to
 * getListOffers. getListOffers adds the mediation session and a last-step flag, then posts the
 * profile on the shared Volley queue; the response either starts the matching finalLoad method or
 * reports AD_NO_OFFERS. Banners are shown in an R1EngageBannerView added to the caller's parent
 * view, and the other types by starting the R1Publisher activity with a page URL. initAdapter must
 * run before any load call, since every path uses mContext.
 */
package com.valdedex.engage.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.storage.R1AdListStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class R1EngageAdapter extends R1MediationBaseAdapter
{

	private static final String 	TAG 						= "Mediation R1EngageAdapter";

	/**
	 * Set by initAdapter from an Activity. loadBannerAd casts it back to Activity, and it is also
	 * used to start R1Publisher and to look up R1AdServer, so a null here breaks every load path.
	 */
	private Context 	mContext                = null;
	/**
	 * Size of the most recent banner request, rewritten on each loadBannerAd call; the background
	 * task works from local copies of it.
	 */
	private int 		  width                   = 0;
	private int 		  height                  = 0;

	/**
	 * Intent extra key for the page URL; R1Publisher reads the URL under this key and finishes
	 * when it is absent.
	 */
	public static final String R1ENGAGE_PARAMETERS 		= "com.r1engage.parameters";

	public static final String R1ENGAGE_AD_TYPE           = "engageAdType";
	public static final String R1ENGAGE_CALLBACK          = "r1engageCallback";
	public static final String R1Engage_TRACK_ID          = "Track Id";

	@Override
	public void initAdapter(Activity context)
	{
		mContext = context;
	}

	/**
	 * Builds a banner view for the given size code and points it at the static banner page (static
	 * server, then version string, then banner path). The ad itself loads only later, through
	 * finalLoadBanner. Returns null when the context is null.
	 */
	public R1EngageBannerView getBannerView(Activity context, int adType)
	{
		if(context == null)
		{
			Log.e("R1Engage", "Context is null");
			return null;
		}

		R1EngageBannerView bannerView = new R1EngageBannerView(context);
		bannerView.setType(adType);

		String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.BANNER;

		bannerView.setUrl(url);

		return bannerView;
	}

	@Override
	public void loadBannerAd(ViewGroup parentView, final int sizeOfBanner, final R1MediationCallback callback, final String trackId)
	{
		final R1EngageBannerView bannerView;
		// Maps the size code to a banner type and pixel size; for example, 2 gives a 300x250 view.
		// Any code outside 0 to 5, such as 7, falls back to type 1 at 320x50.
		switch (sizeOfBanner)
		{
			case 0:
				bannerView = getBannerView((Activity)mContext, 0);
				width = 300;
				height = 50;
				break;
			case 1:
				bannerView = getBannerView((Activity)mContext, 1);
				width = 320;
				height = 50;
				break;
			case 2:
				bannerView = getBannerView((Activity)mContext, 2);
				width = 300;
				height = 250;
				break;
			case 3:
				bannerView = getBannerView((Activity)mContext, 3);
				width = 480;
				height = 50;
				break;
			case 4:
				bannerView = getBannerView((Activity)mContext, 4);
				width = 728;
				height = 90;
				break;
			case 5:
				bannerView = getBannerView((Activity)mContext, 5);
				width = 1024;
				height = 90;
				break;
			default:
				bannerView = getBannerView((Activity)mContext, 1);
				width = 320;
				height = 50;
				break;
		}

		// The cast assumes the banner view already carries FrameLayout layout parameters. Adding
		// the view before the list request means it has a parent by the time a no-offers response
		// passes bannerView.getParent() on to the next network.
		FrameLayout.LayoutParams bannerLP = (FrameLayout.LayoutParams)bannerView.getLayoutParams();
		bannerLP.gravity = Gravity.CENTER;
		parentView.addView(bannerView, bannerLP);

		// createProfile reads the advertising ID, which cannot be read on the main thread, so the
		// profile is built on the executor, with this request's own size.
		final int requestWidth = width;
		final int requestHeight = height;
		R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject jsonObject = null;

				try
				{
					jsonObject = R1ProfileInfo.getInstance().createProfile();
					jsonObject.put("width", requestWidth);
					jsonObject.put("height", requestHeight);
				}
				catch (JSONException e) { }

				getListOffers(bannerView, R1MediationCallback.AD_TYPE_BANNER, jsonObject, callback, trackId);
			}
		});

	}

	/**
	 * True when the engage adapter is the final entry of the offerwall order: either a one-item
	 * list holding it, or a longer list ending with it; the result is sent as
	 * is_last_mediation_step. For example, [other, engage] gives true, [engage, other] gives
	 * false, and a null order gives false.
	 */
	public boolean isEngageOfferwallLastMediation()
	{
		if(((R1AdProxy.getInstance().getOfferwallAdOrder() != null) && (R1AdProxy.getInstance().getOfferwallAdOrder().get(0).equals(R1AdServer.ADAPTER_ENGAGE)) && (R1AdProxy.getInstance().getOfferwallAdOrder().size() == 1)) || ((R1AdProxy.getInstance().getOfferwallAdOrder() != null) && (R1AdProxy.getInstance().getOfferwallAdOrder().size() > 1) && (R1AdProxy.getInstance().getOfferwallAdOrder().get(R1AdProxy.getInstance().getOfferwallAdOrder().size() - 1)).equals(R1AdServer.ADAPTER_ENGAGE)))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same last-entry rule as isEngageOfferwallLastMediation, applied to the banner order.
	 */
	public boolean isEngageBannerLastMediation()
	{
		if(((R1AdProxy.getInstance().getBannerAdOrder() != null) && (R1AdProxy.getInstance().getBannerAdOrder().get(0).equals(R1AdServer.ADAPTER_ENGAGE)) && (R1AdProxy.getInstance().getBannerAdOrder().size() == 1)) || ((R1AdProxy.getInstance().getBannerAdOrder() != null) && (R1AdProxy.getInstance().getBannerAdOrder().size() > 1) && (R1AdProxy.getInstance().getBannerAdOrder().get(R1AdProxy.getInstance().getBannerAdOrder().size() - 1)).equals(R1AdServer.ADAPTER_ENGAGE)))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same last-entry rule, applied to the interstitial order.
	 */
	public boolean isEngageInterstitialLastMediation()
	{
		if(((R1AdProxy.getInstance().getInterstitialAdOrder() != null) && (R1AdProxy.getInstance().getInterstitialAdOrder().get(0).equals(R1AdServer.ADAPTER_ENGAGE)) && (R1AdProxy.getInstance().getInterstitialAdOrder().size() == 1)) || ((R1AdProxy.getInstance().getInterstitialAdOrder() != null) && (R1AdProxy.getInstance().getInterstitialAdOrder().size() > 1) && (R1AdProxy.getInstance().getInterstitialAdOrder().get(R1AdProxy.getInstance().getInterstitialAdOrder().size() - 1)).equals(R1AdServer.ADAPTER_ENGAGE)))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same last-entry rule, applied to the video order.
	 */
	public boolean isEngageVideoLastMediation()
	{
		if(((R1AdProxy.getInstance().getVideoAdOrder() != null) && (R1AdProxy.getInstance().getVideoAdOrder().get(0).equals(R1AdServer.ADAPTER_ENGAGE)) && (R1AdProxy.getInstance().getVideoAdOrder().size() == 1)) || ((R1AdProxy.getInstance().getVideoAdOrder() != null) && (R1AdProxy.getInstance().getVideoAdOrder().size() > 1) && (R1AdProxy.getInstance().getVideoAdOrder().get(R1AdProxy.getInstance().getVideoAdOrder().size() - 1)).equals(R1AdServer.ADAPTER_ENGAGE)))
		{
			return true;
		}

		return false;
	}

	/**
	 * Runs on the executor thread, called from each load method. It adds the mediation session ID
	 * and the last-step flag for the ad type to the profile, picks the list endpoint for that
	 * type, and posts the profile as the request body. By default Volley calls the listeners back
	 * on the main thread, where views are touched and activities started.
	 */
	private void getListOffers(final R1EngageBannerView bannerView, final int adType, final JSONObject postObject, final R1MediationCallback callback, final String trackId)
	{

		String url = null;

		try
		{
			postObject.put("mediation_session", R1AdProxy.getInstance().getSessionId());

			switch (adType)
			{
				case R1MediationCallback.AD_TYPE_BANNER:
					url = R1Defines.R1_ENGAGE_SERVER + R1Defines.LIST_BANNERS;

					postObject.put("is_last_mediation_step", isEngageBannerLastMediation());
					break;
				case R1MediationCallback.AD_TYPE_INTERSTITIAL:
					url = R1Defines.R1_ENGAGE_SERVER + R1Defines.LIST_INTERSTITIAL;

					postObject.put("is_last_mediation_step", isEngageInterstitialLastMediation());
					break;
				case R1MediationCallback.AD_TYPE_OFFERWALL:
					url = R1Defines.R1_ENGAGE_SERVER + R1Defines.LIST_OFFERWALL;

					postObject.put("is_last_mediation_step", isEngageOfferwallLastMediation());
					break;
				case R1MediationCallback.AD_TYPE_VIDEO:
					url = R1Defines.R1_ENGAGE_SERVER + R1Defines.LIST_VIDEO;

					postObject.put("is_last_mediation_step", isEngageVideoLastMediation());
					break;
			}

		}
		catch (JSONException e) { }

		Log.i(TAG, "Going to get the list for adType " + adType);

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
				url, postObject, new Response.Listener<JSONObject>()
				{

					@Override
					public void onResponse(JSONObject response)
					{
						// Each branch stores the response in R1AdListStorage before checking it,
						// so the stored list is replaced even when it is empty. The ad is shown
						// only when info.offerCount is non-zero, and a missing info object or
						// count reads as 0. For example, {"info":{}} goes to AD_NO_OFFERS, while
						// {"info":{"offerCount":3}} loads the ad.
						switch (adType)
						{
							case R1MediationCallback.AD_TYPE_BANNER:

								R1AdListStorage.getInstance().setBannerList(response);

								Log.d(TAG, "Getting banner list " + response.toString());

								if( (response != null) && (response.optJSONObject("info") != null) && (response.optJSONObject("info").optInt("offerCount") != 0) )
								{
									finalLoadBanner(bannerView, trackId);
								}
								else
								{
									// Only the banner passes its frame along with the no-offers
									// notice, so the next network gets it.
									callback.notifyAdProxy(adType, R1MediationCallback.AD_NO_OFFERS, null, (ViewGroup) bannerView.getParent());
								}
								break;
							case R1MediationCallback.AD_TYPE_INTERSTITIAL:

								R1AdListStorage.getInstance().setInterstitialList(response);

								Log.d(TAG, "Getting Interstitial list " + response.toString());

								if( (response != null) && (response.optJSONObject("info") != null) && (response.optJSONObject("info").optInt("offerCount") != 0) )
								{
									finalLoadInterstitial(trackId);
								}
								else
								{
									callback.notifyAdProxy(adType, R1MediationCallback.AD_NO_OFFERS, null, null);
								}
								break;
							case R1MediationCallback.AD_TYPE_OFFERWALL:

								R1AdListStorage.getInstance().setOfferwallList(response);

								Log.d(TAG, "Getting Offerwall list " + response.toString());

								if( (response != null) && (response.optJSONObject("info") != null) && (response.optJSONObject("info").optInt("offerCount") != 0) )
								{
									finalLoadOfferwall(trackId);
								}
								else
								{
									callback.notifyAdProxy(adType, R1MediationCallback.AD_NO_OFFERS, null, null);
								}
								break;
							case R1MediationCallback.AD_TYPE_VIDEO:

								R1AdListStorage.getInstance().setVideoList(response);

								Log.d(TAG, "Getting Video list " + response.toString());

								if( (response != null) && (response.optJSONObject("info") != null) && (response.optJSONObject("info").optInt("offerCount") != 0) )
								{
									finalLoadVideo(trackId);
								}
								else
								{
									callback.notifyAdProxy(adType, R1MediationCallback.AD_NO_OFFERS, null, null);
								}
								break;
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Network or parse failures are reported as AD_ERROR through the R1AdProxy
						// singleton, not through the callback the load call passed in.
						R1AdProxy.getInstance().notifyAdProxy(adType, R1MediationCallback.AD_ERROR, null, null);
						Log.e(TAG, "Error in getting the list" + error);

					}
				});
		// The shared queue sends the request off this thread, so getListOffers returns at once.
		R1AdServer.getInstance(mContext).getQueue().add(req);



	}

	/**
	 * Loads the banner page into the view with the track ID; a null view is skipped.
	 */
	private void finalLoadBanner(R1EngageBannerView bannerView, final String trackId)
	{
		if(bannerView != null)
		{
			bannerView.loadAd(trackId);
		}
	}

	/**
	 * Opens the interstitial page full screen in R1Publisher, passing the page URL, ad type and
	 * track ID as extras. mContext is the Activity from initAdapter, so startActivity needs no
	 * new-task flag.
	 */
	private void finalLoadInterstitial(final String trackId)
	{
		Intent intent = new Intent(mContext, R1Publisher.class);

		String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.INTERSTITIAL_PAGE;

		intent.putExtra(R1ENGAGE_AD_TYPE, R1MediationCallback.AD_TYPE_INTERSTITIAL);
		intent.putExtra(R1ENGAGE_PARAMETERS, url);
		intent.putExtra(R1Engage_TRACK_ID, trackId);
		mContext.startActivity(intent);

	}

	/**
	 * Same as finalLoadInterstitial, but with the video page and AD_TYPE_VIDEO, which R1Publisher
	 * hands to its native interface.
	 */
	private void finalLoadVideo(final String trackId)
	{
		Intent intent = new Intent(mContext, R1Publisher.class);

		String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.PLAY_VIDEO_PAGE;

		intent.putExtra(R1ENGAGE_PARAMETERS, url);
		intent.putExtra(R1ENGAGE_AD_TYPE, R1MediationCallback.AD_TYPE_VIDEO);
		intent.putExtra(R1Engage_TRACK_ID, trackId);
		mContext.startActivity(intent);

	}

	/**
	 * Same pattern, with the offerwall page and AD_TYPE_OFFERWALL.
	 */
	private void finalLoadOfferwall(final String trackId)
	{

		Intent intent = new Intent(mContext, R1Publisher.class);

		String url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.OFFERWALL_PAGE;

		intent.putExtra(R1ENGAGE_PARAMETERS, url);
		intent.putExtra(R1ENGAGE_AD_TYPE, R1MediationCallback.AD_TYPE_OFFERWALL);
		intent.putExtra(R1Engage_TRACK_ID, trackId);
		mContext.startActivity(intent);

	}

	/**
	 * Builds the profile on the executor for the same reason as the banner path. No banner view
	 * exists here, so null is passed and the no-offers branch sends no frame.
	 */
	@Override
	public void loadInterstitialAd(final R1MediationCallback callback, final String trackId)
	{
		R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				getListOffers(null, R1MediationCallback.AD_TYPE_INTERSTITIAL, R1ProfileInfo.getInstance().createProfile(), callback, trackId);
			}
		});
	}

	/**
	 * Offerwall counterpart of loadInterstitialAd.
	 */
	@Override
	public void loadOfferwall(final R1MediationCallback callback, final String trackId)
	{
		R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				getListOffers(null, R1MediationCallback.AD_TYPE_OFFERWALL, R1ProfileInfo.getInstance().createProfile(), callback, trackId);
			}
		});
	}

	/**
	 * Video counterpart of loadInterstitialAd.
	 */
	@Override
	public void loadVideo(final R1MediationCallback callback, final String trackId)
	{
		R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				getListOffers(null, R1MediationCallback.AD_TYPE_VIDEO, R1ProfileInfo.getInstance().createProfile(), callback, trackId);
			}
		});
	}

	@Override
	public void cleanUp()
	{
		// DO NOTHING
	}
}
