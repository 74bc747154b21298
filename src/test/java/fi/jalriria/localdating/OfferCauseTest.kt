/*
 * Checks that OfferCause.resolve turns two offer causes into one, using five fixed pairs whose
 * expected results pin down which cause takes precedence.
 */
package fi.jalriria.localdating

import org.junit.Assert.assertEquals
import org.junit.Test

class OfferCauseTest {

    @Test
    fun resolvePrefersOwnPremiumThenOthersBoostThenSuperLikes() {
        assertEquals(OfferCause.PREMIUM, OfferCause.resolve(OfferCause.PREMIUM, OfferCause.BOOST))
        assertEquals(OfferCause.BOOST, OfferCause.resolve(OfferCause.SUPER_LIKED, OfferCause.BOOST))
        assertEquals(OfferCause.SUPER_LIKED_BY, OfferCause.resolve(OfferCause.SUPER_LIKED, OfferCause.SUPER_LIKED))
        assertEquals(OfferCause.SUPER_LIKED, OfferCause.resolve(OfferCause.SUPER_LIKED, OfferCause.REGULAR))
        // With the first pair's causes swapped, the result is neither cause but REGULAR, so the
        // order of the arguments matters.
        assertEquals(OfferCause.REGULAR, OfferCause.resolve(OfferCause.BOOST, OfferCause.PREMIUM))
    }
}
