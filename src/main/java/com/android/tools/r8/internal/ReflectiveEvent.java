/*
 * Wraps one parsed log line: its event type and raw JSON, with accessors that read named fields on
 * demand. Only results is converted up front, into an unmodifiable list of plain Java values. The
 * other accessors read the JSON on each call and return null for a missing field. Type predicates
 * classify the request against fixed sets of event types.
 */
package com.android.tools.r8.internal;

import com.android.tools.r8.assistant.runtime.ReflectiveEventType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * One reflective request of an instrumented run, read from one JSON line of a reflection log.
 *
 * <p>The README's section on reflection logs names the field that carries each fact.
 */
public class ReflectiveEvent {

  /** An annotation type that a query names, as a descriptor or a class name. */
  public record Annotation(String descriptor) {}

  /** The resource bundle that a lookup asked for. */
  public record Bundle(String baseName) {}

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * These calls return every field, method or constructor of a class at once, and only their
   * results list the returned members.
   */
  private static final EnumSet<ReflectiveEventType> BULK_LOOKUPS =
      EnumSet.of(
          ReflectiveEventType.CLASS_GET_CONSTRUCTORS,
          ReflectiveEventType.CLASS_GET_DECLARED_CONSTRUCTORS,
          ReflectiveEventType.CLASS_GET_FIELDS,
          ReflectiveEventType.CLASS_GET_DECLARED_FIELDS,
          ReflectiveEventType.CLASS_GET_METHODS,
          ReflectiveEventType.CLASS_GET_DECLARED_METHODS);
  /**
   * Annotation queries on classes are not in this set. The log reader turns those into
   * ReflectiveAnnotationEvent instead.
   */
  private static final EnumSet<ReflectiveEventType> MEMBER_ANNOTATION_QUERIES =
      EnumSet.of(
          ReflectiveEventType.CONSTRUCTOR_GET_ANNOTATION,
          ReflectiveEventType.CONSTRUCTOR_GET_ANNOTATIONS,
          ReflectiveEventType.CONSTRUCTOR_IS_ANNOTATION_PRESENT,
          ReflectiveEventType.FIELD_GET_ANNOTATION,
          ReflectiveEventType.FIELD_GET_ANNOTATIONS,
          ReflectiveEventType.FIELD_IS_ANNOTATION_PRESENT,
          ReflectiveEventType.METHOD_GET_ANNOTATION,
          ReflectiveEventType.METHOD_GET_ANNOTATIONS,
          ReflectiveEventType.METHOD_IS_ANNOTATION_PRESENT);

  private final ReflectiveEventType type;
  private final JsonNode json;
  private final List<Object> results;

  @SuppressWarnings("unchecked")
  public ReflectiveEvent(ReflectiveEventType type, JsonNode json) {
    this.type = type;
    this.json = json;
    // path returns a missing node rather than null. An absent results field, or a non-array one
    // such as a string, therefore gives the empty list.
    JsonNode node = json.path("results");
    this.results =
        node.isArray()
            ? Collections.unmodifiableList(MAPPER.convertValue(node, List.class))
            : Collections.emptyList();
  }

  public ReflectiveEventType type() {
    return type;
  }

  /** The call's recorded results: Strings, Booleans and Lists of returned member signatures. */
  public List<Object> results() {
    return results;
  }

  /** Whether this is a bulk lookup, whose results list the members that it returned. */
  public boolean hasMemberResult() {
    return BULK_LOOKUPS.contains(type);
  }

  public String[] getStackFrames() {
    List<String> frames = getStrings("stack");
    // The list is copied into a new array, and a JSON null element stays null in it.
    return frames == null ? null : frames.toArray(new String[0]);
  }

  /** Qualified names of the members that the request reached, or null. */
  public String[] names() {
    List<String> names = getStrings("names");
    return names == null ? null : names.toArray(new String[0]);
  }

  public Bundle bundle() {
    // A Bundle is returned even when the line has no bundle field; its baseName is then null.
    return new Bundle(getString("bundle"));
  }

  /** Whether this is a class-name query, such as getSimpleName(). */
  public boolean isClassNameQuery() {
    return type == ReflectiveEventType.CLASS_GET_NAME;
  }

  /** Whether this is a class-flag query, such as isInterface(). */
  public boolean isClassFlagQuery() {
    return type == ReflectiveEventType.CLASS_FLAG;
  }

  /** The class name (NAME, SIMPLE_NAME, ...) or class flag (INTERFACE, ENUM, ...) asked for. */
  public String property() {
    return getString("property");
  }

  /** Whether this asks a class for its generic supertypes. */
  public boolean isGeneric() {
    return type == ReflectiveEventType.CLASS_GET_GENERIC_SUPERCLASS
        || type == ReflectiveEventType.CLASS_GET_GENERIC_INTERFACES;
  }

  /** Whether this is an annotation query made on a field, method or constructor. */
  public boolean isMemberAnnotationQuery() {
    return MEMBER_ANNOTATION_QUERIES.contains(type);
  }

  /** The annotation type that the query asked for, or null. */
  public Annotation annotation() {
    String descriptor = getString("annotation");
    return descriptor == null ? null : new Annotation(descriptor);
  }

  /** The text of a field of the log line, or null when it has none. */
  public String getString(String field) {
    JsonNode node = json.get(field);
    // A field present as JSON null counts as absent. Any other value is returned through asText,
    // so a JSON object yields an empty text.
    return node == null || node.isNull() ? null : node.asText();
  }

  /** The texts of an array field of the log line, or null when it has none. */
  public List<String> getStrings(String field) {
    JsonNode node = json.get(field);
    // A value that is not an array counts as absent, so a string where an array was expected gives
    // null rather than a one-item list.
    if (node == null || !node.isArray()) {
      return null;
    }
    List<String> texts = new ArrayList<>();
    // JSON nulls inside the array become null entries, so callers must handle them.
    node.forEach(item -> texts.add(item.isNull() ? null : item.asText()));
    return texts;
  }
}
