/*
 * Checks ParsedRules, which reads keep-rule files into ExistingRule objects, attribute flags and
 * warnings. Parse failures must be RuleParseException messages of the form file:line: text. The
 * error helper strips the temporary directory from the message, so expected strings start with
 * rules.pro. The other tests check which directives become rules and which only warn, and how
 * -keepattributes patterns set each attribute flag.
 */
package com.android.tools.r8.assistant.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParsedRulesTest {

  @TempDir Path dir;

  private ParsedRules parse(String... lines) throws IOException, RuleParseException {
    return ParsedRules.parse(List.of(TestLogs.write(dir, "rules.pro", lines)));
  }

  private String error(String... lines) {
    // assertThrows fails the test if parsing succeeds, so every call of this helper expects an
    // error.
    return assertThrows(RuleParseException.class, () -> parse(lines))
        .getMessage()
        .replace(dir.resolve("rules.pro").toString(), "rules.pro");
  }

  @Test
  void errorsNameTheFileAndLine() {
    assertEquals("rules.pro:1: expected a directive such as -keep, found 'keep'", error("keep class a.B"));
    assertEquals("rules.pro:2: unknown modifier 'allowfoo' of -keep", error("", "-keep,allowfoo class a.B"));
    assertEquals(
        "rules.pro:1: expected class, interface, enum or @interface, found 'a.B'", error("-keep a.B"));
    assertEquals("rules.pro:1: invalid class name 'a.B<T>'", error("-keep class a.B<T>"));
    assertEquals("rules.pro:3: expected ';', found '}'", error("-keep class a.B {", "  int count", "}"));
    // Reaching the end of the file inside braces reports the last line read, 2.
    assertEquals("rules.pro:2: unexpected end of the file", error("-keep class a.B {", "  int count;"));
    assertEquals(
        "rules.pro:1: unexpected 'a.C' after the class specification", error("-keep class a.B a.C"));
  }

  @Test
  void readsClassSpecificationsAndPassesOverOtherDirectives() throws Exception {
    // -dontwarn and -assumenosideeffects give no rule and no warning, the unknown -frobnicate only
    // warns, so exactly one rule results.
    ParsedRules parsed =
        parse(
            "-dontwarn a.** # a comment",
            "-assumenosideeffects class a.Log { void d(...); }",
            "-frobnicate a.B",
            "-keepnames,allowobfuscation @a.Keep !interface a.B, a.C* extends a.Base {",
            "  public !static *** get*(int, ...);",
            "  <init>(...);",
            "}");
    assertEquals(
        List.of(dir.resolve("rules.pro") + ":3: unknown directive -frobnicate, passed over."),
        parsed.warnings);
    assertEquals(1, parsed.rules.size());
    CoverageChecker.ExistingRule rule = parsed.rules.get(0);
    assertEquals(List.of(true, true, "a.Keep", "!interface"),
        List.of(rule.allowShrinking, rule.allowObfuscation, rule.annotation, rule.classType));
    // text holds only the header line, not the member lines that follow it.
    assertEquals("-keepnames,allowobfuscation @a.Keep !interface a.B, a.C* extends a.Base {", rule.text);
    CoverageChecker.MemberSpec method = rule.members.get(0);
    // Modifiers keep their negation, *** and get* stay as wildcards, and '...' is kept as a
    // parameter entry.
    assertEquals(
        List.of(List.of("public", "!static"), "***", "get*", List.of("int", "...")),
        List.of(method.modifiers, method.type, method.name, method.parameters));
    assertEquals(List.of("<init>", List.of("...")), List.of(rule.members.get(1).name, rule.members.get(1).parameters));
  }

  @Test
  void keepAttributesReadsWildcardsAndNegations() throws Exception {
    ParsedRules.Attributes annotations = parse("-keepattributes *Annotation*,InnerClasses").attributes;
    // *Annotation* sets both runtime annotation flags and InnerClasses is named, but
    // EnclosingMethod and Signature stay unset.
    assertEquals(
        List.of(true, false, false, true, true),
        List.of(annotations.innerClasses, annotations.enclosingMethod, annotations.signature,
            annotations.runtimeVisibleAnnotations, annotations.runtimeVisibleParameterAnnotations));
    // !Signature placed before * keeps Signature out of the wildcard while every other attribute
    // is set.
    ParsedRules.Attributes allButSignature = parse("-keepattributes !Signature,*", "-keep class a.B").attributes;
    assertEquals(
        List.of(true, true, false, true),
        List.of(allButSignature.innerClasses, allButSignature.enclosingMethod, allButSignature.signature,
            allButSignature.runtimeVisibleAnnotations));
    // A bare -keepattributes with no list still leaves signature set to true.
    assertEquals(true, parse("-keepattributes").attributes.signature);
  }
}
