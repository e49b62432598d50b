/*
 * Checks OssiTarget.parseFields, which splits a tab-separated line into a row array starting at a
 * given index and returns the next free index.
 */
package com.jaltatia.eagle.device.ossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OssiTargetTest {

    @Test
    public void fieldsSplitOnTabsWithBlanksKept() {
        String[] row = new String[6];
        // "a\t\tb" gives "a", "" and "b" in places 0 to 2, so 3 comes back.
        assertEquals(3, OssiTarget.parseFields("a\t\tb", row, 0));
        // The trailing tab gives an empty last field, so places 3 and 4 are filled and place 5
        // stays null.
        assertEquals(5, OssiTarget.parseFields("c\t", row, 3));
        assertArrayEquals(new String[] { "a", "", "b", "c", "", null }, row);

        String[] full = new String[2];
        // Only two places exist, so "z" is dropped.
        OssiTarget.parseFields("x\ty\tz", full, 0);
        assertArrayEquals(new String[] { "x", "y" }, full);
    }
}
