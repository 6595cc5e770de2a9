/*
 * Tests combinations on bar sets given as 9-bit masks, bit 0 being bar 1. A combination is one bar
 * or two different bars, listed single bar first and then pairs by their smaller bar; 12 has no
 * (6,6) because each bar is used once. isInCombinations takes a 0-based index: 2 is bar 3, found
 * in (3,4), and 7 is bar 8, in no combination for 7.
 */
package ca.solnefen.closethebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BarCombinatorTest {
	@Test
	public void combinationsUseOpenBarsOnly() {
		boolean[] all = BarCombinator.getBarsFromInt(0x1FF);
		assertEquals("(7) (1,6) (2,5) (3,4) ", BarCombinator.getCombinationsString(all, 7));
		assertEquals("(3,9) (4,8) (5,7) ", BarCombinator.getCombinationsString(all, 12));
		// Bars 1..8 closed: 10 is 1+9 only, and 1 is closed.
		assertTrue(BarCombinator.getCombinations(BarCombinator.getBarsFromInt(0x100), 10).isEmpty());
		assertTrue(BarCombinator.isInCombinations(BarCombinator.getCombinations(all, 7), 2));
		assertFalse(BarCombinator.isInCombinations(BarCombinator.getCombinations(all, 7), 7));
		assertFalse(BarCombinator.isInCombinations(null, 0));
	}
}
