package text.lines;

import java.util.ArrayList;

/**
 * Class, that can map offsets to document into line start, end, previous
 * and next
 */
public class LineMapper {
  /**
   * Array containing lengths of the lines
   *
   * 0 index stands for first line of file and etc.
   */
  public final ArrayList<Integer> lineLengths = new ArrayList<>();

  /**
   * Init from text
   *
   * We split text by \n char and remove it from length (i.e. we do not
   * count it in)
   */
  public LineMapper(String text) {
    // A limit of -1 keeps trailing empty strings, so a final "\n" adds an empty last line, and ""
    // yields one line of length 0.
    String[] lines = text.split("\n", -1);
    // Each line takes length + 1 offsets, the extra one for the '\n' that was split off. For
    // "ab\ncde" the lengths are [2, 3] and line 1 starts at offset 3.
    for (int i = 0, linesLength = lines.length; i < linesLength; i++) {
      lineLengths.add(lines[i].length());
    }
  }

  /**
   * Get offset of line, next to the one, that was given
   */
  public int offsetToNextLine(int offset) {
    int lineNum = 0;
    int remainingOffset = offset;
    // An offset equal to a line's length counts as that line's end, not as the start of the next
    // line.
    for (int length : lineLengths) {
      if (remainingOffset <= length) break;
      lineNum++;
      remainingOffset -= length + 1;
    }

    // Return same offset if last line
    if (lineNum == lineLengths.size() - 1) return offset;

    int res = 0;

    // Sums lengths plus newlines of lines up to lineNum, giving the start offset of the following
    // line.
    for (int i = 0; i < lineNum + 1; i++) {
      res += lineLengths.get(i) + 1;
    }

    // Keeps the column but clamps it to the next line's length. In "ab\ncde", offset 1 moves to 3
    // + 1 = 4.
    res += lineLengths.get(lineNum + 1) < remainingOffset ?
        lineLengths.get(lineNum + 1) :
        remainingOffset;

    return res;
  }

  /**
   * Get offset of the end of current line
   */
  public int lineEnd(int offset) {
    int res = 0;

    for (int length : lineLengths) {
      // With [2, 3], an offset of 4 passes line 0 (4 > 2), leaves 1, and then ends at 3 + 3 = 6.
      if (offset <= length) {
        res += length;
        break;
      }

      res += length + 1;
      offset -= length + 1;
    }

    return res;
  }

  /**
   * Get offset of the beginning of current line
   */
  public int lineStart(int offset) {
    int remainingOffset = offset;
    int res = 0;

    for (int length : lineLengths) {
      // Uses the same rule as lineEnd, so an offset at a line's end maps to that line's start.
      if (remainingOffset <= length) break;
      res += length + 1;
      remainingOffset -= length + 1;
    }

    return res;
  }

  /**
   * Get offset of line, previous to the current one
   *
   * Returns same offset if called on first line
   */
  public int offsetToPrevLine(int offset) {
    int lineNum = 0;
    int remainingOffset = offset;
    for (int length : lineLengths) {
      if (remainingOffset <= length) break;
      lineNum++;
      remainingOffset -= length + 1;
    }

    // Return same offset if first line
    if (lineNum == 0) return offset;

    int res = 0;

    // Stops one line short, so res is the start offset of the previous line.
    for (int i = 0; i < lineNum - 1; i++) {
      res += lineLengths.get(i) + 1;
    }

    // The column is clamped to the previous line's length. In "abcd\nxy", offset 8 (column 3)
    // moves to 2.
    res += lineLengths.get(lineNum - 1) < remainingOffset ?
        lineLengths.get(lineNum - 1) :
        remainingOffset;

    return res;
  }
}
