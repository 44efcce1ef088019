/*
 * Extends g_2 with one method, j, returning an OnBackPressedDispatcher.
 */
package c.a;

import androidx.activity.OnBackPressedDispatcher;

import c.k.g_2;

public interface c_2
    extends g_2 {
  OnBackPressedDispatcher j();
}
