/*
 * Models a return with no value: w reports the shared gf0.g operand array, building emits nothing,
 * and conversion only calls the converter's a().
 */
package com.android.tools.r8.internal;

// Return-void instruction representation:
//   ReturnVoid
public class vi0 extends fd0 {

  public vi0(hf0 position) {
    super(position);
  }

  @Override
  public final int q() {
    return 14;
  }

  @Override
  public final void a(h01 conversion) {
    conversion.a();
  }

  public vi0() {}

  @Override
  public final int a(gf0 allocator, ox nodeToNodeMapping) {
    mb0.a(this, allocator);
    return 0;
  }

  @Override
  public final void b(hz0 builder) {}

  @Override
  public final int[] w() {
    return gf0.g;
  }

  @Override
  public final String o() {
    return "ReturnVoid";
  }

  @Override
  public final String t() {
    return "return-void";
  }

  /**
   * A fixed constant, so every instance gets the same hash code.
   */
  @Override
  public final int hashCode() {
    return -964245756;
  }
}
