/*
 * Computes a single contiguous insertion or removal between two character sequences by stripping
 * their common prefix and suffix, and exposes the result through public fields and getters.
 */
package text.diff;

public class TextDiff {
  public CharSequence added;
  public int addedPosition;
  public CharSequence removed;
  public int removedPosition;

  public TextDiff(
      int addedPosition,
      CharSequence added,
      int removedPosition,
      CharSequence removed) {
    this.added = added;
    this.addedPosition = addedPosition;
    this.removed = removed;
    this.removedPosition = removedPosition;
  }

  /**
   * Create diff between elements of same value of different length
   */
  public static TextDiff between(CharSequence previous, CharSequence current) {
    int prevLength = previous.length();
    int curLength = current.length();
    int index = 0;
    int diff = 0;
    // Equal lengths count as a removal, so only the removed text and position are filled in.
    boolean wasInsertion = prevLength < curLength;
    // Bounds both scans by the shorter length so charAt stays in range.
    int maxSearch = wasInsertion ? previous.length() : current.length();

    while (index < maxSearch) {
      if (previous.charAt(index) != current.charAt(index)) {
        break;
      }

      index++;
    }

    int startDiff = index;

    // Suffix matching stops at maxSearch minus the prefix, so prefix and suffix never overlap in
    // the shorter sequence.
    for (int i = 1; i <= maxSearch - startDiff; i++) {
      if (previous.charAt(previous.length() - i)
        == current.charAt(current.length() - i)
      ) {
        diff++;
      } else {
        break;
      }
    }

    // Example: "abc" to "abXc" gives prefix 2 and suffix 1, so added is "X" at position 2.
    return new TextDiff(
      wasInsertion ? startDiff : 0, // add index
      wasInsertion ? current.subSequence(startDiff, current.length() - diff) : "",
      wasInsertion ? 0 : startDiff, // remove index
      wasInsertion ? "" : previous.subSequence(startDiff, previous.length() - diff));
  }

  public CharSequence getAdded() {
    return added;
  }

  public int getAddedPosition() {
    return addedPosition;
  }

  public int getRemovedPosition() {
    return removedPosition;
  }

  public CharSequence getRemoved() {
    return removed;
  }

  @Override
  public String toString() {
    return added != ""
      ? String.format("Added %s to %d position", added, addedPosition)
      : String.format("Removed %s from %d position", removed, removedPosition);
  }
}
