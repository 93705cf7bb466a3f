// Stands in for AppLovin MAX's MaxError (ad network SDK, not served).
package com.applovin.mediation

class MaxError(val code: Int, val message: String)
