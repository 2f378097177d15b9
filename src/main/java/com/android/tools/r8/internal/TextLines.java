/*
 * Joins lines with "\n", so joinLines("a", "b") gives "a\nb".
 */
package com.android.tools.r8.internal;

public final class TextLines {

  private TextLines() {}

  /** Joins the lines with line breaks, without a break after the last one. */
  public static String joinLines(String... lines) {
    return String.join("\n", lines);
  }
}
