/*
 * Pins the sign convention of compareVersionStrings: 1 when the first version is lower, -1 when
 * higher, 0 when equal. Parts compare as numbers, so 2 against 10 gives 1. A missing part equals
 * 0, and a part that isn't a number counts as 0.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void comparesPartsAsNumbersWithLowerFirstGivingOne() {
        assertEquals(1, VersionComparator.compareVersionStrings("1.2.0", "1.10.0"));
        assertEquals(-1, VersionComparator.compareVersionStrings("2.0.0", "1.9.9"));
        assertEquals(0, VersionComparator.compareVersionStrings("3.3", "3.3.0"));
    }

    @Test
    public void aPartThatIsNoNumberCountsAsZero() {
        // The part 3-beta counts as 0 and so matches 1.2.0, and x counts as 0, which is below 1.
        assertEquals(0, VersionComparator.compareVersionStrings("1.2.3-beta", "1.2.0"));
        assertEquals(1, VersionComparator.compareVersionStrings("2.x.7", "2.1.0"));
    }
}
