/*
 * A dialog whose positive button starts a premium subscription and whose negative button buys the
 * given SKU, enabled only when a SKU id was supplied.
 */
package app.dating.ui

import android.os.Bundle
import fi.jalriria.localdating.MainApplication

class SkuPurchaseFragment : BaseDialogFragment() {
    override fun isNegativeButtonEnabled(): Boolean = arguments?.containsKey("sku_id") == true && arguments?.getString("sku_id") != null
    override fun onPositiveClicked() {
        with(context?.applicationContext as MainApplication) {
            subscribe(
                premiumSku,
                arguments?.getInt("request_code") ?: -1,
                arguments?.getString("sku_id")
            )
        }
    }

    override fun onNegativeClicked() {
        with(context?.applicationContext as MainApplication) {
            // The !! relies on the same non-null sku_id check that isNegativeButtonEnabled makes.
            purchase(requireArguments().getString("sku_id")!!, arguments?.getInt("request_code") ?: -1)
        }
    }

    companion object {
        fun newInstance(skuId: String?, requestCode: Int?): SkuPurchaseFragment {
            val fragment = SkuPurchaseFragment()

            val bundle = Bundle()
            skuId?.let {
                bundle.putString("sku_id", skuId)
            }
            requestCode?.let {
                bundle.putInt("request_code", requestCode)
            }
            fragment.arguments = bundle

            return fragment
        }
    }
}
