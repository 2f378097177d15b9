/*
 * Holds two maps, typeMap of type replacements and ancestorMap whose entries chain values
 * together, and answers lookups from them. b swaps a type for its typeMap entry, and a follows
 * ancestorMap to the end of a chain. remap builds a new instance for context c2 by rewriting every
 * entry of both maps through c1 and edge into a fresh n52, whose maps become the new instance's
 * maps.
 */
package com.android.tools.r8.internal;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.function.BiConsumer;

public final class TypeRemapper extends m60 {

  public final AbstractMap typeMap;
  public final AbstractMap ancestorMap;

  public TypeRemapper(
      com.android.tools.r8.graph.q appView, ey0 context, AbstractMap typeMap,
      AbstractMap ancestorMap) {
    super(appView, context);
    this.typeMap = typeMap;
    this.ancestorMap = ancestorMap;
  }

  public static void propagate(
      Deque contexts,
      ey0 from,
      ve2 edge,
      com.android.tools.r8.graph.f3 factory,
      n52 r,
      com.android.tools.r8.graph.n4 cv,
      com.android.tools.r8.graph.n4 nv) {
    // Apply every edge of the context chain to the value
    for (ve2 c : (Deque<ve2>) contexts) {
      // xz3 edges are applied through f and all others through c, in deque order.
      if (c instanceof xz3) {
        nv = ((xz3) c).f(nv);
        continue;
      }
      nv = c.c(nv);
    }
    // The key is cv rewritten by from.e for this edge, then passed through nv.a; the pair goes
    // into r.d only when the key differs from nv, so unchanged entries are dropped.
    com.android.tools.r8.graph.n4 mapped = nv.a(from.e(edge, cv.x0()), factory);
    if (!mapped.a(nv)) {
      assert !mapped.a(nv);
      r.d.put(mapped, nv);
    }
  }

  public static void propagateType(
      ey0 from,
      ve2 e,
      com.android.tools.r8.graph.f3 factory,
      n52 r,
      com.android.tools.r8.graph.y2 t,
      com.android.tools.r8.graph.y2 replacement) {
    // replacement is rewritten through from.e and t is rewritten the same way via x0(); the pair
    // is kept in r.c only when the two differ.
    replacement = (com.android.tools.r8.graph.y2) from.e(e, replacement).e_2;
    com.android.tools.r8.graph.y2 mapped = replacement.a(from.e(e, t.x0()), factory);
    if (!mapped.a(replacement)) {
      assert !mapped.a(replacement);
      r.c.put(mapped, replacement);
    }
  }

  @Override
  public final cs0 b(cs0 cs) {
    assert !cs.c();
    assert !cs.b();
    com.android.tools.r8.graph.y2 context = (com.android.tools.r8.graph.y2) cs.e_2;
    // Types without a typeMap entry map to themselves.
    com.android.tools.r8.graph.y2 replacement = (com.android.tools.r8.graph.y2) typeMap.getOrDefault(context, context);

    return new cs0(context, replacement, null, null);
  }

  @Override
  public final TypeRemapper d() {
    return this;
  }

  @Override
  public final i72 a(i72 bb, com.android.tools.r8.graph.n4 targ, ey0 ce) {
    assert bb.f == null;

    boolean changed = false;

    com.android.tools.r8.graph.proto.i proto = com.android.tools.r8.graph.proto.i.d;

    com.android.tools.r8.graph.n4 n = (com.android.tools.r8.graph.n4) bb.e_2;
    com.android.tools.r8.graph.n4 anchor = n;
    com.android.tools.r8.graph.n4 prev = n;
    // Lookups continue until one returns null, so prev ends at the last entry or stays n; for
    // example, n→p, p→q with q unmapped gives prev = q.
    com.android.tools.r8.graph.n4 current = (com.android.tools.r8.graph.n4) ancestorMap.get(n);
    assert !n.a(current);

    // Follow the ancestor chain to its last entry
    while (current != null) {
      prev = current;
      current = (com.android.tools.r8.graph.n4) ancestorMap.get(current);
    }

    return new i72(anchor, prev, bb.i, changed, bb.k, bb.l).a(this);
  }

  public final TypeRemapper remap(
      com.android.tools.r8.graph.q app, ey0 c1, ve2 edge, ey0 c2) {
    com.android.tools.r8.graph.f3 factory = app.b();
    AbstractMap types = new IdentityHashMap();
    AbstractMap ancestors = new IdentityHashMap();
    n52 state = new n52(app, c2, types, ancestors);
    typeMap.forEach(
        (BiConsumer<com.android.tools.r8.graph.y2, com.android.tools.r8.graph.y2>)
            (t, rt) -> {
              propagateType(c1, edge, factory, state, t, rt);
            });
    Deque deque = new ArrayDeque();
    ve2 step;
    // The walk starts at c1, continues while m() holds and moves to each step's d; addFirst
    // reverses the order, so the last step found is applied first.
    for (ey0 c = c1; c.m(); c = step.d) {
      step = c.e();
      deque.addFirst(step);
    }

    ancestorMap.forEach(
        (BiConsumer<com.android.tools.r8.graph.n4, com.android.tools.r8.graph.n4>)
            (cv, nv) -> {
              propagate(deque, c1, edge, factory, state, cv, nv);
            });

    // The new instance takes the maps filled by propagateType and propagate, not the originals.
    types = state.c;
    ancestors = state.d;
    return new TypeRemapper(state.a, state.b, types, ancestors);
  }
}
