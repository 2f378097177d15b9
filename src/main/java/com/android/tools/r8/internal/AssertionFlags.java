/*
 * Holds a static assertionsOff flag shared by all users of the class.
 */
package com.android.tools.r8.internal;

public abstract class AssertionFlags {
  public static boolean assertionsOff;

  static {
    System.currentTimeMillis();
  }
}
