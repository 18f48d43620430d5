/*
 * Stand-in for the ad service's SDK, not the real SDK: it serves ads from the inventory file
 * (stubs/ads.properties) and has only the members this project calls.
 */
package com.google.android.gms.ads;

/** An error: a code, a message and the domain that raised it. */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }
}
