/*
 * Runs a purchase flow of several steps chosen by app.subscriptionStrategy and reports success to
 * the caller through the activity result. onResume starts the first step once: it either buys the
 * sku_id extra or opens the SolneZo or onboarding screen. The initiated flag, saved across
 * recreation, stops that step from repeating. Purchase outcomes arrive through
 * purchaseResultEvents, and success finishes with RESULT_OK. A failed main purchase tries
 * fallback_sku_id if one was given, and otherwise routeByPurchaseState opens the next screen.
 * onActivityResult then moves from one screen to the other, or finishes, depending on the
 * strategy.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.jalriria.localdating.BaseDatingApplication.Companion.SubscriptionStrategy

class SubscribeActivity : AppCompatActivity() {

  /**
   * Set once the first step has started. onCreate restores it and onSaveInstanceState writes it,
   * so recreating the activity does not launch the first step again.
   */
  private var initiated = false

  /**
   * RESULT_OK is returned only for success; every other outcome reports RESULT_CANCELED.
   */
  fun finishWithResult(success: Boolean) {
    setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    finish()
  }

  /**
   * Runs after a purchase did not succeed. Strategies that begin with SUBSCRIBE move on to their
   * second step, while SOLNEZO_HELP and HELP_SOLNEZO, which never start with a purchase in
   * onResume, only log.
   */
  fun routeByPurchaseState() {
    val app = application as App
    when (app.subscriptionStrategy) {
      SubscriptionStrategy.SOLNEZO_HELP -> AppLog.logDebug(TAG, "shouldn't happen")
      SubscriptionStrategy.HELP_SOLNEZO -> AppLog.logDebug(TAG, "shouldn't happen")
      SubscriptionStrategy.SUBSCRIBE_SOLNEZO -> openSolneZo()
      SubscriptionStrategy.SUBSCRIBE_SOLNEZO_HELP -> openSolneZo()
      SubscriptionStrategy.SUBSCRIBE_HELP -> openOnboarding()
      SubscriptionStrategy.SUBSCRIBE_HELP_SOLNEZO -> openOnboarding()
    }
  }

  fun purchaseSku() {
    // createIntent always sets sku_id, and a missing extra throws here.
    val skuId = intent.getStringExtra("sku_id")!!
    val app = application as App
    // The outcome is expected under SUBSCRIPTION_REQUEST_CODE, which the subscriber set up in
    // onCreate matches.
    app.startSubscription(skuId, SUBSCRIPTION_REQUEST_CODE, true)
  }

  fun openSolneZo() {
    startActivityForResult(SolneZoActivity.newIntent(this), BUY_WALL_REQUEST_CODE)
  }

  fun openOnboarding() {
    startActivityForResult(
      DatingOnboardingActivity.newIntent(this, 3, getFallbackSkuType(), false),
      ONBOARDING_REQUEST_CODE
    )
  }

  /**
   * Maps the fallback SKU extra to the number passed to the onboarding screen: for example, the
   * boost SKU gives 5, the message SKU gives 6, and a missing or unmatched extra gives 7.
   */
  fun getFallbackSkuType() =
    intent.getStringExtra("fallback_sku_id").let { skuId ->
      val app = application as App
      when (skuId) {
        app.boostSku -> 5
        app.superLikesSku -> 4
        app.messageSku -> 6
        else -> 7
      }
    }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val app = application as App
    val strategy = app.subscriptionStrategy
    // The app gets the first chance at every result; if it handles the result, this activity
    // neither routes it nor calls super.
    if (app.handleActivityResult(requestCode, resultCode, data)) {
      return
    } else if (requestCode == BUY_WALL_REQUEST_CODE) {
      when (strategy) {
        SubscriptionStrategy.SOLNEZO_HELP -> openOnboarding()
        SubscriptionStrategy.SUBSCRIBE_SOLNEZO_HELP -> openOnboarding()
        SubscriptionStrategy.HELP_SOLNEZO -> finishWithResult(resultCode == Activity.RESULT_OK)
        SubscriptionStrategy.SUBSCRIBE_SOLNEZO -> finishWithResult(resultCode == Activity.RESULT_OK)
        SubscriptionStrategy.SUBSCRIBE_HELP_SOLNEZO -> finishWithResult(resultCode == Activity.RESULT_OK)
        SubscriptionStrategy.SUBSCRIBE_HELP -> AppLog.logDebug(TAG, "Shouldn't happen..")
      }
    } else if (requestCode == ONBOARDING_REQUEST_CODE) {
      // After onboarding, strategies that still have the buy wall open it, and those where
      // onboarding is the last step finish with its result.
      when (strategy) {
        SubscriptionStrategy.SOLNEZO_HELP -> finishWithResult(resultCode == Activity.RESULT_OK)
        SubscriptionStrategy.SUBSCRIBE_SOLNEZO_HELP -> finishWithResult(resultCode == Activity.RESULT_OK)
        SubscriptionStrategy.SUBSCRIBE_HELP -> finishWithResult(resultCode == Activity.RESULT_OK)
        SubscriptionStrategy.HELP_SOLNEZO -> openSolneZo()
        SubscriptionStrategy.SUBSCRIBE_HELP_SOLNEZO -> openSolneZo()
        SubscriptionStrategy.SUBSCRIBE_SOLNEZO -> AppLog.logDebug(TAG, "shouldn't be here, lol")
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A fresh launch has no saved state, so it starts uninitiated.
    initiated = savedInstanceState?.getBoolean("initiated", false) ?: false
    val app = application as App

    val fallbackSkuId = intent.getStringExtra("fallback_sku_id")
    app.purchaseResultEvents.subscribe(this) { result ->
      when (result.requestCode) {
        SUBSCRIPTION_REQUEST_CODE -> when {
          result.success -> finishWithResult(true)
          // A failed main purchase that has a fallback buys the fallback under
          // FALLBACK_REQUEST_CODE, so its result lands in the next branch; a failed fallback goes
          // to routing and not to another purchase.
          fallbackSkuId != null -> app.purchase(fallbackSkuId, FALLBACK_REQUEST_CODE)
          else -> routeByPurchaseState()
        }
        FALLBACK_REQUEST_CODE -> when {
          result.success -> finishWithResult(true)
          else -> routeByPurchaseState()
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    val app = application as App
    val strategy = app.subscriptionStrategy
    if (!initiated) {
      initiated = true
      when (strategy) {
        SubscriptionStrategy.SOLNEZO_HELP -> openSolneZo()
        SubscriptionStrategy.HELP_SOLNEZO -> openOnboarding()
        SubscriptionStrategy.SUBSCRIBE_SOLNEZO -> purchaseSku()
        SubscriptionStrategy.SUBSCRIBE_SOLNEZO_HELP -> purchaseSku()
        SubscriptionStrategy.SUBSCRIBE_HELP -> purchaseSku()
        SubscriptionStrategy.SUBSCRIBE_HELP_SOLNEZO -> purchaseSku()
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.apply {
      putBoolean("initiated", initiated)
    }
    super.onSaveInstanceState(outState)
  }

  companion object {
    private const val SUBSCRIPTION_REQUEST_CODE = 23432
    private const val BUY_WALL_REQUEST_CODE = 23433
    private const val ONBOARDING_REQUEST_CODE = 23434
    private const val FALLBACK_REQUEST_CODE = 23435
    private const val TAG = "LocalDating"

    /**
     * The fallback extra is added only when given; otherwise onCreate reads null and skips the
     * fallback purchase.
     */
    fun createIntent(context: Context, skuId: String, fallbackSkuId: String? = null): Intent =
      Intent(context, SubscribeActivity::class.java).apply {
        putExtra("sku_id", skuId)
        if (fallbackSkuId != null) {
          putExtra("fallback_sku_id", fallbackSkuId)
        }
      }
  }
}
