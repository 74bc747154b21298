// Stand-in for Google Mobile Ads' FullScreenContentCallback.
package ads

abstract class AdCallback {
    open fun onAdDismissed() {}
}
