/*
 * The ad formats an ad unit may use: AdMob, MAX interstitial, or other.
 */
package com.midadex.bytes.ads

enum class AdsFormat { ADMOB, MAX_INT, OTHER }
