/*
 * Enumerates what a requirement keeps. The two predicates tell RuleFormatter which class-level
 * kinds still let the class be shrunk or renamed. CLASS allows neither, so it forces a plain keep.
 */
package com.android.tools.r8.assistant.cli;

/** What a rule proposal keeps. */
enum RuleKind {
  /** The class, under its name. */
  CLASS,
  /** The name of the class, where the class is kept. */
  NAME,
  FIELD,
  METHOD,
  CONSTRUCTOR,
  /** The fields, methods or constructors that a bulk lookup returned. */
  ALL_FIELDS,
  ALL_METHODS,
  ALL_CONSTRUCTORS,
  /** The class and its generic signature, read through getGenericSuperclass and the like. */
  SIGNATURE,
  /** A class that a kept generic signature names as a type argument. */
  GENERIC_SUPERTYPE;

  /** Whether a class that only this requires may be removed when unused: its name, signature. */
  boolean allowsShrinking() {
    return this == NAME || this == SIGNATURE;
  }

  /** Whether a class that only this requires may be renamed: its signature, a type argument. */
  boolean allowsObfuscation() {
    return this == SIGNATURE || this == GENERIC_SUPERTYPE;
  }
}
