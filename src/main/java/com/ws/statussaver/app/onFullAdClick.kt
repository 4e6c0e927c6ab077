/*
 * Contract screens implement to learn when a full-screen ad closes.
 */
package com.ws.statussaver.app

interface onFullAdClick {
    fun onAdClose()
    fun onVideoAdsCloseWithoutReward()
}
