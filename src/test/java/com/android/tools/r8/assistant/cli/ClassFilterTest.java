/*
 * Tests ClassFilter.parse against a fixed list of class names. Each name is resolved by the
 * filter's resolver and then checked by its matcher, so both parts are exercised together.
 */
package com.android.tools.r8.assistant.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class ClassFilterTest {

  /**
   * The names separate the wildcards: a prefix sibling (Bc), a nested class, a subpackage, another
   * package and a top-level class.
   */
  private static final List<String> NAMES =
      List.of("com.a.B", "com.a.Bc", "com.a.B$Inner", "com.a.b.C", "com.x.B", "Top");

  private static List<String> matching(String pattern) {
    ClassFilter filter = ClassFilter.parse(pattern, new ArrayList<>());
    return NAMES.stream()
        .filter(name -> filter.matcher.matches(filter.resolver.resolve(name)))
        .collect(Collectors.toList());
  }

  @Test
  void wildcardsFollowKeepRuleSyntax() {
    // A single * stays inside one package segment yet crosses '$', so com.a.B$Inner matches and
    // com.a.b.C does not. ** crosses dots as well.
    assertEquals(List.of("com.a.B", "com.a.Bc", "com.a.B$Inner"), matching("com.a.*"));
    assertEquals(List.of("com.a.B", "com.a.Bc", "com.a.B$Inner", "com.a.b.C"), matching("com.a.**"));
    assertEquals(List.of("com.a.B", "com.x.B"), matching("com.?.B"));
    assertEquals(List.of("Top"), matching("T*"));
  }

  @Test
  void firstMatchingPatternDecides() {
    // A negation placed first excludes Bc before com.a.** can admit it. Placed last, it never
    // applies, because com.a.** has already matched.
    assertEquals(List.of("com.a.B", "com.a.B$Inner", "com.a.b.C"), matching("!com.a.Bc,com.a.**"));
    assertEquals(List.of("com.a.B", "com.a.Bc", "com.a.B$Inner", "com.a.b.C"), matching("com.a.**,!com.a.Bc"));
    // A filter made only of negations matches nothing, because no pattern ever admits a name.
    assertEquals(List.of(), matching("!com.x.**"));
  }

  @Test
  void malformedPatternsAndNamesAreRejected() {
    List<String> errors = new ArrayList<>();
    // A trailing comma leaves an empty pattern, so parsing fails, and the error repeats the whole
    // --class value.
    assertNull(ClassFilter.parse("com.a.**,", errors));
    assertEquals(List.of("Invalid class pattern for --class: com.a.**,"), errors);
    ClassFilter filter = ClassFilter.parse("**", errors);
    // The resolver returns null for text that is not a class name, even when the pattern is **.
    assertNull(filter.resolver.resolve("com.a.B(int)"));
    assertNull(filter.resolver.resolve("com..B"));
  }
}
