/*
 * Converts objects to and from JSON text by looking up a value adapter for each type, which writes
 * to a JsonOutput or reads from a JsonInput. Adapters come from an ordered factory list:
 * getAdapter asks each factory in turn and caches the first non-null result. A per-thread map of
 * pending adapters lets a type that refers to itself while it is being created get a placeholder
 * instead of recursing without end. Each read or write changes the stream's strictness,
 * HTML-safety and null settings for its duration and restores them in a finally block. The
 * constructor either reuses the builder's shared defaults or builds a new registry and factory
 * list.
 */
package com.android.tools.r8.internal;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class JsonConverter {

  public final ConstructorRegistry constructorConstructor;
  public final List<AdapterFactory> factories;
  public final AnnotatedAdapterFactory jsonAdapterFactory;
  /**
   * Maps types to adapters created during the outermost getAdapter call running on this thread;
   * the entry exists only while that call runs and is removed by it.
   */
  public final ThreadLocal<Map<TypeKey, ValueAdapter>> threadCalls = new ThreadLocal<>();
  /**
   * Finished adapters shared across threads; filled only when an outermost lookup succeeds.
   */
  public final ConcurrentHashMap<TypeKey, ValueAdapter> typeAdapterCache = new ConcurrentHashMap<>();
  public final boolean serializeNulls;
  public final boolean htmlSafe;
  public final OutputFormat formattingStyle;

  public final String toJson(Object src) {
    // A null source has no class to look up, so it is written as a JSON null through the
    // writer-only overload.
    if (src == null) {
      StringBuilder stringBuilder = new StringBuilder();
      try {
        JsonOutput writer = new JsonOutput(new AppendingWriter(stringBuilder));
        writer.setFormat(this.formattingStyle);
        writer.htmlSafe = this.htmlSafe;
        // LEGACY_STRICT is set so that the overload called next relaxes it to LENIENT while
        // writing.
        writer.setStrictness(ParsingStrictness.LEGACY_STRICT);
        writer.serializeNulls = this.serializeNulls;
        toJson(writer);
      } catch (IOException e) {
        throw new JsonIoFailure(e);
      }

      return stringBuilder.toString();
    }
    Class<?> typeOfSrc = src.getClass();
    StringBuilder stringBuilder = new StringBuilder();
    try {
      JsonOutput writer = new JsonOutput(new AppendingWriter(stringBuilder));
      writer.setFormat(this.formattingStyle);
      writer.htmlSafe = this.htmlSafe;
      writer.setStrictness(ParsingStrictness.LEGACY_STRICT);
      writer.serializeNulls = this.serializeNulls;
      toJson(src, typeOfSrc, writer);
    } catch (IOException e) {
      throw new JsonIoFailure(e);
    }

    return stringBuilder.toString();
  }

  public final void toJson(Object src, Class typeOfSrc, JsonOutput writer) {
    ValueAdapter adapter = getAdapter(new TypeKey(typeOfSrc));
    ParsingStrictness oldStrictness = writer.strictness;
    // Only LEGACY_STRICT is relaxed to LENIENT for the write; any other strictness is kept.
    if (oldStrictness == ParsingStrictness.LEGACY_STRICT) {
      writer.strictness = ParsingStrictness.LENIENT;
    }
    boolean oldHtmlSafe = writer.htmlSafe;
    boolean oldSerializeNulls = writer.serializeNulls;
    writer.htmlSafe = this.htmlSafe;
    writer.serializeNulls = this.serializeNulls;
    try {
      adapter.write(writer, src);
    } catch (IOException e) {
      throw new JsonIoFailure(e);
    } catch (AssertionError e) {
      // Rewrapped with a prefixed message, keeping the original error as the cause.
      throw new AssertionError("AssertionError (GSON 2.14.0): " + e.getMessage(), e);
    } finally {
      // Restoring in finally keeps the caller's writer settings intact even when the adapter
      // throws.
      writer.strictness = Objects.requireNonNull(oldStrictness);
      writer.htmlSafe = oldHtmlSafe;
      writer.serializeNulls = oldSerializeNulls;
    }
  }

  public final void toJson(JsonOutput writer) {
    final JsonNullValue nullValue = JsonNullValue.INSTANCE;
    ParsingStrictness originalStrictness = writer.strictness;
    boolean originalHtmlSafe = writer.htmlSafe;
    boolean originalSerializeNulls = writer.serializeNulls;
    writer.htmlSafe = this.htmlSafe;
    writer.serializeNulls = this.serializeNulls;
    if (originalStrictness == ParsingStrictness.LEGACY_STRICT) {
      writer.strictness = ParsingStrictness.LENIENT;
    }
    try {
      // Writes the JsonNullValue element using the converter's serializeNulls and htmlSafe
      // settings.
      JsonElementWriter.write(writer, nullValue);
    } catch (IOException e) {
      throw new JsonIoFailure(e);
    } catch (AssertionError e) {
      throw new AssertionError("AssertionError (GSON 2.14.0): " + e.getMessage(), e);
    } finally {
      writer.strictness = Objects.requireNonNull(originalStrictness);
      writer.htmlSafe = originalHtmlSafe;
      writer.serializeNulls = originalSerializeNulls;
    }
  }

  public final ValueAdapter getAdapter(TypeKey type) {
    // Fast path: return a finished adapter from the shared cache.
    ValueAdapter adapter = (ValueAdapter) this.typeAdapterCache.get(type);
    if (adapter != null) {
      com.android.tools.r8.ObjectChecks.check(adapter.state, 5);
    }
    if (adapter != null) {
      return adapter;
    }

    Map<TypeKey, ValueAdapter> map = this.threadCalls.get();
    boolean requiresThreadLocalCleanup = false;
    // The first lookup on a thread creates the map and owns its cleanup; nested lookups made by
    // factories while they build an adapter share it.
    if (map == null) {
      map = new HashMap<>();
      this.threadCalls.set(map);
      requiresThreadLocalCleanup = true;
    } else {
      // A hit here can be a PendingAdapter for a type still under construction, such as a class
      // with a field of its own type; its delegate is set once that creation finishes.
      adapter = (ValueAdapter) map.get(type);
      if (adapter != null) {
        com.android.tools.r8.ObjectChecks.check(adapter.state, 5);
      }
    }
    if (adapter != null) {
      return adapter;
    }

    try {
      PendingAdapter pending = new PendingAdapter();
      // The placeholder is registered before any factory runs, so a nested request for the same
      // type returns it instead of recursing.
      map.put(type, pending);
      for (AdapterFactory factory : this.factories) {
        adapter = factory.create(this, type);
        if (adapter != null) {
          if (pending.delegate != null) {
            throw new AssertionError("Delegate is already set");
          }
          pending.delegate = adapter;
          // The placeholder now forwards to the real adapter, and the map entry is replaced by the
          // adapter itself.
          map.put(type, adapter);
          break;
        }
      }
    } finally {
      // Only the owning call removes the thread-local, even when a factory throws.
      if (requiresThreadLocalCleanup) {
        this.threadCalls.remove();
      }
    }
    // No factory accepted the type.
    if (adapter == null) {
      throw new IllegalArgumentException("GSON (2.14.0) cannot handle " + type);
    }
    if (requiresThreadLocalCleanup) {
      // Only the outermost call publishes. Its local map holds every adapter created by nested
      // lookups, so all of them enter the shared cache together; nested calls return without
      // caching.
      this.typeAdapterCache.putAll(map);
    }
    return adapter;
  }

  public final ValueAdapter getAdapter(AdapterFactory skipPast, TypeKey type) {
    AnnotatedAdapterFactory annotatedFactory = this.jsonAdapterFactory;
    annotatedFactory.getClass();
    // Factories produced for a class through its UseAdapter annotation are not in the factory
    // list. Such a skipPast is therefore mapped to jsonAdapterFactory, so the search resumes after
    // that list entry.
    if (skipPast == AnnotatedAdapterFactory.PLACEHOLDER) {
      skipPast = this.jsonAdapterFactory;
    } else {
      final Class<?> cls = (Class<?>) type.rawType;
      AdapterFactory existingFactory =
          (AdapterFactory) ((ConcurrentHashMap) annotatedFactory.factoriesByClass).get(cls);
      if (existingFactory != null) {
        if (existingFactory == skipPast) {
          skipPast = this.jsonAdapterFactory;
        }
      } else {
        // If no factory is recorded for the class yet, the one named by its annotation is built;
        // putIfAbsent makes a factory stored first by another thread win over the new one.
        UseAdapter annotation = (UseAdapter) cls.getAnnotation(UseAdapter.class);
        if (annotation != null) {
          Class<?> clazz = annotation.value();
          if (AdapterFactory.class.isAssignableFrom(clazz)) {
            TypeKey typeToken = new TypeKey(clazz);
            AdapterFactory adapterFactory =
                (AdapterFactory)
                    ((ConstructorRegistry) annotatedFactory.constructors).find(typeToken, true).construct();
            existingFactory =
                (AdapterFactory)
                    ((ConcurrentHashMap) annotatedFactory.factoriesByClass).putIfAbsent(cls, adapterFactory);
            if (existingFactory == null) {
              existingFactory = adapterFactory;
            }
            if (existingFactory == skipPast) {
              skipPast = this.jsonAdapterFactory;
            }
          }
        }
      }
    }
    // Factories up to and including skipPast are passed over, and the first later factory
    // returning non-null wins; for example, with list [A, B, C] and skipPast B, only C is asked.
    boolean skipPastFound = false;
    for (AdapterFactory factory : this.factories) {
      if (!skipPastFound) {
        if (factory == skipPast) {
          skipPastFound = true;
        }
        continue;
      }
      ValueAdapter candidate = factory.create(this, type);
      if (candidate != null) {
        return candidate;
      }
    }
    if (!skipPastFound) {
      // skipPast is not in the list at all, so a full lookup is done.
      return getAdapter(type);
    }
    // skipPast was found, but no later factory handles the type.
    throw new IllegalArgumentException("GSON cannot serialize or deserialize " + type);
  }

  public final Object fromJson(String json, Class classOfT) {
    TypeKey type = new TypeKey(classOfT);
    // Null input gives null without reading anything.
    if (json == null) {
      return null;
    }
    StringReader stringReader = new StringReader(json);
    JsonInput jsonReader = new JsonInput(stringReader);
    jsonReader.setStrictness(ParsingStrictness.LEGACY_STRICT);
    // The trailing-content check below runs only for a non-null result.
    Object object = fromJson(jsonReader, type);
    try {
      // 10 is the end-of-document token.
      if (object != null && jsonReader.peek() != 10) {
        throw new JsonSyntaxFailure("JSON document was not fully consumed.");
      }
    } catch (MalformedJsonFailure e) {
      throw new JsonSyntaxFailure(e);
    } catch (IOException e) {
      throw new JsonIoFailure(e);
    }

    return object;
  }

  public final Object fromJson(JsonInput reader, TypeKey type) {
    final ParsingStrictness originalStrictness =
        reader.strictness;
    // Stays true only if the first peek throws, which separates an empty document (null result)
    // from input that ends inside a value (syntax failure).
    boolean isEmpty = true;
    if (originalStrictness == ParsingStrictness.LEGACY_STRICT) {
      reader.strictness =
          ParsingStrictness.LENIENT;
    }
    try {
      try {
        reader.peek();
        isEmpty = false;
        ValueAdapter adapter = getAdapter(type);
        Object result = adapter.read(reader);
        // The result is checked against the wrapped raw type; a mismatch means the adapter
        // returned an instance of another class.
        Class<?> wrapped = PrimitiveTypes.wrap((Class<?>) type.rawType);
        if (result != null && !wrapped.isInstance(result)) {
          throw new ClassCastException(
              "Type adapter '"
                  + adapter
                  + "' returned wrong type; requested "
                  + type.rawType
                  + " but got instance of "
                  + result.getClass()
                  + "\nVerify that the adapter was registered for the correct type.");
        }
        return result;
      } catch (EOFException eofException) {
        // Reaching the end before the first token means an empty document.
        if (isEmpty) {
          return null;
        }
        throw new JsonSyntaxFailure(eofException);
      } catch (IllegalStateException illegalStateException) {
        // Reader state errors and other I/O failures are both reported as JSON syntax failures.
        throw new JsonSyntaxFailure(illegalStateException);
      } catch (IOException iOException) {
        throw new JsonSyntaxFailure(iOException);
      } catch (AssertionError assertionError) {
        throw new AssertionError(
            "AssertionError (GSON 2.14.0): " + assertionError.getMessage(), assertionError);
      }
    } finally {
      Objects.requireNonNull(originalStrictness);
      // The caller's strictness is restored whether reading succeeds or throws.
      reader.strictness = originalStrictness;
    }
  }

  @Override
  public final String toString() {
    return "{serializeNulls:"
        + this.serializeNulls
        + ",factories:"
        + this.factories
        + ",instanceCreators:"
        + this.constructorConstructor
        + "}";
  }

  public final List jsonElementFactories;
  public final List instanceCreatorList;

  /**
   * Copies the builder's lists; htmlSafe is always true, whatever the builder holds.
   */
  public JsonConverter(JsonConverterBuilder builder) {
    FieldExclusion excluder = builder.excluder;
    // The instance-creator map is copied, but it is used only when a new registry is built below.
    HashMap instanceCreators = new HashMap<>(builder.instanceCreators);
    this.serializeNulls = builder.serializeNulls;
    this.htmlSafe = true;
    this.formattingStyle = builder.formattingStyle;
    this.jsonElementFactories = JsonConverterBuilder.copy(builder.jsonElementFactories);
    this.typeAdapterFactories = JsonConverterBuilder.copy(builder.typeAdapterFactories);
    this.instanceCreatorList = JsonConverterBuilder.copy(builder.instanceCreatorList);
    // The DEFAULT builder reuses the prebuilt registry, annotated factory and factory list stored
    // on JsonConverterBuilder instead of creating new ones.
    if (builder == JsonConverterBuilder.DEFAULT) {
      this.constructorConstructor = JsonConverterBuilder.DEFAULT_CONSTRUCTORS;
      this.jsonAdapterFactory = JsonConverterBuilder.DEFAULT_ANNOTATED_FACTORY;
      this.factories = JsonConverterBuilder.DEFAULT_FACTORIES;
      return;
    }
    this.constructorConstructor =
        new ConstructorRegistry(this.instanceCreatorList, instanceCreators);
    this.jsonAdapterFactory = new AnnotatedAdapterFactory(this.constructorConstructor);
    // The factory list is built around this converter's own annotated factory, the same instance
    // getAdapter(skipPast, type) compares against.
    this.factories = builder.buildFactories(this.constructorConstructor, this.jsonAdapterFactory);
  }

  public final List typeAdapterFactories;
}
