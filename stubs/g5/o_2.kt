// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (the code also names it ads.RewardListener).
package g5

import rewards.Reward

interface o_2 {
    fun onRewarded(reward: Reward)
}
