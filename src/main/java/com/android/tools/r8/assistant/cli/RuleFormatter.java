/*
 * Turns requirements into keep-rule text and events into comment lines. group buckets requirements
 * by class, or by resource bundle owner, in first-seen order, and builds one rule per bucket
 * through formatRule. formatRule chooses the directive from the class kinds present and lists the
 * members. formatList is also used by SuggestionGroup to print the events behind a rule, with
 * duplicates removed and a cap applied.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.internal.ReflectiveEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Writes requirements as keep rules, one rule a class, and events as comment lines. */
final class RuleFormatter {

  /**
   * These kinds keep the class itself rather than its members. They set keepsClass and narrow the
   * allow flags in formatRule.
   */
  private static final Set<RuleKind> CLASS_KINDS =
      EnumSet.of(RuleKind.CLASS, RuleKind.NAME, RuleKind.SIGNATURE, RuleKind.GENERIC_SUPERTYPE);

  private RuleFormatter() {}

  /**
   * One group a class, in the order of the requirements; the classes of a resource bundle share
   * one group, whose rule also keeps the bundle's other locales ({@code Bundle_*}).
   */
  static ArrayList<SuggestionGroup> group(List<Rule> requirements) {
    Map<String, List<Rule>> byClass = new LinkedHashMap<>();
    for (Rule requirement : requirements) {
      // Bundle classes share the key owner plus "_*". For example, owner com.a.Msgs gives
      // "com.a.Msgs_*", so every requirement with that owner lands in one group.
      String key = requirement.owner == null ? requirement.className : requirement.owner + "_*";
      byClass.computeIfAbsent(key, k -> new ArrayList<>()).add(requirement);
    }
    ArrayList<SuggestionGroup> groups = new ArrayList<>();
    for (List<Rule> rules : byClass.values()) {
      groups.add(new SuggestionGroup(rules, formatRule(rules)));
    }
    return groups;
  }

  /**
   * A class that is only looked into gets -keepclassmembers; one that is also needed itself gets
   * -keep, which with members keeps their names too. Without members, names and signatures only
   * allow shrinking, and signatures and type arguments allow obfuscation.
   */
  private static String formatRule(List<Rule> rules) {
    Set<String> members = new LinkedHashSet<>();
    boolean keepsClass = false;
    // Both flags start permissive and are ANDed with each class kind. A single CLASS requirement,
    // which allows neither, therefore turns both off.
    boolean allowShrinking = true;
    boolean allowObfuscation = true;
    boolean isInterface = false;
    for (Rule rule : rules) {
      isInterface |= rule.isInterface;
      if (CLASS_KINDS.contains(rule.kind)) {
        keepsClass = true;
        allowShrinking &= rule.kind.allowsShrinking();
        allowObfuscation &= rule.kind.allowsObfuscation();
      } else if (!rule.hasMemberSet()) {
        members.add(rule.signature.toString());
      } else if (!rule.members.isEmpty()) {
        rule.members.forEach(member -> members.add(member.toString()));
      } else {
        members.add(
            rule.kind == RuleKind.ALL_FIELDS
                ? "<fields>"
                : rule.kind == RuleKind.ALL_METHODS ? "<methods>" : "<init>(...)");
      }
    }
    String directive;
    if (!keepsClass) {
      directive = "-keepclassmembers";
    } else if (!members.isEmpty() || !allowShrinking && !allowObfuscation) {
      directive = "-keep";
    } else if (!allowObfuscation) {
      directive = "-keepnames";
    } else {
      directive =
          allowShrinking ? "-keep,allowshrinking,allowobfuscation" : "-keep,allowobfuscation";
    }
    // Every rule in a group shares the first rule's class name or owner, so the first rule names
    // the group.
    Rule first = rules.get(0);
    // A bundle rule names the base class and its locale variants, for example
    // "com.a.Msgs,com.a.Msgs_*".
    String classNames =
        first.owner == null ? first.className : first.owner + "," + first.owner + "_*";
    StringBuilder text =
        new StringBuilder(directive)
            .append(isInterface ? " interface " : " class ")
            .append(classNames);
    if (!members.isEmpty()) {
      text.append(" {\n");
      members.forEach(member -> text.append("  ").append(member).append(";\n"));
      text.append("}");
    }
    return text.toString();
  }

  /** One line an event, with the prefix; alike lines once, and at most max of them. */
  static ArrayList<String> formatList(List<ReflectiveEvent> events, int max, String prefix) {
    // The LinkedHashSet drops events that describe alike and keeps first-seen order.
    Set<String> lines = new LinkedHashSet<>();
    for (ReflectiveEvent event : events) {
      lines.add(prefix + EventArgsReader.describeEvent(event));
    }
    ArrayList<String> result = new ArrayList<>();
    for (String line : lines) {
      // Once max lines are in, a single line counts the rest. For example, 7 distinct lines with
      // max 5 give 5 lines plus "... and 2 more". A max of 0 gives only that summary line.
      if (result.size() == max) {
        result.add(prefix + "... and " + (lines.size() - max) + " more");
        break;
      }
      result.add(line);
    }
    return result;
  }
}
