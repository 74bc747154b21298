// Stand-in for Google Mobile Ads' RewardItem.
package com.google.android.gms.ads.rewarded

class RewardItem(private val rewardAmount: Int) {

    val amount: Int
        get() = rewardAmount

    override fun toString(): String = "Reward[amount=$rewardAmount]"
}
