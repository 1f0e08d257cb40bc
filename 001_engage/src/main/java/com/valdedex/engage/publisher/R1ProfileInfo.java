/*
 * Holds the device, app, network and user details that ad list requests carry, and assembles them
 * into one JSON profile. A single shared instance is used. initProfile must run first to set the
 * context and read the carrier codes, while the other getters query system services afresh on each
 * call and cache the result in a field. Values from the setters (age, gender, user ID) go into the
 * profile only when set. createProfile asks Google Play services for the advertising ID, a
 * blocking call that must not run on the main thread.
 */
package com.valdedex.engage.publisher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.utils.R1PrefStorage;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class R1ProfileInfo {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static R1ProfileInfo mInstance;

    private Context mContext;

    private String screenSize = "";
    private String networkType = "";
    private String applicationId;

    /**
     * Both stay -1 unless initCountryCode parses the operator, and createProfile leaves out any
     * code still at -1.
     */
    private int mobileNetworkCode = -1;
    private int carrierCountryCode = -1;

    /**
     * 0 means no age was set, and createProfile omits it.
     */
    private int age;
    private String gender;
    private String userId;
    private String customUrl;
    private String appId;


public void initProfile(Context context)
{
    mContext = context;
    initCountryCode();
}

    public static R1ProfileInfo getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new R1ProfileInfo();
        }

        return mInstance;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Returns the emitter's application ID only while engage is enabled. Otherwise it returns an
     * empty string, so createProfile leaves appId out.
     */
    public String getAppId()
    {
        if (R1Emitter.getInstance().getEngageEnabled()) {
            appId = R1Emitter.getInstance().getApplicationId();
            return appId;
        } else {
            return "";
        }
    }

    /**
     * Reads this app's package name through PackageManager. On NameNotFoundException it returns
     * the previously cached value, which is null at first.
     */
    public String getApplicationId()
    {
        try
        {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            applicationId = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return applicationId;
    }

    public String getAndroidId()
    {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setCustomUrl(String url)
    {
        customUrl = url;
    }

    public String getCustomUrl()
    {
        return customUrl;
    }

    /**
     * Reports wifi or cellular for the active network. With no active network, or a network of
     * another type, the field keeps what an earlier call found (empty at first), and createProfile
     * then omits it.
     */
    public String getNetworkType()
    {

        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null)
        {
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();

            if(netInfo != null)
            {
                int netType = netInfo.getType();

                switch (netType)
                {
                    case ConnectivityManager.TYPE_WIFI:
                        networkType = "wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        networkType = "cellular";
                    break;
                }
            }
        }

        return networkType;
    }


    /**
     * The network operator string is the three-digit mobile country code followed by the network
     * code; for example, "310260" gives 310 and 260. Any failure, such as a string too short to
     * cut or a denied service call, is swallowed and leaves the codes not yet parsed at -1.
     * initProfile calls this once per init.
     */
    public void initCountryCode()
    {
        if(R1Utils.checkPermission(mContext, Manifest.permission.READ_PHONE_STATE))
        {
            try
            {
                TelephonyManager tM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                String countryCode = tM.getNetworkOperator();

                if (countryCode != null)
                {
                    carrierCountryCode = Integer.parseInt(countryCode.substring(0, 3));
                    mobileNetworkCode = Integer.parseInt(countryCode.substring(3));
                }
            } catch (Throwable exc) { }
        }
    }



    /**
     * Formats the default display's pixel size as width x height, for example 1080x1920.
     */
    public String getScreenSize()
    {

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        if(windowManager != null)
        {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            if (displayMetrics != null) {
                screenSize = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
            }
        }

        return screenSize;
    }

    /**
     * Builds a fresh profile on each call and leaves out fields that come back empty. A
     * JSONException stops the filling and returns what was put so far.
     */
    public JSONObject createProfile()
    {
        JSONObject profileObject = new JSONObject();

        try
        {
            if(!TextUtils.isEmpty(getAppId()))
            {
                profileObject.put("appId", getAppId());
            }

            if(!TextUtils.isEmpty(getApplicationId()))
            {
                profileObject.put("applicationId", getApplicationId());
            }

            // The advertising ID is preferred: androidid goes in only when no ID info could be
            // read.
            boolean noAdvertisingId = true;
            String advertisingId = null;

            // Throwable is caught so that missing Play services classes or a failed lookup fall
            // back to the Android ID instead of aborting the profile.
            try
            {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);

                if(info != null)
                {
                    advertisingId = info.getId();
                    boolean adTracking = info.isLimitAdTrackingEnabled();

                    // adTracking is the inverse of the limit flag, so a user who limited ad
                    // tracking yields false.
                    profileObject.put("adTracking", !adTracking);
                    profileObject.put("aid", advertisingId);
                    noAdvertisingId = false;
                }
            }catch(Throwable ex)
            {
                Log.i("TAG", "No correct google play service");
            }

            if(noAdvertisingId && !TextUtils.isEmpty(getAndroidId()))
            {
                profileObject.put("androidid", getAndroidId());
            }

            // A userId from setUserId wins. Otherwise the advertising ID is used, or the Android
            // ID when that is empty.
            if(!TextUtils.isEmpty(userId))
            {
                profileObject.put("userId", userId);
            }
            else
            {
                String uId = null;
                if(TextUtils.isEmpty(advertisingId))
                {
                    uId = getAndroidId();
                }
                else
                {
                    uId = advertisingId;
                }
                profileObject.put("userId", uId);
            }

            if(!TextUtils.isEmpty(gender))
            {
                profileObject.put("gender", gender);
            }

            // Sent as a string; for example, age 25 becomes "25".
            if(age != 0)
            {
                profileObject.put("age", String.valueOf(age));
            }

            profileObject.put("deviceName", Build.DEVICE);
            profileObject.put("deviceMake", Build.MANUFACTURER);
            profileObject.put("osName", R1Defines.OS_NAME);
            profileObject.put("osVersion", Build.VERSION.RELEASE);

            if(!TextUtils.isEmpty(getScreenSize()))
            {
                profileObject.put("screenSize", getScreenSize());
            }

            String nType = getNetworkType();

            if(!TextUtils.isEmpty(nType))
            {
                profileObject.put("networkType", nType);
            }

            if((Locale.getDefault() != null) && (!TextUtils.isEmpty(Locale.getDefault().getCountry())))
            {
                profileObject.put("countryCode", Locale.getDefault().getCountry());
            }

            if(mobileNetworkCode != -1)
            {
                profileObject.put("mobileNetworkCode", mobileNetworkCode);
            }

            if(carrierCountryCode != -1)
            {
                profileObject.put("carrierCountryCode", carrierCountryCode);
            }

            if(!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
            {
                profileObject.put("language", Locale.getDefault().getLanguage());
            }

            profileObject.put("sdk", R1Defines.SDK_VERSION);

            profileObject.put("origin", "sdk");

            profileObject.put("first_launch_time", com.valdedex.geofence_sdk.R1Utils.getFormattedEngageTime());

            profileObject.put("last_launch_time", com.valdedex.geofence_sdk.R1Utils.getFormattedEngageTime());

            profileObject.put("show_pixel", true);

            profileObject.put("format", "json");

            // Tags are the key map saved in R1PrefStorage, sent as a nested object.
            profileObject.put("tags", new JSONObject(R1PrefStorage.getInstance().getTagKeyMap()));

        } catch (JSONException e) {}


        return profileObject;
    }
}
