/*
 * Decides, for each requirement, whether the parsed existing rules keep it. check first selects
 * the rules whose class specification is known to hold for the requirement's class, using the
 * collector's recorded flags and supertypes. covers then asks whether those rules keep what the
 * requirement's kind needs: the class itself, one member, or every member that a bulk lookup
 * returned. When some rule's class part holds but its members or modifiers fall short, the result
 * is PARTLY_COVERED rather than NOT_COVERED. filterUncovered then keeps only the requirements that
 * still need rules.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.graph.ClassReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tells how far existing keep rules keep each requirement. What a rule says of a class that the
 * log cannot confirm, such as an annotation, does not count; the class type, supertypes and
 * member modifiers come from what the collector recorded.
 */
final class CoverageChecker {

  enum CoverageStatus {
    COVERED,
    /** Existing rules name the class, but do not keep all that the requirement needs. */
    PARTLY_COVERED,
    NOT_COVERED
  }

  /** A keep rule of an existing rule file. */
  static final class ExistingRule {
    final String location;
    final String text;
    final String directive;
    /**
     * Set by allowshrinking or implied by -keepnames; keepsMembers always rejects a rule with this
     * flag, and keepsClass accepts it only when the requirement's kind allows shrinking.
     */
    boolean allowShrinking;
    boolean allowObfuscation;
    String annotation;
    /** class, interface, enum or @interface, maybe after a !. */
    String classType;
    ClassFilter classNames;
    String extendsAnnotation;
    ClassFilter extendsName;
    final List<MemberSpec> members = new ArrayList<>();

    ExistingRule(String location, String text, String directive) {
      this.location = location;
      this.text = text;
      this.directive = directive;
    }

    String describe() {
      return "partly covered by " + location + ": " + text;
    }
  }

  /**
   * A member specification of an existing rule: {@code <fields>}, {@code <methods>} or {@code *}
   * (type null), {@code <init>(...)}, a field {@code type name} or a method {@code type
   * name(parameters)}.
   */
  static final class MemberSpec {
    String annotation;
    final List<String> modifiers = new ArrayList<>();
    String type;
    String name;
    List<String> parameters;
  }

  private static final Map<String, String> CLASS_TYPE_FLAGS =
      Map.of("interface", "INTERFACE", "enum", "ENUM", "@interface", "ANNOTATION");

  private final ParsedRules existingRules;
  private final ReflectiveEventCollector collector;

  CoverageChecker(ParsedRules existingRules, ReflectiveEventCollector collector) {
    this.existingRules = existingRules;
    this.collector = collector;
  }

  RuleCoverage check(Rule requirement) {
    List<ExistingRule> matching = new ArrayList<>();
    for (ExistingRule rule : existingRules.rules) {
      // Only the class specification is tested here; whether the rule keeps the right members
      // decides between COVERED and PARTLY_COVERED below.
      if (namesClass(rule, requirement.className)) {
        matching.add(rule);
      }
    }
    CoverageStatus status =
        matching.isEmpty()
            ? CoverageStatus.NOT_COVERED
            : covers(matching, requirement)
                ? CoverageStatus.COVERED
                : CoverageStatus.PARTLY_COVERED;
    return new RuleCoverage(status, matching, requirement);
  }

  static List<RuleCoverage> filterUncovered(List<RuleCoverage> coverages) {
    List<RuleCoverage> uncovered = new ArrayList<>();
    for (RuleCoverage coverage : coverages) {
      // Both NOT_COVERED and PARTLY_COVERED pass, in their input order.
      if (coverage.status != CoverageStatus.COVERED) {
        uncovered.add(coverage);
      }
    }
    return uncovered;
  }

  private boolean covers(List<ExistingRule> matching, Rule requirement) {
    String className = requirement.className;
    switch (requirement.kind) {
      case CLASS:
      case NAME:
      case SIGNATURE:
      case GENERIC_SUPERTYPE:
        // For class-level kinds, one rule must keep the class on its own.
        return matching.stream().anyMatch(rule -> keepsClass(rule, requirement));
      case FIELD:
      case METHOD:
      case CONSTRUCTOR:
        return keepsMember(matching, className, requirement.signature);
      default:
        // The members that a bulk lookup returned may be kept by several rules together.
        if (!requirement.members.isEmpty()) {
          return requirement.members.stream()
              .allMatch(member -> keepsMember(matching, className, member));
        }
        // With no returned members recorded, one rule must keep all members of the kind through a
        // single specification, such as <methods> for a lookup of all methods.
        return matching.stream()
            .anyMatch(
                rule ->
                    keepsMembers(rule, className)
                        && rule.members.stream().anyMatch(spec -> keepsAll(spec, requirement)));
    }
  }

  /** A class is found by name unless it may be shrunk or renamed; its name, unless renamed. */
  private boolean keepsClass(ExistingRule rule, Rule requirement) {
    // -keepclassmembers never counts as keeping the class itself; -keepclasseswithmembers counts
    // only when appliesTo holds.
    if (!appliesTo(rule, requirement.className) || rule.directive.equals("-keepclassmembers")) {
      return false;
    }
    return (requirement.kind.allowsShrinking() || !rule.allowShrinking)
        && (requirement.kind.allowsObfuscation() || !rule.allowObfuscation);
  }

  private boolean keepsMembers(ExistingRule rule, String className) {
    // A member found by name must be neither removed nor renamed, so either allow modifier rules
    // the rule out.
    return appliesTo(rule, className) && !rule.allowShrinking && !rule.allowObfuscation;
  }

  private boolean keepsMember(
      List<ExistingRule> matching, String className, MemberSignature member) {
    boolean isPublic = false;
    boolean isVolatile = false;
    // The same member may be recorded more than once; OR-ing the flags lets any one record confirm
    // public or volatile.
    for (RuleFlags flags : collector.getRuleFlags(className)) {
      // compareTo is zero when both signatures render the same keep-rule text, that is, the same
      // type, name and parameters.
      if (flags.member.compareTo(member) == 0) {
        isPublic |= flags.isPublic;
        isVolatile |= flags.isVolatile;
      }
    }
    RuleFlags flags = new RuleFlags(member, isPublic, isVolatile);
    // Unlike a bulk lookup with returned members, the single member must be matched by one
    // specification of one rule that itself keeps members.
    return matching.stream()
        .anyMatch(
            rule ->
                keepsMembers(rule, className)
                    && rule.members.stream().anyMatch(spec -> matches(spec, flags)));
  }

  /**
   * Whether the class specification of the rule is known to hold for the class: its name, class
   * type and supertype; annotations cannot be known from the log.
   */
  private boolean namesClass(ExistingRule rule, String className) {
    // A rule with an annotation on the class or on its supertype never names the class, because
    // the log cannot show annotations.
    if (!rule.classNames.matcher.matches(new ClassReference(className))
        || rule.annotation != null
        || rule.extendsAnnotation != null) {
      return false;
    }
    if (!rule.classType.equals("class")) {
      boolean negated = rule.classType.startsWith("!");
      // For "!enum", negated is true, so the class passes only when the collector recorded ENUM as
      // false; an unrecorded flag (null) fails both plain and negated types.
      Boolean flag =
          collector.getFlag(className, CLASS_TYPE_FLAGS.get(rule.classType.replaceFirst("^!", "")));
      if (flag == null || flag == negated) {
        return false;
      }
    }
    // The supertype part holds when any recorded supertype matches the extends filter; with no
    // recorded supertypes, it fails.
    return rule.extendsName == null
        || collector.getSupertypes(className).stream()
            .anyMatch(type -> rule.extendsName.matcher.matches(new ClassReference(type)));
  }

  /** -keepclasseswithmembers applies only when each member specification matches a known member. */
  private boolean appliesTo(ExistingRule rule, String className) {
    // Other directives apply to any class that namesClass accepts.
    if (!rule.directive.equals("-keepclasseswithmembers")) {
      return true;
    }
    List<RuleFlags> known = collector.getRuleFlags(className);
    // A rule with no member list applies, because allMatch over no specifications is true.
    return rule.members.stream()
        .allMatch(spec -> known.stream().anyMatch(flags -> matches(spec, flags)));
  }

  private static boolean matches(MemberSpec spec, RuleFlags flags) {
    MemberSignature member = flags.member;
    RuleKind kind = member.kind();
    // An annotated specification fails, and so does one with a modifier other than a confirmed
    // public or volatile.
    if (spec.annotation != null || !modifiersHold(spec, flags.isPublic, flags.isVolatile)) {
      return false;
    }
    switch (spec.name) {
      case "<fields>":
        return kind == RuleKind.FIELD;
      case "<methods>":
        return kind == RuleKind.METHOD;
      case "<init>":
        return kind == RuleKind.CONSTRUCTOR
            && parametersMatch(spec.parameters, member.parameters);
      default:
        // A * read without a type matches any member, of any kind.
        if (spec.type == null) {
          return true;
        }
        // A specification with a parameter list names a method, and one without a list names a
        // field; "int count" matches the field int count because kind, name and type all agree.
        return kind == (spec.parameters == null ? RuleKind.FIELD : RuleKind.METHOD)
            && Pattern.matches(ClassFilter.toRegex(spec.name), member.name)
            && typeMatches(spec.type, member.type)
            && parametersMatch(spec.parameters, member.parameters);
    }
  }

  /** Whether the specification keeps every member of the bulk lookup's kind. */
  private static boolean keepsAll(MemberSpec spec, Rule requirement) {
    if (spec.annotation != null || !modifiersHold(spec, requirement.publicLookup, false)) {
      return false;
    }
    // A bare * keeps every member, whatever the lookup's kind.
    if (spec.name.equals("*") && spec.type == null) {
      return true;
    }
    switch (requirement.kind) {
      case ALL_FIELDS:
        return spec.name.equals("<fields>");
      case ALL_METHODS:
        return spec.name.equals("<methods>");
      default:
        // Any other bulk kind needs <init>(...), which keeps every constructor; <init>() keeps
        // only the constructor without parameters and does not count.
        return spec.name.equals("<init>") && List.of("...").equals(spec.parameters);
    }
  }

  /** Only public and volatile can be known, from a public lookup and a field updater. */
  private static boolean modifiersHold(MemberSpec spec, boolean isPublic, boolean isVolatile) {
    for (String modifier : spec.modifiers) {
      // Any modifier the log cannot confirm, including static or a negated one such as !public,
      // makes the specification fail.
      if (!(modifier.equals("public") && isPublic || modifier.equals("volatile") && isVolatile)) {
        return false;
      }
    }
    return true;
  }

  private static boolean parametersMatch(List<String> patterns, List<String> types) {
    if (patterns == null || types == null) {
      // Both null means two fields and matches; a parameter list against none means a method
      // against a field and fails.
      return patterns == types;
    }
    // "(...)" accepts any parameter list, including an empty one.
    if (List.of("...").equals(patterns)) {
      return true;
    }
    if (patterns.size() != types.size()) {
      return false;
    }
    for (int i = 0; i < patterns.size(); i++) {
      if (!typeMatches(patterns.get(i), types.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** *** is any type, % any primitive type; a type that the log does not give matches only ***. */
  private static boolean typeMatches(String pattern, String type) {
    if (pattern.equals("***")) {
      return true;
    }
    if (type.equals("***")) {
      return false;
    }
    if (pattern.equals("%")) {
      return TypeNames.PRIMITIVES.contains(type);
    }
    // Class-name wildcards apply here, so "java.lang.*" matches java.lang.String but nothing in a
    // nested package.
    return Pattern.matches(ClassFilter.toRegex(pattern), type);
  }
}
