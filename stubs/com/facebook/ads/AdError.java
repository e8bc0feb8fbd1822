/*
 * Stand-in for the Audience Network ad service (com.facebook.ads): no ad network is reached here.
 * Only the members that MainActivity calls; see README.md.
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
