/*
 * Checks that StringInterner returns one shared String for equal text taken from any char range,
 * and that another text landing in the same slot replaces it.
 */
package text.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StringInternerTest {

    @Test
    public void equalTextGivesTheSameInstanceUntilACollisionReplacesTheSlot() {
        StringInterner interner = new StringInterner();
        char[] text = "xkeyx".toCharArray();
        // Offset 1 and length 3 take "key" out of "xkeyx".
        String first = interner.intern(text, 1, 3);
        assertEquals("key", first);
        assertSame(first, interner.intern("key".toCharArray(), 0, 3));
        // "Aa" and "BB" have the same hash, so they share a slot.
        String aa = interner.intern("Aa".toCharArray(), 0, 2);
        interner.intern("BB".toCharArray(), 0, 2);
        assertNotSame(aa, interner.intern("Aa".toCharArray(), 0, 2));
    }
}
