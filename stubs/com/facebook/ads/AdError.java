/*
 * Stand-in for the ad service's SDK (com.facebook.ads): the error a failed load reports.
 */
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
