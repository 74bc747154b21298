// Stand-in for Google Mobile Ads' RewardItem.
package rewards

class Reward(private val rewardAmount: Int) {

    // getAmount
    fun amount(): Int = rewardAmount

    override fun toString(): String = "Reward[amount=$rewardAmount]"
}
