/*
 * Holds a list of item references with an optional ui; iterating yields the references in list
 * order.
 */
package com.android.tools.r8.internal;

import com.android.tools.r8.graph.t4;
import java.util.ArrayList;
import java.util.Iterator;

public final class vi implements Iterable {
  public final ArrayList d;
  public ui e;

  public vi() {
    this.d = new ArrayList();
    this.e = null;
  }

  /**
   * Starts the list with exactly the given reference, so b() is true until the list changes.
   */
  public vi(t4 itemReference, ui itemList) {
    ArrayList arrayList = new ArrayList(1);
    this.d = arrayList;
    arrayList.add(itemReference);
    this.e = itemList;
  }

  public final boolean b() {
    return this.d.size() == 1;
  }

  @Override
  public final Iterator iterator() {
    return this.d.iterator();
  }
}
