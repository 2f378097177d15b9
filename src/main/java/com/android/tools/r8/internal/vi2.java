/*
 * Walks and splits a range of indices over an aj2 array, giving each index to the consumer either
 * as a new xi2 wrapper (kind 0) or as the raw element from the array's d field (any other kind).
 * The kind byte is carried into every split-off child, so all parts deliver elements in the same
 * form.
 */
package com.android.tools.r8.internal;

import java.util.Spliterator;
import java.util.function.Consumer;

public final class vi2 extends u71 implements jl2 {
  public final byte k;
  public final aj2 l;

  public vi2(aj2 array, byte kind) {
    super(array);
    this.k = kind;
    this.l = array;
  }

  @Override
  public final u71 f(int from, int to, boolean hasPrev) {
    switch (this.k) {
      case 0:
        return new vi2(this.l, from, to, hasPrev, (byte) 0);
      default:
        return new vi2(this.l, from, to, hasPrev, (byte) 1);
    }
  }

  public vi2(aj2 array, int from, int to, boolean hasPrev, byte kind) {
    super(to, hasPrev, from, array, (byte) 5);
    this.k = kind;
    this.l = array;
  }

  @Override
  public final void a(int i, Object action) {
    switch (this.k) {
      case 0:
        ((Consumer) action).accept(new xi2(this.l, i));
        break;
      default:
        ((Consumer) action).accept(this.l.d[i]);
        break;
    }
  }

  @Override
  public final int characteristics() {
    switch (this.k) {
      case 0:
        return (this.i ? 0 : 64) | 1;
      default:
        return (this.i ? 0 : 64) | 1;
    }
  }

  @Override
  public final Spliterator trySplit() {
    switch (this.k) {
      case 0:
        // Splitting is delegated to f_3; the cast only adapts its result to Spliterator.
        return (Spliterator) f_3();
      default:
        return (Spliterator) f_3();
    }
  }

  @Override
  public final void forEachRemaining(Consumer action) {
    switch (this.k) {
      case 0:
        // The cast to Object selects the other overload; without it the call would resolve back to
        // this method and recurse without end. tryAdvance below relies on the same cast.
        forEachRemaining((Object) action);
        break;
      default:
        forEachRemaining((Object) action);
        break;
    }
  }

  @Override
  public final boolean tryAdvance(Consumer action) {
    switch (this.k) {
      case 0:
        return tryAdvance((Object) action);
      default:
        return tryAdvance((Object) action);
    }
  }
}
