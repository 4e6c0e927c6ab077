/*
 * Stand-in for the ad service's SDK (com.facebook.ads), which is not rebuilt: an ad as its
 * listeners see it.
 */
package com.facebook.ads;

public interface Ad {
}
