/*
 * Abstract base whose overrides answer each query with true or with the instance itself, so
 * processing it under any context, type or accumulators returns it unchanged; subclasses add only
 * the long from k0.
 */
package com.android.tools.r8.internal;

import com.android.tools.r8.graph.proto.c;
import com.android.tools.r8.graph.q;
import com.android.tools.r8.graph.va;
import com.android.tools.r8.graph.y4;

public abstract class vh3 extends li3 {
  @Override
  public final h51 a(c proto) {
    return this;
  }

  @Override
  public final boolean d0() {
    return true;
  }

  @Override
  public final vh3 K() {
    return this;
  }

  @Override
  public final boolean a(q context) {
    return true;
  }

  /**
   * Unlike its siblings this method can be overridden; by default it resolves through the context
   * factory's m2 field.
   */
  public pv3 b(q context) {
    return context.b().m2.c(context);
  }

  @Override
  public final yi3 c_3(q context, y4 type, ey0 resultAccumulator, ey0 valueAccumulator) {
    return this;
  }

  public abstract long k0();

  @Override
  public final w3 b(q context, y4 type, ey0 resultAccumulator, ey0 valueAccumulator) {
    return this;
  }

  @Override
  public final h51 a(q context, y4 type, ey0 resultAccumulator, ey0 valueAccumulator) {
    return this;
  }

  @Override
  public final boolean a(q context, va item) {
    return true;
  }
}
