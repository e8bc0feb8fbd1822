/*
 * Stand-in for the Audience Network ad service (com.facebook.ads): no ad network is reached here.
 * Only the members that MainActivity calls; see README.md.
 */
package com.facebook.ads;

/** An ad that a listener's callbacks name. */
public interface Ad {
}
