/*
 * Models the >> operator on two expressions for abstract evaluation. An absent operand is returned
 * at once, and a constant shift amount shifts the left value exactly. A bounded amount joins the
 * left value with that value shifted by 1, and any other amount gives the top value. Equality and
 * hashing use the class and both operands.
 */
package com.android.tools.r8.internal;

public final class ShiftRight extends BinaryExpression {
  public static final boolean assertionsDisabled =
      !ShiftRight.class.desiredAssertionStatus();

  public ShiftRight(Expression left, Expression right) {
    super(left, right);
  }

  @Override
  public AbstractValue evaluate(com.android.tools.r8.graph.AppContext appInfo, ResolutionContext constraint) {
    assert assertionsDisabled || NumericKind.INT.isPrimitive();

    AbstractValue resolvedLeft = left.evaluate(appInfo, constraint);
    // The right side is not evaluated when the left side is absent.
    if (resolvedLeft instanceof AbsentValue) {
      return resolvedLeft;
    }
    AbstractValue resolvedRight = right.evaluate(appInfo, constraint);
    if (resolvedRight instanceof AbsentValue) {
      return resolvedRight;
    }

    if (resolvedRight instanceof ConstantNumber) {
      ConstantNumber intValue = (ConstantNumber) resolvedRight;
      // The constant is cast to int, so a long shift amount keeps only its low 32 bits.
      return ShiftOperations.shiftRight(appInfo, resolvedLeft, (int) intValue.value);
    }

    if (resolvedRight.isBounded()) {
      return appInfo.valueJoiner.join(resolvedLeft,
          ShiftOperations.shiftRight(appInfo, resolvedLeft, 1),
          JoinOptions.defaults());
    }

    return TopValue.INSTANCE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ShiftRight)) return false;
    return sameOperands((ShiftRight) o);
  }

  @Override
  public int computeHashCode() {
    return HashCodes.of(ShiftRight.class, left, right);
  }

  @Override
  public String toString() {
    return left.describe() + " >> " + right.describe();
  }
}
