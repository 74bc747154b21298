// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener, under the name the code imports (the same type as g5.o_2).
package ads

typealias RewardListener = g5.o_2
