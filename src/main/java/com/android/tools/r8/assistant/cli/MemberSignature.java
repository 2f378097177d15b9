/*
 * Holds a member as type, name and parameters, where a null parameter list marks a field and the
 * name <init> a constructor. parse builds a signature from a returned member's text, and kind
 * derives the kind back from these fields. toString gives the keep-rule form, and compareTo orders
 * and equates signatures by that form.
 */
package com.android.tools.r8.assistant.cli;

import java.util.ArrayList;
import java.util.List;

/** A field (parameters null), method or constructor ({@code <init>}) of a class. */
final class MemberSignature implements Comparable<MemberSignature> {

  final String type;
  final String name;
  final List<String> parameters;

  private MemberSignature(String type, String name, List<String> parameters) {
    this.type = type;
    this.name = name;
    this.parameters = parameters;
  }

  /** A constructor. */
  static MemberSignature of(List<String> parameters) {
    return new MemberSignature(null, "<init>", parameters);
  }

  static MemberSignature of(String type, String name, List<String> parameters) {
    return new MemberSignature(type, name, parameters);
  }

  /**
   * The member that a returned member's signature describes, such as {@code int count}, {@code
   * void run(int)} or {@code <init>(int)}, with modifiers and a qualified name allowed; null when
   * it does not describe a member of the kind.
   */
  static MemberSignature parse(RuleKind kind, String descriptor) {
    int open = descriptor.indexOf('(');
    // A field must have no '(', while a method or constructor must have one and end in ')'; any
    // mismatch gives null.
    if ((open < 0) != (kind == RuleKind.FIELD) || open >= 0 && !descriptor.endsWith(")")) {
      return null;
    }
    List<String> parameters = null;
    if (open >= 0) {
      parameters = new ArrayList<>();
      // Blank pieces are dropped, so "run()" gets an empty list rather than one empty parameter.
      for (String parameter : descriptor.substring(open + 1, descriptor.length() - 1).split(",")) {
        if (!parameter.isBlank()) {
          parameters.add(parameter.trim());
        }
      }
    }
    String[] words = (open < 0 ? descriptor : descriptor.substring(0, open)).trim().split("\\s+");
    // For "public void com.a.B.run(int, long)", the words are public, void and com.a.B.run; the
    // last word is the name and the one before it is the type.
    String name = words[words.length - 1];
    if (kind == RuleKind.CONSTRUCTOR) {
      // A constructor keeps only its parameters; its name and any modifiers are not needed.
      return of(parameters);
    }
    if (words.length < 2 || name.isEmpty()) {
      return null;
    }
    // The qualifier is cut off, so com.a.B.run becomes run; a descriptor with a name but no type
    // already gave null above.
    return of(words[words.length - 2], name.substring(name.lastIndexOf('.') + 1), parameters);
  }

  RuleKind kind() {
    return parameters == null
        ? RuleKind.FIELD
        : name.equals("<init>") ? RuleKind.CONSTRUCTOR : RuleKind.METHOD;
  }

  /** The member in keep rule syntax, such as {@code int count} or {@code void run(int)}. */
  @Override
  public String toString() {
    String member = type == null ? name : type + " " + name;
    // Parameters are joined with "," and no space, as in keep rule text, so two signatures compare
    // equal only when all three parts render the same.
    return parameters == null ? member : member + "(" + String.join(",", parameters) + ")";
  }

  @Override
  public int compareTo(MemberSignature other) {
    return toString().compareTo(other.toString());
  }
}
