/*
 * Base for sortable constant items. Each one serializes as an int size followed by a body written
 * by the subclass, and sorts first by size and then by a subclass comparison; the defaults give a
 * size of 0 and a non-wide constant.
 */
package com.android.tools.r8.internal;

public abstract class AbstractConstant implements SortableItem {
  public static final AbstractConstant[] EMPTY = {};
  public final int kind;

  public AbstractConstant(int kind) {
    this.kind = kind;
  }

  public int size() {
    return 0;
  }

  public boolean isWide() {
    return false;
  }

  public abstract void writeBody(ItemOutput out);

  @Override
  public final ItemEntry toEntry() {
    // Every call throws UnreachableException, so a constant can only be written or compared and
    // never converted to an entry.
    throw new UnreachableException();
  }

  @Override
  public final void write(ItemOutput output) {
    int size = size();
    ((ByteItemOutput) output).sink.writeInt(size);
    writeBody(output);
  }

  @Override
  public final SortableItem asItem() {
    return this;
  }

  public abstract int compareWith(AbstractConstant other, ItemComparator ctx);

  @Override
  public final int compareTo(SortableItem item, ItemComparator comparator) {
    AbstractConstant other = (AbstractConstant) item;
    // Size decides first: sizes 2 and 5 give a negative result without calling compareWith, which
    // runs only on equal sizes.
    int res = comparator.compareInts(this.size(), other.size());
    if (res != 0) {
      return res;
    }
    return compareWith(other, comparator);
  }

  public abstract ResolvedConstant resolve(com.android.tools.r8.graph.GraphContext resolver, boolean check);
}
