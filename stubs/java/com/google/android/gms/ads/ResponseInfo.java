/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

/** The server's answer to one load: response id, mediation adapter, ad source and extras. */
public final class ResponseInfo {
    private final String responseId;
    private final String mediationAdapterClassName;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras;

    ResponseInfo(String responseId, String mediationAdapterClassName,
                 AdapterResponseInfo loadedAdapterResponseInfo, Bundle responseExtras) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.responseExtras = responseExtras;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    /** Null when the inventory names no adapter for the ad. */
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
