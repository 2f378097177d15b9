/*
 * Presents the keys of one of three map types as a SortedSet view, chosen by the kind byte d: 0
 * casts the source to zh2, 1 to ij2, and any other value to ck2. Every method switches on d and
 * reads that map's fields directly, so d and e must stay paired for the object's lifetime. Order
 * comes from the map's slot links: a head slot, a tail slot, and a per-slot long whose low 32 bits
 * name the next slot. Removing and clearing write through to the map, while range views are
 * refused.
 */
package com.android.tools.r8.internal;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.function.Consumer;

public final class vh2 extends w2 {
  /**
   * Selects the backing map type. Only 0 and 1 are told apart, and every other value falls to the
   * ck2 branch of each switch.
   */
  public final byte d;
  /**
   * The backing map, cast on each use to the type d selects; a mismatched pair fails with
   * ClassCastException at the first call.
   */
  public final Object e;

  public vh2(Object source, byte kind) {
    this.d = kind;
    this.e = source;
  }

  @Override
  public final jl2 spliterator_2() {
    switch (this.d) {
      case 0:
        return new rl2(new uh2((zh2) this.e), (long) ((zh2) this.e).o, 81);
      case 1:
        return new rl2(new ej2((ij2) this.e, (byte) 0), (long) ((ij2) this.e).o, 81);
      default:
        return new rl2(new zj2((ck2) this.e, (byte) 0), (long) ((ck2) this.e).n, 81);
    }
  }

  @Override
  public final void forEach(Consumer action) {
    switch (this.d) {
      case 0:
        zh2 map = (zh2) this.e;
        int index = map.o;
        int last = map.i;
        // Takes exactly size steps from the head slot i. Narrowing k[last] to int keeps its low 32
        // bits as the next slot index. On an empty map the body never runs.
        while (index-- != 0) {
          zh2 current = (zh2) this.e;
          int next = (int) current.k[last];
          action.accept(current.e[last]);
          last = next;
        }
        break;
      // Same walk for ij2, whose keys sit in d rather than e.
      case 1:
        ij2 map1 = (ij2) this.e;
        int index1 = map1.o;
        int last1 = map1.i;
        while (index1-- != 0) {
          ij2 current = (ij2) this.e;
          int next = (int) current.k[last1];
          action.accept(current.d[last1]);
          last1 = next;
        }
        break;
      // ck2 keeps its state in other fields: n for size, h for the head slot and j for the links.
      default:
        ck2 map2 = (ck2) this.e;
        int index2 = map2.n;
        int last2 = map2.h;
        while (index2-- != 0) {
          ck2 current = (ck2) this.e;
          int next = (int) current.j[last2];
          action.accept(current.d[last2]);
          last2 = next;
        }
        break;
    }
  }

  @Override
  public final int size() {
    switch (this.d) {
      case 0:
        return ((zh2) this.e).o;
      case 1:
        return ((ij2) this.e).o;
      default:
        return ((ck2) this.e).n;
    }
  }

  @Override
  public final boolean contains(Object k) {
    switch (this.d) {
      case 0:
        return ((zh2) this.e).containsKey(k);
      case 1:
        return ((ij2) this.e).containsKey(k);
      default:
        return ((ck2) this.e).containsKey(k);
    }
  }

  @Override
  public final boolean remove(Object k) {
    // Success is found by comparing the size before and after removal, so removing an absent key
    // leaves the size unchanged and yields false.
    int oldSize;
    switch (this.d) {
      case 0:
        zh2 map = (zh2) this.e;
        oldSize = map.o;
        ((zh2) this.e).d(k);
        if (((zh2) this.e).o == oldSize) {
          return false;
        }
        break;
      case 1:
        ij2 map1 = (ij2) this.e;
        oldSize = map1.o;
        ((ij2) this.e).remove(k);
        if (((ij2) this.e).o == oldSize) {
          return false;
        }
        break;
      default:
        ck2 map2 = (ck2) this.e;
        oldSize = map2.n;
        ((ck2) this.e).remove(k);
        if (((ck2) this.e).n == oldSize) {
          return false;
        }
        break;
    }
    return true;
  }

  @Override
  public final void clear() {
    switch (this.d) {
      case 0:
        ((zh2) this.e).clear();
        break;
      case 1:
        ((ij2) this.e).clear();
        break;
      default:
        ((ck2) this.e).clear();
        break;
    }
  }

  @Override
  public final Object first() {
    switch (this.d) {
      case 0:
        if (((zh2) this.e).o == 0) {
          break;
        }
        return ((zh2) this.e).e[((zh2) this.e).i];
      case 1:
        if (((ij2) this.e).o == 0) {
          break;
        }
        return ((ij2) this.e).d[((ij2) this.e).i];
      default:
        if (((ck2) this.e).n == 0) {
          break;
        }
        return ((ck2) this.e).d[((ck2) this.e).h];
    }
    throw new NoSuchElementException();
  }

  @Override
  public final Object last() {
    switch (this.d) {
      case 0:
        if (((zh2) this.e).o == 0) {
          break;
        }
        return ((zh2) this.e).e[((zh2) this.e).j];
      case 1:
        if (((ij2) this.e).o == 0) {
          break;
        }
        return ((ij2) this.e).d[((ij2) this.e).j];
      default:
        if (((ck2) this.e).n == 0) {
          break;
        }
        return ((ck2) this.e).d[((ck2) this.e).i];
    }
    throw new NoSuchElementException();
  }

  @Override
  public final Comparator comparator() {
    return null;
  }

  @Override
  public final ok2 iterator() {
    switch (this.d) {
      case 0:
        return new uh2((zh2) this.e);
      case 1:
        return new ej2((ij2) this.e, (byte) 0);
      default:
        return new zj2((ck2) this.e, (byte) 0);
    }
  }

  @Override
  public final tk2 iterator_2() {
    switch (this.d) {
      case 0:
        return new uh2((zh2) this.e);
      case 1:
        return new ej2((ij2) this.e, (byte) 0);
      default:
        return new zj2((ck2) this.e, (byte) 0);
    }
  }

  @Override
  public final Spliterator spliterator() {
    switch (this.d) {
      case 0:
        return spliterator_2();
      case 1:
        return spliterator_2();
      default:
        return spliterator_2();
    }
  }

  @Override
  public final SortedSet tailSet(Object from) {
    switch (this.d) {
      case 0:
        throw new UnsupportedOperationException();
      case 1:
        throw new UnsupportedOperationException();
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final SortedSet headSet(Object to) {
    switch (this.d) {
      case 0:
        throw new UnsupportedOperationException();
      case 1:
        throw new UnsupportedOperationException();
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final SortedSet subSet(Object from, Object to) {
    switch (this.d) {
      case 0:
        throw new UnsupportedOperationException();
      case 1:
        throw new UnsupportedOperationException();
      default:
        throw new UnsupportedOperationException();
    }
  }
}
