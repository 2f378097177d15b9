/*
 * An annotation query on a class. Its annotation type is read once, at construction, from the
 * line's annotation field, and is null when the line has none.
 */
package com.android.tools.r8.internal;

import com.android.tools.r8.assistant.runtime.ReflectiveEventType;
import com.fasterxml.jackson.databind.JsonNode;

/** An annotation query made on a class, with the annotation type that it asked for, if any. */
public class ReflectiveAnnotationEvent extends ReflectiveEvent {

  public final Annotation annotation;

  public ReflectiveAnnotationEvent(ReflectiveEventType type, JsonNode json) {
    super(type, json);
    this.annotation = annotation();
  }
}
