/*
 * Wraps a class's type name. It defines no equals, so two instances holding the same name are
 * distinct objects.
 */
package com.android.tools.r8.graph;

/** A class, named by its Java type name, such as {@code com.example.Outer$Inner}. */
public final class ClassReference {

  private final String typeName;

  public ClassReference(String typeName) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }
}
