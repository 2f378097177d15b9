/*
 * Exposes five int accessors for a range: lower, upper, step, base and count.
 */
package com.android.tools.r8.internal;

public interface IntRange {
  int getLower();

  int getStep();

  int getUpper();

  int getBase();

  int getCount();
}
