/*
 * Builds a table, indexed by ReflectiveEventType ordinal, that gives each listed constant a fixed
 * number from 1 to 31. A switch over these numbers keeps working when the enum's constants are
 * reordered, because the table is filled from the ordinals seen at runtime. Constants the table
 * does not list keep the value 0, which is none of the assigned numbers. The table is filled once,
 * in the static initializer, and its public field is then read directly.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.assistant.runtime.ReflectiveEventType;

public abstract class ReflectiveEventSwitchMap {

  /**
   * Read as map[type.ordinal()], giving 1 to 31 for listed constants and 0 for any other constant.
   */
  public static final int[] $SwitchMap$com$android$tools$r8$assistant$runtime$ReflectiveEventType;

  // Constants missing from the runtime's ReflectiveEventType are skipped.
  static {
    // Sized from values().length at class initialization, so every runtime constant has a slot;
    // one statement assigns the array to both the field and the local.
    int[] map =
        $SwitchMap$com$android$tools$r8$assistant$runtime$ReflectiveEventType =
            new int[ReflectiveEventType.values().length];
    // If a constant is absent, the NoSuchFieldError is thrown before the store, so that slot stays
    // 0 and later assignments still run.
    try {
      map[ReflectiveEventType.CLASS_GET_CONSTRUCTOR.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_CONSTRUCTORS.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_FIELD.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_FIELDS.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_METHOD.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_METHODS.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.ATOMIC_FIELD_UPDATER_NEW_UPDATER.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_FLAG.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_NAME.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_LOADER_LOAD_CLASS.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.PROXY_NEW_PROXY_INSTANCE.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.RESOURCE_BUNDLE_GET_BUNDLE.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.SERVICE_LOADER_LOAD.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.ENUM_VALUE_OF.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.UNSAFE_ALLOCATE_INSTANCE.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_AS_SUBCLASS.ordinal()] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_CAST.ordinal()] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      // For example, CLASS_FOR_NAME always maps to 18, whatever its ordinal is in the loaded enum.
      map[ReflectiveEventType.CLASS_FOR_NAME.ordinal()] = 18;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_COMPONENT_TYPE.ordinal()] = 19;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_DECLARING_CLASS.ordinal()] = 20;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_ENCLOSING_CLASS.ordinal()] = 21;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_GENERIC_SUPERCLASS.ordinal()] = 22;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_SUPERCLASS.ordinal()] = 23;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_NEW_INSTANCE.ordinal()] = 24;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.FIELD_GET_GENERIC_TYPE.ordinal()] = 25;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.METHOD_GET_GENERIC_RETURN_TYPE.ordinal()] = 26;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_CLASSES.ordinal()] = 27;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_DECLARED_CLASSES.ordinal()] = 28;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.CLASS_GET_GENERIC_INTERFACES.ordinal()] = 29;
    } catch (NoSuchFieldError e) {}
    try {
      map[ReflectiveEventType.METHOD_GET_GENERIC_EXCEPTION_TYPES.ordinal()] = 30;
    } catch (NoSuchFieldError e) {}
    try {
      // Numbers run from 1 to 31 without gaps; a new constant needs a number not used above, since
      // code that switches on this table relies on each number meaning one constant.
      map[ReflectiveEventType.METHOD_GET_GENERIC_PARAMETER_TYPES.ordinal()] = 31;
    } catch (NoSuchFieldError e) {}
  }
}
