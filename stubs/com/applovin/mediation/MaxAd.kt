// Stands in for AppLovin MAX's MaxAd (ad network SDK, not served).
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
}
