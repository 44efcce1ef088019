/*
 * Checks TextDiff.between on single edits. Each case gives what was added and where, and what was
 * removed and where; empty text at 0 means nothing on that side.
 */
package text.diff;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextDiffTest {
    private static void assertDiff(String added, int addedPosition, String removed, int removedPosition, TextDiff diff) {
        assertEquals(added, diff.getAdded().toString());
        assertEquals(addedPosition, diff.getAddedPosition());
        assertEquals(removed, diff.getRemoved().toString());
        assertEquals(removedPosition, diff.getRemovedPosition());
    }

    @Test
    public void findsTheOneEdit() {
        // abc to abXc adds X at 2; abcdef to abef removes cd starting at 2.
        assertDiff("X", 2, "", 0, TextDiff.between("abc", "abXc"));
        assertDiff("", 0, "b", 1, TextDiff.between("abc", "ac"));
        assertDiff("", 0, "cd", 2, TextDiff.between("abcdef", "abef"));
        // A change that keeps the length reports only what was removed.
        assertDiff("", 0, "b", 1, TextDiff.between("abc", "aXc"));
    }
}
