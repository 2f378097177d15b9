/*
 * Holds one keep requirement derived from logged reflection. It records what the requirement keeps
 * (kind, class, member, type argument, lookup kind), the modifiers the log revealed, and the
 * events that led to it. The factory methods set the kind-specific flags. key() identifies rules
 * that keep the same thing so they can be merged, and compareTo sorts rules by class name, then by
 * key.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.internal.ReflectiveEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** A requirement that logged reflection puts on the app's classes, with the events behind it. */
final class Rule implements Comparable<Rule> {

  final RuleKind kind;
  final String className;
  /** The member of a FIELD, METHOD or CONSTRUCTOR rule. */
  final MemberSignature signature;
  /** For a SIGNATURE rule, the class that the signature names as a type argument, or null. */
  final String typeParameter;
  /** For a bulk lookup: it was a public one, such as getFields, which returns public members. */
  final boolean publicLookup;
  /** For a bulk lookup: the members that it returned, when the log lists them (hasMembers). */
  final TreeSet<MemberSignature> members = new TreeSet<>();
  /**
   * Tells a bulk lookup whose returned members were logged apart from one whose results were not.
   */
  boolean hasMembers;
  /** The member was found by a public lookup, so it is public. */
  boolean isPublic;
  /** A field updater was made for the field, so it is volatile. */
  boolean isVolatile;
  boolean isInterface;
  /** The signature was read through getGenericInterfaces. */
  boolean generic;
  /** The resource bundle that the class belongs to, or null. */
  String owner;
  final List<ReflectiveEvent> events = new ArrayList<>();

  Rule(
      RuleKind kind,
      String className,
      MemberSignature signature,
      String typeParameter,
      boolean publicLookup) {
    this.kind = kind;
    this.className = className;
    this.signature = signature;
    this.typeParameter = typeParameter;
    this.publicLookup = publicLookup;
  }

  static Rule create(String className, boolean isInterface) {
    Rule rule = new Rule(RuleKind.CLASS, className, null, null, false);
    rule.isInterface = isInterface;
    return rule;
  }

  static Rule createMember(
      String className, MemberSignature member, boolean isPublic, boolean isVolatile) {
    // The member decides the kind, so the MemberSignature makes this a FIELD, METHOD or
    // CONSTRUCTOR rule.
    Rule rule = new Rule(member.kind(), className, member, null, false);
    rule.isPublic = isPublic;
    rule.isVolatile = isVolatile;
    return rule;
  }

  void addEvent(ReflectiveEvent event) {
    // ReflectiveEvent does not override equals, so this check is by identity. A request that
    // reaches the rule twice is listed once, but two alike requests are both kept.
    if (!events.contains(event)) {
      events.add(event);
    }
  }

  /** Rules with the same key keep the same thing and are merged into one. */
  String key() {
    // The flags (isPublic, isVolatile, isInterface, generic, owner) are not part of the key. Null
    // parts print as "null", for example "CLASS com.a.B null null false".
    return kind + " " + className + " " + signature + " " + typeParameter + " " + publicLookup;
  }

  boolean hasSignature() {
    return signature != null;
  }

  boolean hasMemberSet() {
    return kind == RuleKind.ALL_FIELDS
        || kind == RuleKind.ALL_METHODS
        || kind == RuleKind.ALL_CONSTRUCTORS;
  }

  /** The kind of the members that the rule keeps. */
  RuleKind memberKind() {
    switch (kind) {
      case ALL_FIELDS:
        return RuleKind.FIELD;
      case ALL_METHODS:
        return RuleKind.METHOD;
      case ALL_CONSTRUCTORS:
        return RuleKind.CONSTRUCTOR;
      default:
        return kind;
    }
  }

  @Override
  public int compareTo(Rule other) {
    // Comparing class names first keeps a class's rules together. Ties fall back to the key text,
    // so rules with equal keys compare as 0.
    int byClass = className.compareTo(other.className);
    return byClass != 0 ? byClass : key().compareTo(other.key());
  }
}
