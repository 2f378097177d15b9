/*
 * Decides for each reference passed to a(...) whether it qualifies and, if so, computes a result
 * and records it in results. The tests are tried in order: an access flag or a check against c;
 * then a second check that compares holders, consults a lazily built checker or requires origin to
 * precede caller; then, when caller's holder has an empty u(), a scan of later members for a
 * blocker. visitOverrides feeds the entries found for origin into handle, which recomputes or
 * stores each result.
 */
package com.android.tools.r8.internal;

import java.util.Iterator;
import java.util.function.BiConsumer;

public final class CandidateAnalyzer extends at0 {

  public final com.android.tools.r8.graph.v1 target;
  public final xg1 origin;

  public CandidateAnalyzer(
      com.android.tools.r8.graph.q appView,
      m01 method,
      mm2 options,
      com.android.tools.r8.graph.v1 target,
      xg1 origin) {
    super(appView, method, options);
    // resultFactory comes from appView.v and is used only by computeResult.
    resultFactory = appView.v;
    this.target = target;
    this.origin = origin;
  }

  @Override
  public final CandidateAnalyzer a() {
    return this;
  }

  public final i51 results = new i51();
  public final k51 resultFactory;

  /**
   * Unknown results are never stored, and a ta reference is stored only when the lookup on its c()
   * and holder accepts it; results are keyed by the underlying reference.
   */
  public final void report(com.android.tools.r8.graph.t1 reference, h51 result) {
    if (result.isUnknown()) {
      return;
    }
    if (reference instanceof com.android.tools.r8.graph.ta) {
      com.android.tools.r8.graph.ta m = (com.android.tools.r8.graph.ta) reference;
      if (!a.q().a(m.c(), m.getHolder()).a(a, m)) {
        return;
      }
    }

    results.a(reference.getReference(), result);
  }

  @Override
  public final void a(com.android.tools.r8.graph.t1 reference, bs0 info, wy3 context) {
    boolean matched = false;
    z51 caller = info.f();
    // Either the access flag e() or the check against c matches at once; the later branches run
    // only when both fail.
    if (reference.getAccessFlags().e()
        || ((com.android.tools.r8.shaking.i) a.f()).a(reference, c)) {
      matched = true;

    } else if (((com.android.tools.r8.shaking.i) a.f()).c(reference)) {
      // A mismatch between origin's x0() and c's holder matches without further checks.
      if (origin.J2().x0() != c.s()) {
        matched = true;

      } else if (caller.s() != origin.s()) {
        // The checker is created on first use.
        ys0 state = e;
        ol0 checker = state.d;
        // The checker is cached in state.d, so later calls on the same state reuse it.
        if (checker == null) {
          state.d = checker = new ol0(state.a, 1);
        }
        matched = checker.a(caller.s(), origin.s());
      } else {
        // We are matched if the origin comes before the caller.
        Iterator iterator = caller.s().l().iterator();
        while (true) {
          if (!iterator.hasNext()) {
            throw new tx3();
          }
          e61 other = (e61) iterator.next();
          if (other == caller) {
            break;
          } else if (other == origin) {
            matched = true;
            break;
          }
        }
      }

    } else if (caller.s().u().isEmpty()) {
      // Matched unless a method after the caller blocks it.
      zd holder = caller.s();
      // matched starts true, and it is cleared by the first later member whose b(a, c) accepts the
      // reference, or by a P1 member whose check succeeds (d61.a for origin, d61.c for others).
      be iterator = new be(holder, caller.U0());
      matched = true;
      while (iterator.hasNext()) {
        e61 m = iterator.next();
        if (m.b(a, c).a(reference)) {
          matched = false;
          break;
        } else if (m.P1()) {
          if (m == origin
              ? m.b(a, c, z3.b, d61.a)
              : m.b(a, c, z3.b,
                  d61.c)) {
            matched = false;
            break;
          }
        }
      }
    }

    // Going through report means unknown results computed here are still filtered out.
    if (matched) {
      h51 result = computeResult(reference, context);
      report(reference, result);
    }
  }

  public final void visitOverrides() {
    // When target and c share a holder, nothing is visited.
    if (target.s() == c.s()) {
      return;
    }

    com.android.tools.r8.graph.x2 x2 = target.c();
    // S0 is invoked before x2.o is queried for origin, and each resulting pair goes to handle.
    x2.S0();
    x2.o.a(origin).b().a(a, (BiConsumer<com.android.tools.r8.graph.t1, h51>) this::handle);
  }

  public final h51 computeResult(com.android.tools.r8.graph.t1 reference, wy3 context) {
    wy3 top = context.w();

    // Cases are tried in order: an i1 match on the top context, then a w3 for which m() holds,
    // then the non-null analysis for Q0 types, and finally fx3.a.
    if (top.e(e61::i1)) {
      return resultFactory.a(top.e.x().b(true));
    }

    w3 dq = context.b(a, c, z3.b);
    if (dq.m()) {
      return dq.p();
    }

    com.android.tools.r8.graph.y4 type = reference.getReference().getType();
    if (type.Q0()) {
      ov baseValue = context.a(a, null, rf2.i());
      pv3 nonNullValue = context.a(a);
      pv3 nonNullType = pv3.b(type, rf2.i(), a);
      // n51 is returned only when a base value exists or the computed type differs from the type
      // built from the declared type; otherwise control falls through to fx3.a.
      if (baseValue != null || !nonNullValue.equals(nonNullType)) {
        return new n51(baseValue, nonNullValue);
      }
    }

    // Use the default.
    return fx3.a;
  }

  public final void handle(com.android.tools.r8.graph.t1 reference, h51 result) {

    // A reference failing b(a) passes only when target is a va and the check against target.X()
    // accepts it.
    if (!reference.b(a)) {
      if (!(target instanceof com.android.tools.r8.graph.va)) {
        return;
      }
      if (!((com.android.tools.r8.shaking.i) a.f()).a(reference, target.X())) {
        return;
      }
    }

    // For D results, the argument index l().a picks origin's context and the recomputed result
    // goes through report's filtering; other results must satisfy m() or h() and are stored
    // directly.
    if (result.D()) {
      int arg = result.l().a;
      wy3 context = origin.a(arg);

      h51 override = computeResult(reference, context);
      report(reference, override);

    } else {
      assert (result.m() || result.h());
      results.a(reference.getReference(), result);
    }
  }
}
