/*
 * Loads one AdMob native ad through an AdLoader and later shows it full-screen by handing it to
 * NativeActivity through static fields and starting that activity. loadAd keeps the delivered ad
 * in curNativeAd and forwards success, failure, opens and paid revenue to the
 * InterstitialListener_Admob callback. show() expects a finished load; without an ad or an
 * activity it reports a show failure and still fires reward and close. destroy() releases the ad
 * and drops the callback, so loader and ad events that arrive later are not forwarded. The getters
 * read response metadata from the held ad and fall back to null or an empty string when none is
 * held.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AppOpen_Native_Admob {

    /**
     * Used both to build the AdLoader and to start NativeActivity.
     */
    private Activity activity;
    /**
     * Listeners check this at event time, so setting it to null in destroy() stops forwarding.
     */
    private InterstitialListener_Admob callback;
    /**
     * Replaced by each delivered ad and cleared by a load failure or by destroy().
     */
    private NativeAd curNativeAd;
    /**
     * Recorded at the start of each load and handed to NativeActivity.adsId on show.
     */
    private String adUnitId;
    /**
     * Holds the "ad_value_string" response extra of the last delivered ad, passed through
     * String.valueOf; a missing key gives the four-letter text "null", not a null reference.
     */
    private String loadValue;

    public AppOpen_Native_Admob(Activity activity, InterstitialListener_Admob callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Loads with no custom targeting; the two nulls skip the targeting branch.
     */
    public void loadAd(String adUnitId) {
        loadAd(adUnitId, null, null);
    }

    /**
     * Builds the loader with the ad-delivered listener, the display options and the failure/open
     * listener, then sends one request. Results arrive later through those listeners.
     * purchaseSource is used as the targeting key and gameMode as its value.
     */
    public void loadAd(String adUnitId, String purchaseSource, String gameMode) {
        Log.i("AppOpen_Native_Admob", "Native start load::" + adUnitId);

        this.adUnitId = adUnitId;
        // Set once this load has delivered its ad.
        final boolean[] loaded = new boolean[1];
        AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId).forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // With a null callback, for example after destroy(), the delivered ad
                        // could not be used, so it is destroyed at once and not stored.
                        if (callback == null) {
                            Log.i("AppOpen_Native_Admob", "callback is null.");
                            nativeAd.destroy();
                            return;
                        }

                        // A null ad is reported as a load failure with error code 1.
                        if (nativeAd == null) {
                            Log.i("AppOpen_Native_Admob", "loadAd Native fail！== nativeAd is null.");
                            callback.onAdFailedToLoad(new AdError(1, "nativeAd is Null", ""));
                        } else {
                            curNativeAd = nativeAd;
                            loaded[0] = true;
                            //ad_value_string
                            try {
                                Bundle bundle = curNativeAd.getResponseInfo().getResponseExtras();

                                if (bundle != null) {
                                    for (String key : bundle.keySet()) {
                                        Object value = bundle.get(key);
                                        Log.i("NativeAds_Admob", "ResponseExtras[" + key + "]=" + value);
                                    }
                                    Log.i("NativeAds_Admob", "ResponseExtras.toString=" + bundle);
                                } else {
                                    Log.i("NativeAds_Admob", "ResponseExtras=null");
                                }
                                // If the extras bundle is null, this call throws; the catch below
                                // then leaves loadValue at its previous value.
                                loadValue = String.valueOf(bundle.getString("ad_value_string"));
                                Log.i("NativeAds_Admob", "loadAd Native loadValue::" + loadValue);
                            } catch (Exception e){
                                // Logs the unchanged earlier loadValue, since the assignment above
                                // did not complete.
                                Log.e("NativeAds_Admob", "loadAd Native loadValue::" + loadValue);
                            }


                            // The callback is checked when the payment event fires, because
                            // destroy() may have run since the load. Values are in micros:
                            // 1,500,000 stands for 1.5 units of the given currency.
                            curNativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    if (callback != null) {
                                        callback.onPaidEvent(
                                                adValue.getPrecisionType(),
                                                adValue.getValueMicros(),
                                                adValue.getCurrencyCode()
                                        );
                                    }
                                }
                            });
                            Log.i("AppOpen_Native_Admob", "loadAd Native success");
                            // Fired only after curNativeAd and the paid listener are set, so the
                            // caller can call show() straight from this callback.
                            callback.onAdLoaded();
                        }
                    }
                }
        );

        // Video ads start muted, and the AdChoices icon is placed top-left.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

        NativeAdOptions adOptions =
                new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                        .setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failure reported after this load has delivered its ad is ignored, so
                        // that success stands; after destroy() there is no callback to tell.
                        if (loaded[0] || callback == null) {
                            return;
                        }
                        Log.i("AppOpen_Native_Admob", "Native onAdFailedToLoad " + error.getMessage());
                        // Because the flag belongs to this load only, a failure here also drops an
                        // ad kept from an earlier successful load; show() then reports "ad is
                        // null".
                        curNativeAd = null;
                        // The loader's code, message and domain are copied into a plain AdError
                        // for the listener.
                        callback.onAdFailedToLoad(
                                new AdError(error.getCode(), error.getMessage(), error.getDomain())
                        );
                    }

                    @Override
                    public void onAdOpened() {
                        Log.i("AppOpen_Native_Admob", "Native onAdOpened");
                        if (callback != null) {
                            callback.onAdOpened();
                        }
                    }
                }).build();

        AdRequest.Builder adRequest = new AdRequest.Builder();
        // Targeting is added only when both values are present.
        if (purchaseSource != null && gameMode != null) {
            adRequest.addCustomTargeting(purchaseSource, gameMode);
        }

        adLoader.loadAd(adRequest.build());

    }


    /**
     * Shows the held ad when an activity and an ad are both present. Otherwise it reports
     * onAdFailedToShow with code 0 and a message naming what was missing.
     */
    public void show() {
        if (activity == null || curNativeAd == null) {
            if (activity == null) {
                Log.e("AppOpen_Native_Admob", "activity is Null!!");
                callback.onAdFailedToShow(new AdError(0, "activity is null", ""));
            } else {
                Log.e("AppOpen_Native_Admob", "curNativeAd is Null!!");
                callback.onAdFailedToShow(new AdError(0, "ad is null", ""));
            }
            // Reward and close fire even though nothing was shown, so a caller waiting for
            // onAdClosed goes on either way.
            callback.onUserEarnedReward();
            callback.onAdClosed();
            return;
        }

        // Logs only whether an ad is held; at this point it always is.
        Log.d("AppOpen_Native_Admob", "ad unit id " + (curNativeAd != null));

        ShowNativeAd(activity);
    }

    /**
     * Runs on the UI thread. It publishes the ad, a callback bridge and the flags into
     * NativeActivity's static fields, then starts NativeActivity. The intent carries no extras, so
     * these fields are the only data passed along.
     */
    private void ShowNativeAd(Context context) {
        Log.i("AppOpen_Native_Admob", "ShowNativeAd111");
        if (activity == null) {
            Log.e("AppOpen_Native_Admob", "ShowNativeAd: activity null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Log.i("AppOpen_Native_Admob", "ShowNativeAd222 (main)");

            NativeActivity.curNativeAd = curNativeAd;
            // The bridge checks the callback at event time and forwards close, open and reward.
            NativeActivity.mediationAdCallback = new NativeActivityCallBack() {
                @Override
                public void onAdClosed() {
                    if( callback != null ){
                        callback.onAdClosed();
                    }
                }

                @Override
                public void onAdOpened() {
                    if( callback != null ){
                        callback.onAdOpened();
                    }
                }

                @Override
                public void onUserEarnedReward() {
                    if( callback != null ){
                        callback.onUserEarnedReward();
                    }
                }
            };
            // These static fields are shared, so each show overwrites what an earlier show set.
            NativeActivity.adsId = adUnitId;
            NativeActivity.isAppOpen = true;
            NativeActivity.isRV = false;
            NativeActivity.isSelfDestroy = true;

            Log.i("AppOpen_Native_Admob", "ShowNativeAd333");
            Intent nativeAdIntent = new Intent(activity, NativeActivity.class);
            activity.startActivity(nativeAdIntent);
            Log.i("AppOpen_Native_Admob", "ShowNativeAd444");
            }
        });
    }

    /**
     * Releases the held ad and drops the callback. A second call finds both already null and
     * changes nothing.
     */
    public void destroy() {
        if (curNativeAd != null) {
            curNativeAd.destroy();
            curNativeAd = null;
        }
        callback = null;
    }

    /**
     * Returns the response id from the held ad's ResponseInfo, or null when there is no ad or no
     * info.
     */
    public String getAdUnitId() {
        String ret = null;
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            ret = curNativeAd.getResponseInfo().getResponseId();
        }
        return ret;
    }

    /**
     * Returns the mediation adapter class name from the held ad's ResponseInfo, or null when none
     * is held.
     */
    public String getMediationAdapterClassName() {
        Log.i("AppOpen_Native_Admob", "getMediationAdapterClassName1111");
        String ret = null;
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("AppOpen_Native_Admob", "getMediationAdapterClassName2222");
            ret = curNativeAd.getResponseInfo().getMediationAdapterClassName();
        }
        return ret;
    }

    /**
     * This getter and the three after it return an empty string, not null, when there is no ad, no
     * ResponseInfo or no loaded adapter info.
     */
    public String getAdSourceName() {
        String ret = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("AppOpen_Native_Admob", "getAdSourceName");
            AdapterResponseInfo adapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (adapterResponseInfo != null) {
                ret = adapterResponseInfo.getAdSourceName();
            }
        }
        return ret;
    }

    public String getAdSourceId() {
        String ret = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("AppOpen_Native_Admob", "getAdSourceId");
            AdapterResponseInfo adapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (adapterResponseInfo != null) {
                ret = adapterResponseInfo.getAdSourceId();
            }
        }
        return ret;
    }

    public String getAdSourceInstanceName() {
        String ret = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("AppOpen_Native_Admob", "getAdSourceInstanceName");
            AdapterResponseInfo adapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (adapterResponseInfo != null) {
                ret = adapterResponseInfo.getAdSourceInstanceName();
            }
        }
        return ret;
    }

    public String getAdSourceInstanceId() {
        String ret = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("AppOpen_Native_Admob", "getAdSourceInstanceId");
            AdapterResponseInfo adapterResponseInfo = curNativeAd.getResponseInfo().getLoadedAdapterResponseInfo();
            if (adapterResponseInfo != null) {
                ret = adapterResponseInfo.getAdSourceInstanceId();
            }
        }
        return ret;
    }

    public String getMediationValueByKey(String key) {
        String ret = "";
        if (curNativeAd != null && curNativeAd.getResponseInfo() != null) {
            Log.i("AppOpen_Native_Admob", "getMediationValueByKey::" + key);
            Bundle bundle = curNativeAd.getResponseInfo().getResponseExtras();
            // Bundle.getString returns null for a missing key, so the result can be null despite
            // the empty-string default.
            ret = bundle.getString(key);
        }
        return ret;
    }
    /**
     * Returns the value cached by the last delivered ad. It is null before any ad is delivered,
     * and the text "null" when that extra was missing.
     */
    public String getMediationLoadValue() {
       return loadValue;
    }
}
