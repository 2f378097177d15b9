package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.assistant.runtime.ReflectiveEventType;
import com.android.tools.r8.internal.ReflectiveAnnotationEvent;
import com.android.tools.r8.internal.ReflectiveEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Turns reflective events into rule proposals, deduplicated and grouped per class.
 *
 * <p>Besides the rules, it collects per-class facts (boolean results, supertypes, class names
 * mentioned by events) and lists of events that touch inner classes, generic signatures and
 * annotations.
 */
final class ReflectiveEventCollector {
  /**
   * Class property names that, together with a nested-looking class name, put an event into
   * classNameEvents.
   */
  public static final List<String> CLASS_KIND_NAMES =
      Arrays.asList("ANONYMOUS_CLASS", "LOCAL_CLASS", "MEMBER_CLASS");

  public final HashMap<String, Rule> rulesByKey = new HashMap<>();
  public final HashMap<String, List<Rule>> rulesByClass = new HashMap<>();
  /**
   * Events that threw whose proposals were not all covered by recorded rules.
   */
  public final ArrayList<ReflectiveEvent> optionalProbes = new ArrayList<>();

  public final ArrayList<ReflectiveEvent> classNameEvents = new ArrayList<>();
  public final ArrayList<ReflectiveEvent> genericEvents = new ArrayList<>();
  public final ArrayList<ReflectiveEvent> annotationEvents = new ArrayList<>();
  public final HashMap<String, Map<String, Boolean>> booleanResults = new HashMap<>();
  public final HashMap<String, Set<String>> supertypes = new HashMap<>();
  /**
   * Transitive supertypes per class, filled lazily from supertypes.
   */
  public final HashMap<String, Set<String>> supertypeCache = new HashMap<>();
  public final HashMap<String, List<RuleFlags>> ruleFlagsCache = new HashMap<>();
  public final TreeSet<String> knownNames = new TreeSet<>();

  public ReflectiveEventCollector() {}

  public static ReflectiveEventCollector make(
      Collection<ReflectiveEvent> events, Predicate<ReflectiveEvent> threw) {
    ReflectiveEventCollector collector = new ReflectiveEventCollector();
    // Proposals of events that threw, keyed by event so the proposals and the event they came
    // from reach the later passes together. Insertion-ordered for stable output.
    Map<ReflectiveEvent, List<Rule>> deferred = new LinkedHashMap<>();

    // Pass 1: record the class names each event mentions and derive its rule proposals. Events
    // that did not throw are recorded and their proposals added right away; the others are
    // deferred.
    for (ReflectiveEvent event : events) {
      // Class names are recorded for every event, including those that threw.
      for (String name : EventArgsReader.stringArgs(event)) {
        String className = TypeNames.toClassName(name);
        // isIncluded rejects null first, so the isEmpty check never sees null; swapping the two
        // would throw.
        if (isIncluded(className) && !className.isEmpty()) {
          collector.knownNames.add(className);
        }
      }
      // A name may carry a parameter list and a member name; strip both to get the class name.
      for (String name : event.names() == null ? Collections.<String>emptyList() : Arrays.asList(event.names())) {
        if (name == null) {
          continue;
        }
        String className = EventArgsReader.stripSignature(name);
        // Example: "com.a.B.m(int)" becomes "com.a.B.m" after the parenthesis, then "com.a.B"
        // after the last dot. A name without a dot past index 0 is kept whole.
        int paren = className.indexOf('(');
        if (paren >= 0) {
          className = className.substring(0, paren);
        }
        int lastDot = className.lastIndexOf('.');
        if (lastDot > 0) {
          className = className.substring(0, lastDot);
        }
        if (isIncluded(className) && !className.isEmpty()) {
          collector.knownNames.add(className);
        }
      }
      for (String name : EventArgsReader.classResults(event)) {
        String className = TypeNames.toClassName(name);
        if (isIncluded(className) && !className.isEmpty()) {
          collector.knownNames.add(className);
        }
      }

      // Proposals are derived before the throw test, so events that threw carry theirs into the
      // later passes.
      List<Rule> proposals = rulesFor(event);
      if (threw.test(event)) {
        deferred.put(event, proposals);
        continue;
      }
      // Only events that did not throw feed recordEvent, so boolean flags, supertypes and the
      // inner-class, generic and annotation lists never reflect an event that threw.
      collector.recordEvent(event);
      for (Rule rule : proposals) {
        collector.addRule(rule);
      }
    }

    // Pass 2: a constructor lookup that threw still keeps its class when that class already has
    // rules from other events, so this needs every other event recorded first.
    deferred.forEach((event, proposals) -> addConstructorRule(collector, event, proposals));

    // Keep any event that threw whose rules aren't all already covered.
    deferred.forEach(
        (event, proposals) -> {
          // An event that threw with no proposals is always kept, since it implies nothing that
          // other rules could cover. Otherwise one uncovered proposal is enough to keep it. This
          // runs after the constructor pass, so rules added there count as coverage.
          if (proposals.isEmpty() || !proposals.stream().allMatch(collector::isCovered)) {
            collector.optionalProbes.add(event);
          }
        });
    return collector;
  }

  /**
   * Breadth-first walk over the direct supertype edges. Adding to the TreeSet before queueing
   * means a cycle cannot loop forever. The class itself is in the result only if a cycle leads
   * back to it. The result is sorted.
   */
  public final Set<String> computeSupertypes(String className) {
    Set<String> types = new TreeSet<>();
    ArrayDeque<String> queue = new ArrayDeque<>();
    queue.add(className);
    while (!queue.isEmpty()) {
      String current = queue.poll();
      for (String next : supertypes.getOrDefault(current, Collections.emptySet())) {
        if (types.add(next)) {
          queue.add(next);
        }
      }
    }
    return Collections.unmodifiableSet(types);
  }

  public final List<RuleFlags> buildRuleFlags(String className) {
    List<RuleFlags> flags = new ArrayList<>();
    for (Rule rule : rulesByClass.getOrDefault(className, Collections.emptyList())) {
      if (rule.hasSignature()) {
        // A signature rule also carries isPublic. Each member of a member-set rule gets only the
        // publicLookup bit.
        flags.add(new RuleFlags(rule.signature, rule.isPublic || rule.publicLookup, rule.isVolatile));
      } else if (rule.hasMemberSet()) {
        for (MemberSignature member : Collections.unmodifiableSet(rule.members)) {
          flags.add(new RuleFlags(member, rule.publicLookup, false));
        }
      }
    }
    return Collections.unmodifiableList(flags);
  }

  /** All transitive supertypes of the class, computed once per class. */
  public final Set<String> getSupertypes(String className) {
    // The cache is never refreshed, so the supertypes seen on the first call for a class are
    // final. Call this only after all events are recorded.
    return supertypeCache.computeIfAbsent(className, this::computeSupertypes);
  }

  /**
   * The recorded boolean for the class and flag name. For "INTERFACE" without a recorded value,
   * the class's rules decide: an interface rule means yes, a constructor rule means no.
   */
  public final Boolean getFlag(String className, String flag) {
    Map<String, Boolean> flags = booleanResults.get(className);
    Boolean value = flags == null ? null : flags.get(flag);
    // The rule fallback applies only when nothing is recorded. A recorded FALSE is returned as is.
    // Rules are scanned in bucket order, and the first interface or constructor rule decides, with
    // the interface test first. Null means unknown.
    if (value == null && flag.equals("INTERFACE")) {
      for (Rule rule : rulesByClass.getOrDefault(className, Collections.emptyList())) {
        if (rule.isInterface) {
          return Boolean.TRUE;
        }
        if (rule.kind == RuleKind.CONSTRUCTOR) {
          return Boolean.FALSE;
        }
      }
      return null;
    }
    return value;
  }

  /** The rule flags of the class, computed once per class. */
  public final List<RuleFlags> getRuleFlags(String className) {
    // Like the supertype cache, this is never invalidated, so rules added or merged after the
    // first call for a class are not reflected.
    return ruleFlagsCache.computeIfAbsent(className, this::buildRuleFlags);
  }

  /** Whether the class name is non-null and starts with none of the excluded prefixes. */
  public static boolean isIncluded(String className) {
    return className != null && TypeNames.EXCLUDED_PREFIXES.stream().noneMatch(className::startsWith);
  }

  /** Whether an annotation event still implies anything worth keeping. */
  public static boolean hasRelevantResults(ReflectiveEvent event) {
    // An event without results is always treated as relevant.
    if (event.results().isEmpty()) {
      return true;
    }
    // A presence check counts only when the annotation was present.
    switch (event.type()) {
      case CLASS_IS_ANNOTATION_PRESENT:
      case CONSTRUCTOR_IS_ANNOTATION_PRESENT:
      case FIELD_IS_ANNOTATION_PRESENT:
      case METHOD_IS_ANNOTATION_PRESENT:
        // A presence result counts whether it was recorded as a Boolean or as the string "true".
        return event.results().contains(true) || event.results().contains("true");
      default:
        break;
    }
    // Other queries count when they name types to keep.
    return !EventArgsReader.annotationTypes(event).isEmpty();
  }

  /** Files a class rule for a constructor lookup that threw, when its class already has rules. */
  public static void addConstructorRule(ReflectiveEventCollector collector, ReflectiveEvent event, List<Rule> proposals) {
    ReflectiveEventType type = event.type();
    if (type != ReflectiveEventType.CLASS_GET_DECLARED_CONSTRUCTOR
        && type != ReflectiveEventType.CLASS_GET_CONSTRUCTOR) {
      return;
    }
    String className = TypeNames.toClassName(EventArgsReader.ownerClassName(event));
    if (!isIncluded(className)) {
      return;
    }
    List<Rule> owned = collector.rulesByClass.get(className);
    // A constructor lookup that threw adds nothing for a class with no rules of its own.
    if (owned == null || owned.isEmpty()) {
      return;
    }

    // The new class rule takes over the events of the class's first recorded rule.
    Rule constructorRule = Rule.create(className, false);
    // The copied events come from the class's first recorded rule only, which is the rule first
    // filed for that class.
    for (ReflectiveEvent ownerEvent : owned.get(0).events) {
      constructorRule.addEvent(ownerEvent);
    }
    collector.addRule(constructorRule);
  }

  // ---- per-event dispatch ----

  /** Derives the rule proposals a single event implies, without adding them to the per-class
   * buckets. */
  public static ArrayList<Rule> rulesFor(ReflectiveEvent event) {
    ArrayList<Rule> proposals = new ArrayList<>();
    String className = TypeNames.toClassName(EventArgsReader.ownerClassName(event));
    MemberSignature member = EventArgsReader.memberSignature(event);
    // Set only for the non-declared lookups. The declared variants leave it false.
    boolean includedInAll = false;
    switch (event.type()) {
      case CLASS_GET_CONSTRUCTOR:
      case CLASS_GET_CONSTRUCTORS:
      case CLASS_GET_FIELD:
      case CLASS_GET_FIELDS:
      case CLASS_GET_METHOD:
      case CLASS_GET_METHODS:
        includedInAll = true;
        break;
      default:
        break;
    }
    switch (event.type()) {
      case CLASS_GET_NAME:
        // An excluded class falls out of the switch with no proposals.
        if (isIncluded(className)) {
          var rule = new Rule(RuleKind.NAME, className, null, null, false);
          rule.addEvent(event);
          proposals.add(rule);
          return proposals;
        }
        break;
      case CLASS_AS_SUBCLASS:
      case CLASS_CAST:
      case CLASS_FLAG:
      case CLASS_FOR_NAME:
      case CLASS_GET_CLASSES:
      case CLASS_GET_COMPONENT_TYPE:
      case CLASS_GET_DECLARED_CLASSES:
      case CLASS_GET_DECLARING_CLASS:
      case CLASS_GET_ENCLOSING_CLASS:
      case CLASS_GET_PACKAGE:
      case CLASS_GET_SUPERCLASS:
      case CLASS_IS_ASSIGNABLE_FROM:
      case CLASS_IS_INSTANCE:
      case CLASS_LOADER_LOAD_CLASS:
      case UNSAFE_ALLOCATE_INSTANCE:
        // These events name a class that is not necessarily the owner, so nominate that class.
        for (String name : EventArgsReader.stringArgs(event)) {
          addClassRule(proposals, TypeNames.toClassName(name), false, event);
        }
        for (String name : EventArgsReader.classResults(event)) {
          addClassRule(proposals, TypeNames.toClassName(name), false, event);
        }
        break;
      case CLASS_GET_FIELDS:
      case CLASS_GET_DECLARED_FIELDS:
        addAllMembersRule(proposals, RuleKind.ALL_FIELDS, className, event);
        return proposals;
      case CLASS_GET_CONSTRUCTORS:
      case CLASS_GET_DECLARED_CONSTRUCTORS:
        addClassRule(proposals, className, false, event);
        addAllMembersRule(proposals, RuleKind.ALL_CONSTRUCTORS, className, event);
        return proposals;
      case CLASS_GET_METHODS:
      case CLASS_GET_DECLARED_METHODS:
        addAllMembersRule(proposals, RuleKind.ALL_METHODS, className, event);
        return proposals;
      case CLASS_GET_FIELD:
      case CLASS_GET_DECLARED_FIELD:
        addMemberRule(proposals, className, member, includedInAll, false, event);
        // A field named like its owner class also keeps the class and all of its fields.
        if (member != null && className != null && className.equals(member.name)) {
          addClassRule(proposals, className, false, event);
          addAllMembersRule(proposals, RuleKind.ALL_FIELDS, className, event);
        }
        break;
      case CLASS_GET_CONSTRUCTOR:
      case CLASS_GET_DECLARED_CONSTRUCTOR:
      case CLASS_NEW_INSTANCE:
        addClassRule(proposals, className, false, event);
        addMemberRule(proposals, className, member, includedInAll, false, event);
        return proposals;
      case CLASS_GET_METHOD:
      case CLASS_GET_DECLARED_METHOD:
        addMemberRule(proposals, className, member, includedInAll, false, event);
        return proposals;
      case ENUM_VALUE_OF:
      case CLASS_GET_ENUM_CONSTANTS:
        addClassRule(proposals, className, false, event);
        // Enum constants implicitly keep all fields.
        addAllMembersRule(proposals, RuleKind.ALL_FIELDS, className, event);
        // The class and field rules above already skip excluded classes themselves. This check
        // only guards the values and valueOf members.
        if (!isIncluded(className)) {
          break;
        }
        // Enum implicitly keeps the synthetic static enum methods.
        addMemberRule(
            proposals,
            className,
            MemberSignature.of(className + "[]", "values", Collections.emptyList()),
            true,
            false,
            event);
        addMemberRule(
            proposals,
            className,
            MemberSignature.of(className, "valueOf", Collections.singletonList("java.lang.String")),
            true,
            false,
            event);
        break;
      case SERVICE_LOADER_LOAD:
        addClassRule(proposals, className, false, event);
        addAllMembersRule(proposals, RuleKind.ALL_METHODS, className, event);
        // Each named implementation other than the service class keeps its no-argument
        // constructor.
        for (String implName : EventArgsReader.classResults(event)) {
          String implClass = TypeNames.toClassName(implName);
          // isIncluded rejects null before equals is called, so a null implementation name is
          // skipped rather than throwing.
          if (!isIncluded(implClass) || implClass.equals(className)) {
            continue;
          }
          addClassRule(proposals, implClass, false, event);
          addMemberRule(proposals, implClass, MemberSignature.of(Collections.emptyList()), false, false, event);
        }
        break;
      case PROXY_NEW_PROXY_INSTANCE:
        // Each proxied interface keeps all of its methods.
        for (String name : EventArgsReader.stringArgs(event)) {
          String interfaceClass = TypeNames.toClassName(name);
          addClassRule(proposals, interfaceClass, true, event);
          addAllMembersRule(proposals, RuleKind.ALL_METHODS, interfaceClass, event);
        }
        break;
      case ATOMIC_FIELD_UPDATER_NEW_UPDATER:
        // A field updater needs the named field kept.
        addMemberRule(proposals, className, member, false, true, event);
        return proposals;
      case CLASS_GET_GENERIC_INTERFACES:
      case CLASS_GET_GENERIC_SUPERCLASS:
        if (!isIncluded(className)) {
          break;
        }
        boolean isInterface = event.type() == ReflectiveEventType.CLASS_GET_GENERIC_INTERFACES;
        // One signature rule per type parameter.
        ArrayList<String> params = new ArrayList<>(EventArgsReader.typeParams(event));
        for (String generic : EventArgsReader.genericTypes(event)) {
          if (EventArgsReader.GENERIC_MARKERS.contains(generic)) {
            // A marker adds a single signature rule without a parameter.
            params.add(null);
            break;
          }
        }
        for (String param : params) {
          Rule rule = new Rule(RuleKind.SIGNATURE, className, null, param, false);
          rule.generic = isInterface;
          rule.addEvent(event);
          proposals.add(rule);
          // A type parameter that names an included class is nominated as a generic supertype.
          if (isIncluded(param)) {
            Rule supertypeRule = new Rule(RuleKind.GENERIC_SUPERTYPE, param, null, null, false);
            supertypeRule.addEvent(event);
            proposals.add(supertypeRule);
          }
        }
        break;
      case FIELD_GET_GENERIC_TYPE:
      case METHOD_GET_GENERIC_PARAMETER_TYPES:
      case METHOD_GET_GENERIC_RETURN_TYPE:
      case METHOD_GET_GENERIC_EXCEPTION_TYPES:
        // Keep the member and nominate each included type parameter as a generic supertype.
        addMemberRule(proposals, className, member, includedInAll, false, event);
        for (String type : EventArgsReader.typeParams(event)) {
          if (isIncluded(type)) {
            Rule supertypeRule = new Rule(RuleKind.GENERIC_SUPERTYPE, type, null, null, false);
            supertypeRule.addEvent(event);
            proposals.add(supertypeRule);
          }
        }
        break;
      case RESOURCE_BUNDLE_GET_BUNDLE:
        addBundleRules(proposals, event);
        return proposals;

      case CLASS_GET_ANNOTATION:
      case CLASS_GET_ANNOTATIONS:
      case CLASS_IS_ANNOTATION_PRESENT:
      case CONSTRUCTOR_GET_ANNOTATION:
      case CONSTRUCTOR_GET_ANNOTATIONS:
      case CONSTRUCTOR_IS_ANNOTATION_PRESENT:
      case FIELD_GET_ANNOTATION:
      case FIELD_GET_ANNOTATIONS:
      case FIELD_IS_ANNOTATION_PRESENT:
      case METHOD_GET_ANNOTATION:
      case METHOD_GET_ANNOTATIONS:
      case METHOD_IS_ANNOTATION_PRESENT:
        if (!hasRelevantResults(event)) {
          break;
        }
        // Keep the owner class and the queried member, then the annotation type, read from the
        // annotation event or from the event's target.
        addClassRule(proposals, className, false, event);
        if (member != null) {
          addMemberRule(proposals, className, member, false, false, event);
        }
        String annotationType;
        if (event instanceof ReflectiveAnnotationEvent) {
          ReflectiveEventType annotationEventType = event.type();
          // For an annotation event, only class-level getAnnotation and isAnnotationPresent supply
          // an annotation type. All others leave it null, so only the annotation types below add
          // rules.
          annotationType =
              (annotationEventType == ReflectiveEventType.CLASS_GET_ANNOTATION
                          || annotationEventType == ReflectiveEventType.CLASS_IS_ANNOTATION_PRESENT)
                      && ((ReflectiveAnnotationEvent) event).annotation != null
                  ? ((ReflectiveAnnotationEvent) event).annotation.descriptor()
                  : null;
        } else {
          annotationType =
              event.isMemberAnnotationQuery() && event.annotation() != null
                  ? event.annotation().descriptor()
                  : null;
        }
        if (annotationType != null) {
          var annotationClass = TypeNames.toClassName(annotationType);
          addClassRule(proposals, annotationClass, false, event);
          addAllMembersRule(proposals, RuleKind.ALL_METHODS, annotationClass, event);
        }
        // A "class:" type keeps the class and its no-argument constructor; an "interface:"
        // type or a plain name keeps the type and all of its methods.
        for (String type : EventArgsReader.annotationTypes(event)) {
          if (type.startsWith("class:")) {
            String annotationClass = TypeNames.toClassName(type.substring("class:".length()));
            addClassRule(proposals, annotationClass, false, event);
            addMemberRule(proposals, annotationClass, MemberSignature.of(Collections.emptyList()), false, false, event);
          } else if (type.startsWith("interface:")) {
            String annotationClass = TypeNames.toClassName(type.substring("interface:".length()));
            addClassRule(proposals, annotationClass, true, event);
            addAllMembersRule(proposals, RuleKind.ALL_METHODS, annotationClass, event);
          } else {
            String annotationClass = TypeNames.toClassName(type);
            addClassRule(proposals, annotationClass, false, event);
            addAllMembersRule(proposals, RuleKind.ALL_METHODS, annotationClass, event);
          }
        }
        break;
      default:
        return proposals;
    }

    return proposals;
  }

  /**
   * Keeps each included class named by a bundle lookup together with its no-argument
   * constructor. Classes named after the bundle, or after the bundle plus a "_" suffix, record
   * the bundle name as their owner.
   */
  public static void addBundleRules(ArrayList<Rule> rules, ReflectiveEvent event) {
    String bundleName = event.bundle().baseName();
    for (String name : EventArgsReader.classResults(event)) {
      String className = TypeNames.toClassName(name);
      if (!isIncluded(className)) {
        continue;
      }
      // Example: for bundle "com.a.Msgs", the classes "com.a.Msgs" and "com.a.Msgs_fr" get the
      // bundle as owner, but "com.a.MsgsX" does not. With a null or empty bundle name no class is
      // owned.
      boolean ownedByBundle =
          !TypeNames.isNullOrEmpty(bundleName)
              && (className.equals(bundleName) || className.startsWith(bundleName + "_"));
      Rule classRule = Rule.create(className, false);
      for (Rule rule :
          Arrays.asList(
              classRule,
              Rule.createMember(className, MemberSignature.of(Collections.emptyList()), false, false))) {
        if (ownedByBundle) {
          rule.owner = bundleName;
        }
        rule.addEvent(event);
        rules.add(rule);
      }
    }
  }

  public static void addClassRule(ArrayList<Rule> rules, String className, boolean isInterface, ReflectiveEvent event) {
    if (isIncluded(className)) {
      Rule rule = Rule.create(className, isInterface);
      rule.addEvent(event);
      rules.add(rule);
    }
  }

  public static void addMemberRule(
      ArrayList<Rule> rules,
      String className,
      MemberSignature member,
      boolean includedInAll,
      boolean isVolatile,
      ReflectiveEvent event) {
    if (member != null && isIncluded(className)) {
      Rule rule = Rule.createMember(className, member, includedInAll, isVolatile);
      rule.addEvent(event);
      rules.add(rule);
    }
  }

  public static void addAllMembersRule(
      ArrayList<Rule> rules, RuleKind kind, String className, ReflectiveEvent event) {
    if (!isIncluded(className)) {
      return;
    }
    boolean includedInAll;
    // Only the non-declared lookups mark the rule as included in all. This mirrors the flag
    // computed in rulesFor.
    switch (event.type()) {
      case CLASS_GET_CONSTRUCTOR:
      case CLASS_GET_CONSTRUCTORS:
      case CLASS_GET_FIELD:
      case CLASS_GET_FIELDS:
      case CLASS_GET_METHOD:
      case CLASS_GET_METHODS:
        includedInAll = true;
        break;
      default:
        includedInAll = false;
        break;
    }
    assert kind == RuleKind.ALL_CONSTRUCTORS
        || kind == RuleKind.ALL_FIELDS
        || kind == RuleKind.ALL_METHODS;
    Rule rule = new Rule(kind, className, null, null, includedInAll);
    rule.addEvent(event);
    if (event.hasMemberResult()) {
      // Members are recorded only when the event has a member result and at least one result is
      // a List. Descriptors that fail to parse are dropped, and the TreeSet removes duplicates.
      boolean hasMemberList = false;
      for (Object result : event.results()) {
        if (result instanceof List) {
          hasMemberList = true;
          break;
        }
      }
      if (hasMemberList) {
        // Record the members the event lists.
        TreeSet<MemberSignature> members = new TreeSet<>();
        for (String descriptor : EventArgsReader.memberDescriptors(event)) {
          MemberSignature listed = MemberSignature.parse(rule.memberKind(), descriptor);
          if (listed != null) {
            members.add(listed);
          }
        }
        // hasMembers is set even when no descriptor parsed, leaving an empty member set.
        rule.hasMembers = true;
        rule.members.addAll(members);
      }
    }
    rules.add(rule);
  }

  // ---- per-event facts ----

  public final void recordEvent(ReflectiveEvent event) {
    String className = TypeNames.toClassName(EventArgsReader.ownerClassName(event));
    if (!isIncluded(className)) {
      return;
    }

    // Name of the queried class property, if the event has one.
    String property = event.isClassNameQuery() || event.isClassFlagQuery() ? event.property() : null;
    // Boolean results are recorded per class under that property name.
    if (event.isClassFlagQuery()) {
      for (Object result : event.results()) {
        if (result instanceof Boolean) {
          // With several Boolean results, the last one wins for this class and property.
          booleanResults.computeIfAbsent(className, k -> new HashMap<>()).put(property, (Boolean) result);
        }
      }
    }

    // The ENUM_VALUE_OF and CLASS_GET_ENUM_CONSTANTS events are similar in that their results
    // indicate that the class is an enum. We treat both as indicators of enum status.
    ReflectiveEventType type = event.type();
    if (type == ReflectiveEventType.ENUM_VALUE_OF || type == ReflectiveEventType.CLASS_GET_ENUM_CONSTANTS) {
      booleanResults.computeIfAbsent(className, k -> new HashMap<>())
          .put("ENUM", Boolean.TRUE);
    }

    // Check if the event suggests potential inner class access.
    int lastDot = className.lastIndexOf('.');
    int firstDollar = className.indexOf('$', lastDot + 1);
    // Example: "com.a.Outer$Inner" has lastDot 5 and firstDollar 11, so it qualifies. "com.a.$X"
    // has a '$' right after the dot and "com.a.Foo$" has a trailing '$', so neither does. Without
    // a dot, lastDot is -1 and the '$' must not be first. The four nesting queries qualify
    // whatever the name.
    if ((firstDollar > lastDot + 1
            && firstDollar < className.length() - 1
            && ((event.isClassNameQuery()
                    && ("SIMPLE_NAME".equals(property) || "CANONICAL_NAME".equals(property)))
                || (event.isClassFlagQuery() && CLASS_KIND_NAMES.contains(property))))
        || type == ReflectiveEventType.CLASS_GET_DECLARED_CLASSES
        || type == ReflectiveEventType.CLASS_GET_CLASSES
        || type == ReflectiveEventType.CLASS_GET_DECLARING_CLASS
        || type == ReflectiveEventType.CLASS_GET_ENCLOSING_CLASS) {
      classNameEvents.add(event);
    }

    if (type == ReflectiveEventType.CLASS_GET_SUPERCLASS
        || type == ReflectiveEventType.CLASS_GET_GENERIC_SUPERCLASS
        || type == ReflectiveEventType.CLASS_GET_GENERIC_INTERFACES) {
      // Record the supertypes the event names.
      for (String supertype : EventArgsReader.classResults(event)) {
        String superClassName = TypeNames.toClassName(supertype);
        if (superClassName != null) {
          // Supertypes are recorded without the prefix filter, so excluded types can still appear
          // in the transitive set.
          supertypes.computeIfAbsent(className, k -> new TreeSet<>()).add(superClassName);
        }
      }
    }

    if (event.isGeneric()
        || type == ReflectiveEventType.FIELD_GET_GENERIC_TYPE
        || type == ReflectiveEventType.METHOD_GET_GENERIC_PARAMETER_TYPES
        || type == ReflectiveEventType.METHOD_GET_GENERIC_RETURN_TYPE
        || type == ReflectiveEventType.METHOD_GET_GENERIC_EXCEPTION_TYPES) {
      // Keep the event if any of its generic types is parameterized or a marker.
      for (String genericType : EventArgsReader.genericTypes(event)) {
        // A '<' counts only past index 0. The event is listed at most once.
        if (genericType.indexOf('<') > 0 || EventArgsReader.GENERIC_MARKERS.contains(genericType)) {
          genericEvents.add(event);
          break;
        }
      }
    }

    switch (event.type()) {
      case CLASS_GET_ANNOTATION:
      case CLASS_GET_ANNOTATIONS:
      case CLASS_IS_ANNOTATION_PRESENT:
      case CONSTRUCTOR_GET_ANNOTATION:
      case CONSTRUCTOR_GET_ANNOTATIONS:
      case CONSTRUCTOR_IS_ANNOTATION_PRESENT:
      case FIELD_GET_ANNOTATION:
      case FIELD_GET_ANNOTATIONS:
      case FIELD_IS_ANNOTATION_PRESENT:
      case METHOD_GET_ANNOTATION:
      case METHOD_GET_ANNOTATIONS:
      case METHOD_IS_ANNOTATION_PRESENT:
        if (hasRelevantResults(event)) {
          annotationEvents.add(event);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Records a rule proposal, merging it into an already recorded rule with the same key or else
   * filing it in its class bucket.
   */
  public final void addRule(Rule rule) {
    // The first proposal for a key stays the stored rule. Later ones are OR-merged into it: flags
    // and interface bit, first non-null owner, member union and appended events. Only a new key
    // enters rulesByClass, so each key sits in one bucket once, in first-seen order.
    Rule existing = rulesByKey.putIfAbsent(rule.key(), rule);
    if (existing != null) {
      assert existing.key().equals(rule.key());
      existing.isPublic |= rule.isPublic;
      existing.isVolatile |= rule.isVolatile;
      existing.isInterface |= rule.isInterface;
      existing.generic |= rule.generic;
      if (existing.owner == null) {
        existing.owner = rule.owner;
      }
      if (rule.hasMembers) {
        existing.hasMembers = true;
        existing.members.addAll(rule.members);
      }
      for (ReflectiveEvent event : rule.events) {
        existing.addEvent(event);
      }
      return;
    }
    rulesByClass.computeIfAbsent(rule.className, k -> new ArrayList<>()).add(rule);
  }

  public final boolean isCovered(Rule proposal) {
    // A proposal is covered when a rule with the same key is already recorded.
    if (rulesByKey.containsKey(proposal.key())) {
      return true;
    }
    // A signature named "***" is also covered by a recorded rule of the same kind whose
    // signature has the same type and parameters.
    if (proposal.hasSignature() && proposal.signature.name.equals("***")) {
      // A "***" name matches any recorded signature of the same kind, type and parameters. For
      // example, a proposal for "***" taking (int) is covered by a recorded m(int) with the same
      // type.
      for (Rule rule : rulesByClass.getOrDefault(proposal.className, Collections.emptyList())) {
        if (rule.kind == proposal.kind
            && rule.signature.type.equals(proposal.signature.type)
            && Objects.equals(rule.signature.parameters, proposal.signature.parameters)) {
          return true;
        }
      }
    }
    return false;
  }

}
