/*
 * Callback with no arguments, run once an ad request's work completes.
 */
package adcore

fun interface AdsCallback {
    fun onComplete()
}
