/*
 * Holds four int constants, each assigned once in a static initializer.
 */
package c.b;

public final class i_2 {
  public static final int a;
  public static final int b;
  public static final int c;
  public static final int d;

  static {
    a = 2131558404;
    b = 2131558647;
    c = 2131558659;
    d = 2131558660;
  }
}
