package com.android.tools.r8.internal;

import java.util.function.Consumer;

/**
 * Walks the slots of source.d, skipping null slots, plus one extra element reported at slot index
 * source.h while pending is set.
 */
public abstract class ElementSpliterator {

  public final p43 source;

  // Current index, modified on advance/split.
  public int index;
  // One past the greatest index to consume in array
  public final int fence;
  // the number of elements actually consumed
  public int consumed;

  public ElementSpliterator(p43 source) {
    this.source = source;
    this.index = 0;
    this.fence = source.h;
    this.consumed = 0;
    this.pending = source.g;
    this.started = false;
  }

  // constructor for building children
  public ElementSpliterator(p43 source, int origin, int fence, boolean pending) {
    this.source = source;
    this.consumed = 0;
    this.index = origin;
    this.fence = fence;
    this.pending = pending;
    this.started = true;
  }

  public abstract void consumeAt(int index, Object consumer);

  public abstract ElementSpliterator split(int origin, int fence, boolean pending);

  /**
   * Exact while unsplit. After a split the count is scaled over the slot range, e.g. k=11, g set,
   * h=20, ten slots left: 10/20*10 = 5, plus 1 if pending, capped at k - consumed.
   */
  public final long estimateSize() {
    if (!started) {
      return source.k - consumed;
    }
    long upperBound = source.k - consumed;
    long spliterateSize =
        (long) (
            (long) (source.g ? source.k - 1 : source.k)
                / (double) source.h
                * (fence - index))
            + (pending ? 1 : 0);
    return Math.min(upperBound, spliterateSize);
  }

  // Splits off the lower half of the remaining range; the new spliterator
  // takes over the pending element.
  public final ElementSpliterator trySplit() {
    int lo = index; // divide range in half
    int half = (fence - lo) >> 1;
    // Ranges under four slots are not split, e.g. fence - lo = 3 gives half = 1.
    if (lo >= fence - 1 || half <= 1) {
      return null;
    } else {
      int mid = lo + half;
      ElementSpliterator ret = split(index, mid, pending);
      index = mid;
      // Only the child reports the pending element, so it is never reported twice.
      pending = false;
      started = true;
      return ret;
    }
  }

  // Whether the element at slot source.h still has to be reported.
  public boolean pending;
  // Whether this spliterator was split off or has been split; the size is then an estimate.
  public boolean started;

  public final void forEachRemaining(Consumer consumer) {
    // 1st report the pending element
    if (pending) {
      pending = false;
      consumed++;
      consumeAt(source.h, consumer);
    }

    // consume the remaining non-empty slots
    final Object[] arr = this.source.d;
    for (; index < fence; index++) {
      if (arr[index] != null) {
        consumeAt(index, consumer);
        consumed++;
      }
    }
  }

  public final boolean tryAdvance(Consumer consumer) {
    if (pending) {
      pending = false;
      consumed++;
      consumeAt(source.h, consumer);
      return true;
    } else {

      // consume until a valid element is consumed
      final Object[] arr = this.source.d;
      for (; index < fence; index++) {
        if (arr[index] != null) {
          consumed++;
          // Index moves past the slot before the consumer runs, so the next call resumes after it.
          index++;
          consumeAt(index - 1, consumer);
          return true;
        }
      }
      return false;
    }
  }
}
