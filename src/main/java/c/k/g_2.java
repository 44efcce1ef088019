package c.k;

/**
 * Declares no members; c.a.c_2 extends it.
 */
public interface g_2 {
}
