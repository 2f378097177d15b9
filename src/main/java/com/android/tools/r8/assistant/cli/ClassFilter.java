/*
 * Compiles a comma-separated keep-rule name filter into regular expressions, and builds a matcher
 * that tests a ClassReference's type name against them in order. parse checks each item against
 * the allowed characters, turns its wildcards into a regex with toRegex, and records whether the
 * item was negated. The matcher returns the verdict of the first pattern that matches.
 * CoverageChecker also calls toRegex directly, for member names and types.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.graph.ClassReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A class-name filter in keep rule syntax: {@code ?} matches one character and {@code *} any part
 * of a name, neither across a package separator, but a lone {@code *} is any class; {@code **}
 * matches any part of a name; a leading
 * {@code !} negates a pattern; in a comma-separated list the first pattern that matches decides,
 * and a name that none matches is rejected.
 */
final class ClassFilter {

  interface Resolver {
    /** The class that a type name names, or null when it is not a class name. */
    ClassReference resolve(String name);
  }

  interface Matcher {
    boolean matches(ClassReference reference);
  }

  private static final Pattern VALID_PATTERN = Pattern.compile("[\\p{javaJavaIdentifierPart}.*?]+");
  private static final Pattern CLASS_NAME =
      Pattern.compile("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*"
          + "(\\.\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)*");

  final Resolver resolver =
      name -> CLASS_NAME.matcher(name).matches() ? new ClassReference(name) : null;
  final Matcher matcher;

  private ClassFilter(Matcher matcher) {
    this.matcher = matcher;
  }

  /** The filter for the text; a malformed pattern puts a message into errors. */
  static ClassFilter parse(String text, List<String> errors) {
    List<Pattern> patterns = new ArrayList<>();
    List<Boolean> negated = new ArrayList<>();
    // The -1 limit keeps empty items, so "a.B," or "a.B,,c.D" yields an empty pattern that
    // VALID_PATTERN rejects, and the whole text then gives null.
    for (String item : text.split(",", -1)) {
      String pattern = item.trim();
      // This list stays parallel to patterns: index i of both describes the same item.
      negated.add(pattern.startsWith("!"));
      pattern = pattern.startsWith("!") ? pattern.substring(1) : pattern;
      if (!VALID_PATTERN.matcher(pattern).matches()) {
        errors.add("Invalid class pattern for --class: " + text);
        return null;
      }
      // As in keep rules, a lone * is any class, in any package.
      patterns.add(Pattern.compile(pattern.equals("*") ? ".*" : toRegex(pattern)));
    }
    return new ClassFilter(
        reference -> {
          for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).matcher(reference.getTypeName()).matches()) {
              // A negated pattern that matches rejects at once: for "!a.B,a.*", the name a.B gives
              // false and a.C gives true.
              return !negated.get(i);
            }
          }
          return false;
        });
  }

  static String toRegex(String pattern) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // A double star is taken whole, and both characters are consumed, so "a.**" becomes a, a
      // quoted dot and .*, which also matches a.b.C.
      if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
        regex.append(".*");
        i++;
      } else if (c == '*') {
        regex.append("[^.]*");
      } else if (c == '?') {
        regex.append("[^.]");
      } else {
        // Every other character is quoted, so a dot in the pattern matches only a dot.
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return regex.toString();
  }
}
