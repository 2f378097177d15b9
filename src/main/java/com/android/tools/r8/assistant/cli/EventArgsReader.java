/*
 * Extracts from a logged reflective event the classes and members it concerns, and formats the
 * event for messages. Each reader looks at named fields of the event or at its results; results
 * may be strings or nested lists, which addStrings flattens in order. List readers return an empty
 * list when a field is absent, while single-valued readers such as ownerClassName and
 * memberSignature may return null. describeEvent, apiName, getCaller and formatValue only shape
 * text for output.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.assistant.runtime.ReflectiveEventType;
import com.android.tools.r8.internal.ReflectiveEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Reads what an event is about from the fields of its log line. */
final class EventArgsReader {

  // Event types whose results are classes: the class looked up, supertypes, nested classes,
  // service implementations and bundle classes.
  private static final EnumSet<ReflectiveEventType> CLASS_RESULTS =
      EnumSet.of(
          ReflectiveEventType.CLASS_FOR_NAME,
          ReflectiveEventType.CLASS_LOADER_LOAD_CLASS,
          ReflectiveEventType.CLASS_AS_SUBCLASS,
          ReflectiveEventType.CLASS_GET_COMPONENT_TYPE,
          ReflectiveEventType.CLASS_GET_DECLARING_CLASS,
          ReflectiveEventType.CLASS_GET_ENCLOSING_CLASS,
          ReflectiveEventType.CLASS_GET_CLASSES,
          ReflectiveEventType.CLASS_GET_DECLARED_CLASSES,
          ReflectiveEventType.CLASS_GET_SUPERCLASS,
          ReflectiveEventType.CLASS_GET_GENERIC_SUPERCLASS,
          ReflectiveEventType.CLASS_GET_GENERIC_INTERFACES,
          ReflectiveEventType.SERVICE_LOADER_LOAD,
          ReflectiveEventType.RESOURCE_BUNDLE_GET_BUNDLE);
  /**
   * Constructor queries log only a parameter list, so memberSignature builds a constructor
   * signature for them instead of reading a member name.
   */
  private static final EnumSet<ReflectiveEventType> CONSTRUCTOR_QUERIES =
      EnumSet.of(
          ReflectiveEventType.CLASS_GET_CONSTRUCTOR,
          ReflectiveEventType.CLASS_GET_DECLARED_CONSTRUCTOR,
          ReflectiveEventType.CLASS_NEW_INSTANCE,
          ReflectiveEventType.CONSTRUCTOR_GET_ANNOTATION,
          ReflectiveEventType.CONSTRUCTOR_GET_ANNOTATIONS,
          ReflectiveEventType.CONSTRUCTOR_IS_ANNOTATION_PRESENT);

  /**
   * What a log holds in place of a generic type that has no name of its own: a type variable, a
   * wildcard or a generic array. Each still needs the Signature attribute.
   */
  static final Set<String> GENERIC_MARKERS =
      Set.of("<TypeVariable>", "<WildcardType>", "<GenericArrayType>");

  private EventArgsReader() {}

  /** The class that the request is about: the class a lookup or query was made on. */
  static String ownerClassName(ReflectiveEvent event) {
    return event.getString("class");
  }

  /** The class names that the call passed, such as the name given to Class.forName. */
  static List<String> stringArgs(ReflectiveEvent event) {
    List<String> args = event.getStrings("args");
    // An absent field becomes an empty list, so callers can add or loop without a null check.
    return args == null ? Collections.emptyList() : args;
  }

  /** The class names that the call returned, read from its results. */
  static List<String> classResults(ReflectiveEvent event) {
    List<String> names = new ArrayList<>();
    // Results of other event types are not taken as class names and are ignored.
    if (CLASS_RESULTS.contains(event.type())) {
      for (Object result : event.results()) {
        addStrings(result, names);
      }
    }
    return names;
  }

  /** Every class name that the event is about. */
  static List<String> classNames(ReflectiveEvent event) {
    List<String> names = new ArrayList<>();
    String owner = ownerClassName(event);
    if (owner != null) {
      names.add(owner);
    }
    names.addAll(stringArgs(event));
    names.addAll(classResults(event));
    return names;
  }

  /** The member that the request looked up or queried, or null. */
  static MemberSignature memberSignature(ReflectiveEvent event) {
    List<String> parameters = event.getStrings("parameters");
    if (CONSTRUCTOR_QUERIES.contains(event.type())) {
      // A constructor query with no logged parameters is taken as the constructor without
      // parameters.
      return MemberSignature.of(parameters == null ? Collections.emptyList() : parameters);
    }
    String name = event.getString("member");
    if (name == null) {
      // Events that name no member, such as a class lookup, give null.
      return null;
    }
    String type = event.getString("type");
    // Fields have no parameter list; a type that the log does not give is any type.
    return MemberSignature.of(type == null ? "***" : type, name, parameters);
  }

  /** The signatures of the members that a bulk lookup returned. */
  static List<String> memberDescriptors(ReflectiveEvent event) {
    List<String> descriptors = new ArrayList<>();
    for (Object result : event.results()) {
      // Plain string results are skipped; only lists, such as the members that a bulk lookup
      // returned, are read, with any nesting flattened.
      if (result instanceof List) {
        addStrings(result, descriptors);
      }
    }
    return descriptors;
  }

  private static void addStrings(Object value, List<String> strings) {
    // Values that are neither strings nor lists, including null, add nothing.
    if (value instanceof String) {
      strings.add((String) value);
    } else if (value instanceof List) {
      for (Object item : (List<?>) value) {
        addStrings(item, strings);
      }
    }
  }

  /**
   * A qualified member name without the modifiers and type before it, such as {@code
   * com.a.B.run(int, long)} for {@code public void com.a.B.run(int, long)}.
   */
  static String stripSignature(String name) {
    String signature = name.trim();
    int open = signature.indexOf('(');
    // Only the part before the parameter list is searched for a space, so spaces between
    // parameters do not matter: "public void com.a.B.run(int, long)" has head "public void
    // com.a.B.run" and gives "com.a.B.run(int, long)", and a name with no space comes back whole.
    String head = (open < 0 ? signature : signature.substring(0, open)).stripTrailing();
    return signature.substring(head.lastIndexOf(' ') + 1);
  }

  /**
   * The types that an annotation query returned and that must be kept for it: {@code interface:X}
   * for an annotation type, {@code class:X} for a class that an annotation's value names, or a
   * plain type name. Boolean results of presence checks are not types.
   */
  static List<String> annotationTypes(ReflectiveEvent event) {
    List<String> types = new ArrayList<>();
    for (String result : genericTypes(event)) {
      // Null entries are skipped as well.
      if (result != null && !result.equals("true") && !result.equals("false")) {
        types.add(result);
      }
    }
    return types;
  }

  /** The types that a generic query returned, such as {@code com.a.Base<com.a.Item>}. */
  static List<String> genericTypes(ReflectiveEvent event) {
    List<String> types = new ArrayList<>();
    addStrings(event.results(), types);
    return types;
  }

  /** The classes that the type arguments of the returned parameterized types name. */
  static List<String> typeParams(ReflectiveEvent event) {
    // A LinkedHashSet drops repeated classes but keeps the order in which they first appear.
    Set<String> classes = new LinkedHashSet<>();
    for (String type : genericTypes(event)) {
      int open = type.indexOf('<');
      // Only types with type arguments count: in "com.a.Base<com.a.Item>", the '<' comes after the
      // first character and the text ends with '>'.
      if (open > 0 && type.endsWith(">")) {
        // Splitting on angle brackets, commas, & and spaces yields nested names too:
        // "java.util.Map<? extends a.K, java.util.List<a.V>>" gives ?, extends, a.K,
        // java.util.List and a.V.
        for (String word : type.substring(open + 1, type.length() - 1).split("[<>,&\\s]+")) {
          String className = TypeNames.toClassName(word);
          // Wildcard keywords are skipped, and words that TypeNames.toClassName returns null for
          // are dropped.
          if (className != null && !word.equals("?") && !word.equals("extends")
              && !word.equals("super")) {
            classes.add(className);
          }
        }
      }
    }
    return new ArrayList<>(classes);
  }

  /** The API that the instrumented app called, such as Class.forName. */
  static String apiName(ReflectiveEvent event) {
    String api = event.getString("api");
    // Without an api field, the event type's enum name is used instead.
    return api == null ? event.type().name() : api;
  }

  /** The API with what it was called on and with, such as Class.getDeclaredMethod(a.B.run(int)). */
  static String describeEvent(ReflectiveEvent event) {
    List<String> parts = new ArrayList<>();
    String subject = ownerClassName(event);
    MemberSignature member = memberSignature(event);
    if (member != null) {
      String text =
          member.parameters == null
              ? member.name
              : member.name + "(" + String.join(", ", member.parameters) + ")";
      // The member is joined to its owner with a dot, as in a.B.run(int); a field is shown without
      // parentheses.
      subject = subject == null ? text : subject + "." + text;
    }
    if (subject != null) {
      parts.add(subject);
    }
    parts.addAll(stringArgs(event));
    // A bundle name or annotation type, when logged, is shown after the arguments.
    for (String field : new String[] {"bundle", "annotation"}) {
      String value = event.getString(field);
      if (value != null) {
        parts.add(value);
      }
    }
    return apiName(event) + "(" + String.join(", ", parts) + ")";
  }

  /** The frame that made the request: the logged caller, else the first stack frame. */
  static String getCaller(ReflectiveEvent event) {
    String caller = event.getString("caller");
    String[] frames = event.getStackFrames();
    if (caller == null && frames != null && frames.length > 0) {
      caller = frames[0];
    }
    // "unknown" is returned instead of null when neither a caller nor a stack frame was logged.
    return caller == null ? "unknown" : caller;
  }

  static String formatValue(Object value) {
    if (value instanceof List) {
      List<String> items = new ArrayList<>();
      for (Object item : (List<?>) value) {
        // Nested lists are formatted recursively, so a list holding [a, b] and c prints as [[a,
        // b], c].
        items.add(formatValue(item));
      }
      return "[" + String.join(", ", items) + "]";
    }
    return String.valueOf(value);
  }
}
