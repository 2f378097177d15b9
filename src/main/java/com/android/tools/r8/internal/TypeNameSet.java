package com.android.tools.r8.internal;

import java.util.HashSet;
import java.util.Set;

/** A fixed set of names, built once from an array. */
public final class TypeNameSet {

  private final Set<Object> elements;

  private TypeNameSet(Set<Object> elements) {
    this.elements = elements;
  }

  /** The set of the first size elements, with room for capacity of them. */
  public static TypeNameSet create(int size, int capacity, Object[] elements) {
    Set<Object> set = new HashSet<>(capacity);
    for (int i = 0; i < size; i++) {
      set.add(elements[i]);
    }
    return new TypeNameSet(set);
  }

  public boolean contains(Object element) {
    return elements.contains(element);
  }
}
