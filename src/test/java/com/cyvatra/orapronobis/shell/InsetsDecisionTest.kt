/*
 * Pins InsetsDecision.compute to two worked cases: one with every inset set, and one with a zero
 * top where the top margin comes out as 70.
 */
package com.cyvatra.orapronobis.shell

import org.junit.Assert.assertEquals
import org.junit.Test

class InsetsDecisionTest {

    @Test
    fun eachSideTakesItsInsetTheLargerBottomWinsAndAZeroTopFallsBackToTheStatusBar() {
        assertEquals(InsetsDecision.Margins(30, 63, 12, 126), InsetsDecision.compute(63, 40, 30, 12, 126, 70))
        assertEquals(InsetsDecision.Margins(0, 70, 0, 48), InsetsDecision.compute(0, 48, 0, 0, 0, 70))
    }
}
