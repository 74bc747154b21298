/*
 * Lists the reasons an offer can be shown, each with a priority value and a label string resource.
 * resolve merges both sides' causes into one.
 */
package fi.jalriria.localdating

import resources.DrawableRes
import resources.StringIds

enum class OfferCause (val priority: Int, val labelRes: Int){
    REGULAR(0, StringIds.offer_regular),
    BOOST(DrawableRes.boost, StringIds.offer_boost),
    SUPER_LIKED(DrawableRes.super_like, StringIds.offer_super_liked),
    PREMIUM(DrawableRes.premium, StringIds.offer_premium),
    SUPER_LIKED_BY(DrawableRes.super_like, StringIds.offer_super_liked_by),
    GUIDE(DrawableRes.premium, StringIds.offer_guide);

    companion object {
        /**
         * The checks run in a fixed order. Own PREMIUM wins, then the other's BOOST, then the
         * other's SUPER_LIKED (shown as SUPER_LIKED_BY), then own SUPER_LIKED. For example, own
         * SUPER_LIKED against other BOOST gives BOOST. GUIDE is never returned.
         */
        fun resolve(ownOfferCause: OfferCause, otherOfferCause: OfferCause): OfferCause {
            return if (ownOfferCause==PREMIUM) {
                PREMIUM
            } else if (otherOfferCause==BOOST) {
                BOOST
            } else if (otherOfferCause==SUPER_LIKED) {
                SUPER_LIKED_BY
            } else if (ownOfferCause==SUPER_LIKED) {
                SUPER_LIKED
            } else {
                REGULAR
            }

        }
    }
}
