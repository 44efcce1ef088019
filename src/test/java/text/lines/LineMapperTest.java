/*
 * Checks LineMapper's line arithmetic on a text with an empty middle line and an empty last line,
 * and on the empty text.
 */
package text.lines;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LineMapperTest {
    // Lines "ab" (offsets 0-2), "" (3), "cde" (4-7) and a final empty line (8).
    private final LineMapper lines = new LineMapper("ab\n\ncde\n");

    @Test
    public void lineStartAndEnd() {
        // Any offset in a line, its end included, gives that line's bounds: 1 gives 0 and 2, while
        // 5 and 6 give 4 and 7.
        assertEquals(0, lines.lineStart(1));
        assertEquals(2, lines.lineEnd(1));
        assertEquals(3, lines.lineStart(3));
        assertEquals(3, lines.lineEnd(3));
        assertEquals(4, lines.lineStart(6));
        assertEquals(7, lines.lineEnd(5));
        assertEquals(8, lines.lineStart(8));
        assertEquals(8, lines.lineEnd(8));
    }

    @Test
    public void previousAndNextLineKeepTheColumnWhereTheyCan() {
        // From 6, column 2 of cde, moving up clips to the empty line at 3 and moving down clips to
        // the final empty line at 8. The first line going up and the last going down stay put.
        assertEquals(1, lines.offsetToPrevLine(1));
        assertEquals(0, lines.offsetToPrevLine(3));
        assertEquals(3, lines.offsetToPrevLine(6));
        assertEquals(4, lines.offsetToPrevLine(8));

        assertEquals(3, lines.offsetToNextLine(1));
        assertEquals(4, lines.offsetToNextLine(3));
        assertEquals(8, lines.offsetToNextLine(6));
        assertEquals(8, lines.offsetToNextLine(8));

        LineMapper empty = new LineMapper("");
        assertEquals(0, empty.offsetToNextLine(0));
        assertEquals(0, empty.offsetToPrevLine(0));
    }
}
