package com.android.tools.r8.internal;

public final class RunTracker {

  public final db1 ranges = new db1((byte) 1);

  public r50 current = r50.e;

  public int cursor = 0;

  public int end = 0;

  public int runStart = 0;
  public int runLength = 0;

  /**
   * Cursor only moves forward, ending at the largest of its old value, current.a and end; the
   * pending run state is then reset.
   */
  public final void flush() {
    if (cursor < current.a) {
      ranges.a(current.a, current);
      // We are now at position current.a: adjust the cursor
      cursor = current.a;
    }

    // Close the remaining gap up to end with a new run
    if (cursor < end) {

      // Drop the entry at the cursor unless it is flagged
      if (cursor > 0 && !((r50) ranges.get(cursor)).b) {
        // The cursor > 0 guard means the entry at slot 0 is never removed.
        ranges.remove(cursor);
      }

      ranges.a(end, new r50(end, false, runLength, runStart));
      // At the end.
      cursor = end;
    }

    current = r50.e;
    end = 0;

    runLength = 0;
    runStart = 0;
  }
}
