/*
 * Declares an empty public class with no fields or methods.
 */
package text.lines.extra;

public class Placeholder {
}
