/*
 * Tests the locale-dependent distance helpers: which locales count in kilometres, how stored
 * distances scale to kilometres or miles and back, and how formatting shows whole units.
 */
package app.dating.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UnitsKtTest {

    private val finland = Locale("fi", "FI")

    @Test
    fun onlyUsAndGbUseMiles() {
        assertTrue(finland.usesKilometers())
        // A bare language tag with no country still gets kilometres.
        assertTrue(Locale("en").usesKilometers())
        assertFalse(Locale.US.usesKilometers())
        assertFalse(Locale.UK.usesKilometers())
    }

    @Test
    fun storedUnitsConvertBothWaysPerLocale() {
        // A stored 0.5 is 50 km or 30 mi, so one stored unit is 100 km or 60 mi.
        assertEquals(50f, finland.unitsToLocale(0.5f), 0.001f)
        assertEquals(30f, Locale.US.unitsToLocale(0.5f), 0.001f)
        assertEquals(0.5f, finland.localeToUnits(50f), 0.001f)
        assertEquals(0.5f, Locale.US.localeToUnits(30f), 0.001f)
    }

    @Test
    fun formattingTruncatesToWholeUnits() {
        val context = RuntimeEnvironment.getApplication()
        // 0.999 becomes 99.9 km, which is cut to 99 rather than rounded up to 100.
        assertEquals("99 km", finland.formatUnits(context, 0.999f))
        assertEquals("30 mi", Locale.US.formatUnits(context, 0.5f))
    }
}
