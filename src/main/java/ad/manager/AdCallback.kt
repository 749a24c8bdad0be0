/*
 * Declares the single hook AdManager invokes after an interstitial closes.
 */
package ad.manager

interface AdCallback{
    fun onAdClosed()
}
