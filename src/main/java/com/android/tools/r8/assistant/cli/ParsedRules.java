/*
 * Reads keep rule files with a small recursive-descent parser. read splits each file into tokens,
 * remembers the line of each token, and dispatches on each directive. parseKeep and its helpers
 * consume tokens through peek, take, word and expect, which share the cursor next. Keep rules
 * become ExistingRule objects with class filters and member specifications, -keepattributes sets
 * the Attributes flags, and other directives are skipped. The per-file fields are reset for each
 * path, while rules, warnings and attributes gather over all files in the order given; a syntax
 * error stops parsing with a RuleParseException that names the file and line.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.graph.ClassReference;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The keep rules of existing rule files: -keep, -keepclassmembers, -keepclasseswithmembers and
 * -keepnames with their modifiers, and what -keepattributes keeps. Other directives are passed
 * over, unknown ones with a warning.
 */
final class ParsedRules {

  /** Whether -keepattributes keeps each attribute that suggest may ask for. */
  static final class Attributes {
    boolean innerClasses;
    boolean enclosingMethod;
    boolean signature;
    boolean runtimeVisibleAnnotations;
    boolean runtimeVisibleParameterAnnotations;
  }

  private static final Pattern TOKEN = Pattern.compile("[{}();,]|[^\\s{}();,]+");
  private static final Set<String> KEEP_DIRECTIVES =
      Set.of("-keep", "-keepclassmembers", "-keepclasseswithmembers", "-keepnames");
  private static final Set<String> KEEP_MODIFIERS =
      Set.of(
          "allowshrinking",
          "allowobfuscation",
          "allowoptimization",
          "allowaccessmodification",
          "allowrepackage",
          "includedescriptorclasses",
          "includecode");
  private static final Set<String> OTHER_DIRECTIVES =
      Set.of(
          "-adaptclassstrings",
          "-adaptresourcefilecontents",
          "-adaptresourcefilenames",
          "-allowaccessmodification",
          "-applymapping",
          "-assumenosideeffects",
          "-assumevalues",
          "-checkdiscard",
          "-dontnote",
          "-dontobfuscate",
          "-dontoptimize",
          "-dontpreverify",
          "-dontshrink",
          "-dontusemixedcaseclassnames",
          "-dontwarn",
          "-flattenpackagehierarchy",
          "-if",
          "-ignorewarnings",
          "-include",
          "-keepclasseswithmembernames",
          "-keepclassmembernames",
          "-keeppackagenames",
          "-keepparameternames",
          "-optimizationpasses",
          "-optimizations",
          "-printconfiguration",
          "-printmapping",
          "-printseeds",
          "-printusage",
          "-renamesourcefileattribute",
          "-repackageclasses",
          "-verbose",
          "-whyareyoukeeping");
  private static final Set<String> CLASS_TYPES =
      Set.of("class", "interface", "!interface", "enum", "!enum", "@interface", "!@interface");
  private static final Set<String> MEMBER_MODIFIERS =
      Set.of(
          "public", "private", "protected", "static", "final", "volatile", "transient",
          "synchronized", "native", "abstract", "strictfp", "synthetic", "bridge", "varargs");

  /**
   * Filled across all files, in file order and then in line order.
   */
  final List<CoverageChecker.ExistingRule> rules = new ArrayList<>();
  final List<String> warnings = new ArrayList<>();
  final Attributes attributes = new Attributes();

  // The file being read: its lines without comments, its tokens with their line numbers, and the
  // index of the next token.
  private Path file;
  private final List<String> lines = new ArrayList<>();
  private final List<String> tokens = new ArrayList<>();
  private final List<Integer> tokenLines = new ArrayList<>();
  private int next;

  /**
   * An exception in any file ends the call without a result, even if earlier files were read.
   */
  static ParsedRules parse(List<Path> paths) throws IOException, RuleParseException {
    ParsedRules parsed = new ParsedRules();
    for (Path path : paths) {
      parsed.read(path);
    }
    return parsed;
  }

  private void read(Path path) throws IOException, RuleParseException {
    // The per-file state is reset so that token indexes and line numbers refer to this file only.
    file = path;
    lines.clear();
    tokens.clear();
    tokenLines.clear();
    next = 0;
    for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
      int comment = line.indexOf('#');
      // Everything from '#' on is a comment; the line is always kept, even when empty, so a list
      // index plus one is always the line number.
      lines.add((comment < 0 ? line : line.substring(0, comment)).strip());
      Matcher matcher = TOKEN.matcher(lines.get(lines.size() - 1));
      while (matcher.find()) {
        tokens.add(matcher.group());
        // After the add, lines.size() is the 1-based number of the current line.
        tokenLines.add(lines.size());
      }
    }
    while (next < tokens.size()) {
      int line = tokenLines.get(next);
      String directive = take();
      if (KEEP_DIRECTIVES.contains(directive)) {
        rules.add(parseKeep(directive, line));
      } else if (directive.equals("-keepattributes")) {
        keepAttributes(line);
      } else if (!directive.startsWith("-")) {
        // A token outside any directive, such as a stray class name, is a syntax error rather than
        // a warning.
        throw error(line, "expected a directive such as -keep, found '" + directive + "'");
      } else {
        if (!OTHER_DIRECTIVES.contains(directive)) {
          // Known directives that do not keep classes are skipped without a warning.
          warnings.add(file + ":" + line + ": unknown directive " + directive + ", passed over.");
        }
        // Its arguments run up to the next directive; braces may hold member lists.
        int depth = 0;
        // A '-' token inside braces does not end the skipped arguments, because depth stays above
        // zero until the matching '}'.
        while (next < tokens.size() && (depth > 0 || !peek().startsWith("-"))) {
          String token = take();
          depth += token.equals("{") ? 1 : token.equals("}") ? -1 : 0;
        }
      }
    }
  }

  private CoverageChecker.ExistingRule parseKeep(String directive, int line)
      throws RuleParseException {
    CoverageChecker.ExistingRule rule =
        new CoverageChecker.ExistingRule(file + ":" + line, lines.get(line - 1), directive);
    // -keepnames allows shrinking from the start, and its modifiers can add more.
    rule.allowShrinking = directive.equals("-keepnames");
    // Modifiers follow the directive after commas, as in -keep,allowshrinking.
    while (",".equals(peek())) {
      take();
      String modifier = word();
      if (!KEEP_MODIFIERS.contains(modifier)) {
        throw error(line, "unknown modifier '" + modifier + "' of " + directive);
      }
      rule.allowShrinking |= modifier.equals("allowshrinking");
      rule.allowObfuscation |= modifier.equals("allowobfuscation");
    }
    rule.annotation = annotation();
    rule.classType = word();
    if (!CLASS_TYPES.contains(rule.classType)) {
      throw error(
          line, "expected class, interface, enum or @interface, found '" + rule.classType + "'");
    }
    rule.classNames = classNames();
    // extends and implements are treated alike; both fill the supertype filter.
    if ("extends".equals(peek()) || "implements".equals(peek())) {
      take();
      rule.extendsAnnotation = annotation();
      rule.extendsName = classNames();
    }
    if ("{".equals(peek())) {
      take();
      // Each member ends with its own ';', so this loop stops only at the closing brace; a missing
      // '}' ends in "unexpected end of the file".
      while (!"}".equals(peek())) {
        rule.members.add(member());
      }
      take();
    }
    // Only the next directive or the end of the file may follow the class specification.
    if (next < tokens.size() && !peek().startsWith("-")) {
      throw error(
          tokenLines.get(next), "unexpected '" + peek() + "' after the class specification");
    }
    return rule;
  }

  private CoverageChecker.MemberSpec member() throws RuleParseException {
    CoverageChecker.MemberSpec spec = new CoverageChecker.MemberSpec();
    spec.annotation = annotation();
    // A leading '!' is allowed on a modifier and stays in its text; in CoverageChecker, such a
    // modifier never holds.
    while (peek() != null && MEMBER_MODIFIERS.contains(peek().replaceFirst("^!", ""))) {
      spec.modifiers.add(take());
    }
    String word = word();
    // A * followed directly by ';' means all members, while a * followed by a name is a type
    // wildcard, as in "* get*();".
    if (word.equals("<fields>")
        || word.equals("<methods>")
        || word.equals("*") && ";".equals(peek())) {
      spec.name = word;
    } else if (word.equals("<init>")) {
      spec.name = word;
      spec.parameters = parameters();
    } else {
      spec.type = word;
      spec.name = word();
      if ("(".equals(peek())) {
        spec.parameters = parameters();
      }
    }
    expect(";");
    return spec;
  }

  private List<String> parameters() throws RuleParseException {
    expect("(");
    List<String> parameters = new ArrayList<>();
    if (")".equals(peek())) {
      take();
      return parameters;
    }
    // Each parameter is one word, so "..." or a wildcard type is read like any type name.
    parameters.add(word());
    while (",".equals(peek())) {
      take();
      parameters.add(word());
    }
    expect(")");
    return parameters;
  }

  /** The attributes up to the next directive, a comma list of names with wildcards and !. */
  private void keepAttributes(int line) throws RuleParseException {
    StringBuilder filter = new StringBuilder();
    // Tokens are joined without spaces, and commas are tokens of their own, so "Signature,
    // InnerClasses" gives "Signature,InnerClasses".
    while (next < tokens.size() && !peek().startsWith("-")) {
      filter.append(take());
    }
    // Without a filter, every attribute is kept.
    ClassFilter names =
        ClassFilter.parse(filter.length() == 0 ? "**" : filter.toString(), new ArrayList<>());
    if (names == null) {
      throw error(line, "invalid attribute filter '" + filter + "'");
    }
    // With |=, several -keepattributes directives, in one file or several, add up, and no
    // directive can clear a flag.
    attributes.innerClasses |= keeps(names, "InnerClasses");
    attributes.enclosingMethod |= keeps(names, "EnclosingMethod");
    attributes.signature |= keeps(names, "Signature");
    attributes.runtimeVisibleAnnotations |= keeps(names, "RuntimeVisibleAnnotations");
    attributes.runtimeVisibleParameterAnnotations |=
        keeps(names, "RuntimeVisibleParameterAnnotations");
  }

  private static boolean keeps(ClassFilter names, String attribute) {
    return names.matcher.matches(new ClassReference(attribute));
  }

  /** A comma list of class names with wildcards and !. */
  private ClassFilter classNames() throws RuleParseException {
    // The line is read before any token is taken, and the min keeps the index inside the list when
    // the file ends here.
    int line = tokenLines.get(Math.min(next, tokens.size() - 1));
    StringBuilder text = new StringBuilder(word());
    while (",".equals(peek())) {
      take();
      text.append(',').append(word());
    }
    ClassFilter names = ClassFilter.parse(text.toString(), new ArrayList<>());
    if (names == null) {
      throw error(line, "invalid class name '" + text + "'");
    }
    return names;
  }

  private String annotation() throws RuleParseException {
    String token = peek();
    // @interface is a class type rather than an annotation, so it is left for the class type; an
    // annotation name is returned without its '@'.
    return token != null && token.startsWith("@") && !token.equals("@interface")
        ? take().substring(1)
        : null;
  }

  private String peek() {
    return next < tokens.size() ? tokens.get(next) : null;
  }

  private String take() throws RuleParseException {
    if (next == tokens.size()) {
      // At the end of the tokens, the error names the line of the last token read.
      throw error(tokenLines.get(next - 1), "unexpected end of the file");
    }
    return tokens.get(next++);
  }

  /** A name, type or keyword: a token that is not punctuation. */
  private String word() throws RuleParseException {
    String token = take();
    // Only the single punctuation characters are rejected; any other token, even one starting with
    // '-', is accepted as a word.
    if (token.length() == 1 && "{}();,".contains(token)) {
      throw error(tokenLines.get(next - 1), "expected a name, found '" + token + "'");
    }
    return token;
  }

  private void expect(String expected) throws RuleParseException {
    String token = take();
    if (!token.equals(expected)) {
      throw error(
          tokenLines.get(next - 1), "expected '" + expected + "', found '" + token + "'");
    }
  }

  private RuleParseException error(int line, String message) {
    return new RuleParseException(file + ":" + line + ": " + message);
  }
}
