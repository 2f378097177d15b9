/*
 * Reads and rewrites the first and second values that a call supplies to a field-accessor model.
 * It handles three call shapes: a call matching primaryTarget carries the values as arguments 1
 * and 2, a direct call to secondaryTarget carries them as arguments 2 and 3, and a direct call to
 * the objectMembers constructor. In the constructor case the values are found through the
 * receiver's field writes of firstField and secondField. isPublic tests the public bit of access
 * flags.
 */
package com.android.tools.r8.internal;

import java.util.function.Predicate;

public class FieldAccessHelper {
	private static final boolean assertionsOff = !FieldAccessHelper.class.desiredAssertionStatus();

	public static void setSecondValue(CallInstruction invoke, IrValue arg, FieldAccessorModel fieldHelper) {
		assert fieldHelper.handles(invoke);

		if (invoke.getTarget().matches(fieldHelper.primaryTarget)) {
			invoke.setArgument(2, arg);
		} else {
			assert invoke.isDirectCall();

			if (invoke.getTarget() == fieldHelper.secondaryTarget) {
				invoke.setArgument(3, arg);
			} else {
				assert (invoke.getTarget() == fieldHelper.factory.objectMembers.constructor);
				// Argument 0 is the constructed receiver; the second value is what its write to
				// secondField stores, so operand 1 of that write is replaced instead of a call
				// argument.
				IrValue sourceValue = invoke.getArgument(0);

				Predicate<IrInstruction> fieldWrites = IrInstruction::isFieldWrite;
        for (FieldWrite write : (Iterable<FieldWrite>) IterableFilters.filter(sourceValue.users(), fieldWrites)) {

					if (write.getField() == fieldHelper.secondField) {
						write.replaceOperand(1, arg);
						// Only the first matching write found among the receiver's users is
						// changed.
						return;
					}
				}

				// Getting here means the receiver has no write to secondField, which this shape
				// requires.
				throw new UnreachableException();
			}
		}
	}

	public static IrValue getFirstValue(CallInstruction invoke, FieldAccessorModel fieldHelper) {
		assert assertionsOff || fieldHelper.handles(invoke);

		if (invoke.getTarget().matches(fieldHelper.primaryTarget)) {
			return (IrValue) invoke.inValues.get(1);
		}
		assert invoke.isDirectCall();
		if (invoke.getTarget() == fieldHelper.secondaryTarget) {
			return (IrValue) invoke.inValues.get(2);
		}
		assert (invoke.getTarget() == fieldHelper.factory.objectMembers.constructor);
		// The receiver is argument 0 of the constructor call; the value stored by its first write
		// of firstField in user order is returned.
		IrValue receiver = invoke.getArgument(0);

		Predicate<IrInstruction> fieldWrites = IrInstruction::isFieldWrite;
    for (FieldWrite write : (Iterable<FieldWrite>) IterableFilters.filter(receiver.users(), fieldWrites)) {
			if (write.getField() == fieldHelper.firstField) {
				return write.value();
			}
		}
		// No write of firstField on the receiver is treated as impossible for a constructor call
		// the model handles.
		throw new UnreachableException();
	}

	public static IrValue getSecondValue(CallInstruction invoke, FieldAccessorModel fieldHelper) {
		assert assertionsOff || fieldHelper.handles(invoke);

		if (invoke.getTarget().matches(fieldHelper.primaryTarget)) {
			return (IrValue) invoke.inValues.get(2);
		}

		assert invoke.isDirectCall();

		if (invoke.getTarget() == fieldHelper.secondaryTarget) {
			return (IrValue) invoke.inValues.get(3);
		}

		assert (invoke.getTarget() == fieldHelper.factory.objectMembers.constructor);
		// Same search as getFirstValue, but matching secondField instead of firstField.
		IrValue receiver = invoke.getArgument(0);
    Predicate<IrInstruction> fieldWrites = IrInstruction::isFieldWrite;
    for (FieldWrite write : (Iterable<FieldWrite>) IterableFilters.filter(receiver.users(), fieldWrites)) {

			if (write.getField() == fieldHelper.secondField) {
				return write.value();
			}
		}
		throw new UnreachableException();
	}


  public static boolean isPublic(int accessFlags) {
    // Bit 0x1 is the JVM public access flag; for example 0x9 (public static) gives true and 0x2
    // (private) gives false.
    if ((accessFlags & 1) != 0) {
      return true;
    }
    return false;
  }
}
