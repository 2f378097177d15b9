package com.android.tools.r8.assistant.cli;

import java.util.List;

/** A field (parameters null), method or constructor ({@code <init>}) of a class. */
final class MemberSignature {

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
}
