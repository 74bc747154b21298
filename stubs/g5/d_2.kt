// Stand-in for Google Mobile Ads' AdRequest and its Builder (a_2).
package g5

class d_2 private constructor() {

    class a_2 {
        // addTestDevice
        fun c(deviceId: String): a_2 = this

        // build
        fun d(): d_2 = d_2()
    }
}
