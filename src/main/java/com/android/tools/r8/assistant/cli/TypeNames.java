/*
 * Normalizes the many spellings of a type found in logs into a dotted binary class name. It also
 * holds the primitive names and platform package prefixes that other code uses to skip types
 * needing no rules.
 */
package com.android.tools.r8.assistant.cli;

import java.util.List;
import java.util.Set;

/** Turns the type names that logs hold into class names such as {@code com.example.Outer$Inner}. */
final class TypeNames {

  static final Set<String> PRIMITIVES =
      Set.of("boolean", "byte", "char", "short", "int", "long", "float", "double", "void");

  /** Packages of the platform, whose classes need no keep rules. */
  static final List<String> EXCLUDED_PREFIXES =
      List.of("java.", "javax.", "jdk.", "sun.", "android.", "dalvik.");

  private TypeNames() {}

  /**
   * The class that a binary name ({@code com.a.B}, {@code com/a/B}), a descriptor ({@code
   * Lcom/a/B;}), an array type ({@code [Lcom.a.B;}, {@code com.a.B[]}) or a parameterized type
   * ({@code com.a.B<com.a.C>}) names; null for a primitive type or an empty name.
   */
  static String toClassName(String name) {
    if (name == null) {
      return null;
    }
    String type = name.trim();
    // Type arguments are cut first, so "com.a.B<com.a.C>" becomes "com.a.B".
    int generic = type.indexOf('<');
    if (generic >= 0) {
      type = type.substring(0, generic);
    }
    // Source-style array suffixes are stripped repeatedly, so "com.a.B[][]" becomes "com.a.B".
    while (type.endsWith("[]")) {
      type = type.substring(0, type.length() - 2);
    }
    if (type.startsWith("[")) {
      // For a descriptor array, only what follows the last '[' is kept, so "[[Lcom/a/B;" becomes
      // "Lcom/a/B;".
      type = type.substring(type.lastIndexOf('[') + 1);
      if (!type.startsWith("L")) {
        // An array of a primitive type, such as [I.
        return null;
      }
    }
    if (type.startsWith("L") && type.endsWith(";")) {
      type = type.substring(1, type.length() - 1);
    }
    if (type.isEmpty() || PRIMITIVES.contains(type)) {
      return null;
    }
    // Slashes become dots, and '$' is left as is, so "com/a/Outer$Inner" becomes
    // "com.a.Outer$Inner".
    return type.replace('/', '.');
  }

  static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
