// Stand-in for Google Mobile Ads' OnInitializationCompleteListener.
package l5

interface c_2 {
    // onInitializationComplete
    fun a(initializationStatus: b_2)
}
