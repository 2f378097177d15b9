/*
 * Folds calls to java.lang.Math methods into constants. The fold method groups candidates by the
 * lower-cased first letter of the invoked method's name, then compares the method with references
 * held in the factory table c. A match passes the instruction, the accumulator constant and the
 * operand source to the four-argument helper a, together with a Math method reference whose target
 * interface picks the overload. Four overloads (getExponent for c.z, nextAfter for c.V, and both
 * scalb forms) are folded inline instead. The accumulator is returned on every path, whether or
 * not a value was recorded.
 */
package com.android.tools.r8.internal;

import com.android.tools.r8.graph.c4;
import com.android.tools.r8.graph.f3;
import com.android.tools.r8.graph.n4;
import com.android.tools.r8.graph.q;
import com.android.tools.r8.graph.v1;
import com.android.tools.r8.graph.y4;
import java.util.Set;

public final class vi1 extends wl3 implements r72 {

  /**
   * Context that supplies the factory; returned by a() and passed to the operand readers.
   */
  public final q a;
  public final f3 b;
  /**
   * Table of Math method references taken from factory field a6; each branch compares against one
   * of its fields.
   */
  public final c4 c;

  /**
   * Caches the factory and its reference table once, so each fold needs no further lookups.
   */
  public vi1(q context) {
    this.a = context;
    f3 factory = context.b();
    this.b = factory;
    this.c = factory.a6;
  }

  @Override
  public final q a() {
    return this.a;
  }

  @Override
  public final y4 getType() {
    return this.b.K2;
  }

  @Override
  public final k61 a(m01 instruction,
      de instruction2, k61 constant, dh1 replacementInstruction,
      v1 invokeMethod, com.android.tools.r8.ir.optimize.a optimizer,
      Set strategy) {
    n4 invokedMethod = invokeMethod.getReference();
    // Only the first byte of the name (h[0] of y0()) drives the switch, so each call runs only the
    // comparisons in that letter's group.
    char firstChar = (char) invokedMethod.y0().h[0];
    // Lower-casing is what lets IEEEremainder, whose name starts with 'I', reach case 'i' next to
    // incrementExact.
    switch (Character.toLowerCase(firstChar)) {
      case 'a':
        if (invokedMethod.a(this.c.a)) {
          // The cast target of a method reference decides which Math overload it binds: zl0 is the
          // shape shared with acos, cbrt and the other one-argument double functions, while x22,
          // be1 and zu0 bind the remaining abs overloads.
          a(instruction, constant, replacementInstruction, (zl0) Math::abs);
          return constant;
        }
        if (invokedMethod.a(this.c.d)) {
          a(instruction, constant, replacementInstruction, (x22) Math::abs);
          return constant;
        }
        if (invokedMethod.a(this.c.c)) {
          a(instruction, constant, replacementInstruction, (be1) Math::abs);
          return constant;
        }
        if (invokedMethod.a(this.c.b)) {
          a(instruction, constant, replacementInstruction, (zu0) Math::abs);
          return constant;
        }
        if (invokedMethod.a(this.c.e)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::acos);
          return constant;
        }
        if (invokedMethod.a(this.c.f)) {
          // ec1 and e22 pick the two addExact overloads; the same pair recurs for floorMod,
          // floorDiv, max, min, multiplyExact and subtractExact.
          a(instruction, constant, replacementInstruction, (ec1) Math::addExact);
          return constant;
        }
        if (invokedMethod.a(this.c.g)) {
          a(instruction, constant, replacementInstruction, (e22) Math::addExact);
          return constant;
        }
        if (invokedMethod.a(this.c.h)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::asin);
          return constant;
        }
        if (invokedMethod.a(this.c.i)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::atan);
          return constant;
        }
        if (invokedMethod.a(this.c.j)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::atan2);
          return constant;
        }
        // If no reference in a letter group matches, the break leads to the final return with
        // nothing recorded for this instruction.
        break;
      case 'c':
        if (invokedMethod.a(this.c.k)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::cbrt);
          return constant;
        }
        if (invokedMethod.a(this.c.l)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::ceil);
          return constant;
        }
        if (invokedMethod.a(this.c.m)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::copySign);
          return constant;
        }
        if (invokedMethod.a(this.c.n)) {
          a(instruction, constant, replacementInstruction, (su0) Math::copySign);
          return constant;
        }
        if (invokedMethod.a(this.c.o)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::cos);
          return constant;
        }
        if (invokedMethod.a(this.c.p)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::cosh);
          return constant;
        }
        break;
      case 'd':
        if (invokedMethod.a(this.c.q)) {
          a(instruction, constant, replacementInstruction, (be1) Math::decrementExact);
          return constant;
        }
        if (invokedMethod.a(this.c.r)) {
          a(instruction, constant, replacementInstruction, (x22) Math::decrementExact);
          return constant;
        }
        break;
      case 'e':
        if (invokedMethod.a(this.c.s)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::exp);
          return constant;
        }
        if (invokedMethod.a(this.c.t)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::expm1);
          return constant;
        }
        break;
      case 'f':
        if (invokedMethod.a(this.c.u)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::floor);
          return constant;
        }
        if (invokedMethod.a(this.c.x)) {
          a(instruction, constant, replacementInstruction, (ec1) Math::floorMod);
          return constant;
        }
        if (invokedMethod.a(this.c.y)) {
          a(instruction, constant, replacementInstruction, (e22) Math::floorMod);
          return constant;
        }
        if (invokedMethod.a(this.c.v)) {
          a(instruction, constant, replacementInstruction, (ec1) Math::floorDiv);
          return constant;
        }
        if (invokedMethod.a(this.c.w)) {
          a(instruction, constant, replacementInstruction, (e22) Math::floorDiv);
          return constant;
        }
        break;
      case 'g':
        if (invokedMethod.a(this.c.A)) {
          a(instruction, constant, replacementInstruction, (av0) Math::getExponent);
          return constant;
        }
        if (invokedMethod.a(this.c.z)) {
          // Operand 0 is read as a Double through l with the context and instruction.i(); a null
          // result breaks out without folding.
          Double input = replacementInstruction.a(0).l(a(), instruction.i());
          if (input == null) {
            break;
          }
          int exponent;
          // The invoke is left in place when folding it throws.
          try {
            exponent = Math.getExponent(input.doubleValue());
          } catch (RuntimeException e) {
            break;
          }
          // Records the int exponent for the instruction; reached only when the read and the call
          // both succeed.
          constant.a(instruction, exponent);
          return constant;
        }
        break;
      case 'h':
        if (invokedMethod.a(this.c.B)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::hypot);
          return constant;
        }
        break;
      case 'i':
        if (invokedMethod.a(this.c.D)) {
          a(instruction, constant, replacementInstruction, (be1) Math::incrementExact);
          return constant;
        }
        if (invokedMethod.a(this.c.E)) {
          a(instruction, constant, replacementInstruction, (x22) Math::incrementExact);
          return constant;
        }
        if (invokedMethod.a(this.c.C)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::IEEEremainder);
          return constant;
        }
        break;
      case 'l':
        if (invokedMethod.a(this.c.F)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::log);
          return constant;
        }
        if (invokedMethod.a(this.c.G)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::log10);
          return constant;
        }
        if (invokedMethod.a(this.c.H)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::log1p);
          return constant;
        }
        break;
      case 'm':
        if (invokedMethod.a(this.c.K)) {
          a(instruction, constant, replacementInstruction, (ec1) Math::max);
          return constant;
        }
        if (invokedMethod.a(this.c.L)) {
          a(instruction, constant, replacementInstruction, (e22) Math::max);
          return constant;
        }
        if (invokedMethod.a(this.c.I)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::max);
          return constant;
        }
        if (invokedMethod.a(this.c.J)) {
          a(instruction, constant, replacementInstruction, (su0) Math::max);
          return constant;
        }
        if (invokedMethod.a(this.c.M)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::min);
          return constant;
        }
        if (invokedMethod.a(this.c.N)) {
          a(instruction, constant, replacementInstruction, (su0) Math::min);
          return constant;
        }
        if (invokedMethod.a(this.c.O)) {
          a(instruction, constant, replacementInstruction, (ec1) Math::min);
          return constant;
        }
        if (invokedMethod.a(this.c.P)) {
          a(instruction, constant, replacementInstruction, (e22) Math::min);
          return constant;
        }
        if (invokedMethod.a(this.c.Q)) {
          a(instruction, constant, replacementInstruction, (ec1) Math::multiplyExact);
          return constant;
        }
        if (invokedMethod.a(this.c.R)) {
          a(instruction, constant, replacementInstruction, (e22) Math::multiplyExact);
          return constant;
        }
        break;
      case 'n':
        if (invokedMethod.a(this.c.S)) {
          a(instruction, constant, replacementInstruction, (be1) Math::negateExact);
          return constant;
        }
        if (invokedMethod.a(this.c.T)) {
          a(instruction, constant, replacementInstruction, (x22) Math::negateExact);
          return constant;
        }
        if (invokedMethod.a(this.c.Y)) {
          // zl0 and zu0 again split the overload pairs of nextUp, nextDown, signum and ulp.
          a(instruction, constant, replacementInstruction, (zl0) Math::nextUp);
          return constant;
        }
        if (invokedMethod.a(this.c.Z)) {
          a(instruction, constant, replacementInstruction, (zu0) Math::nextUp);
          return constant;
        }
        if (invokedMethod.a(this.c.W)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::nextDown);
          return constant;
        }
        if (invokedMethod.a(this.c.X)) {
          a(instruction, constant, replacementInstruction, (zu0) Math::nextDown);
          return constant;
        }
        if (invokedMethod.a(this.c.U)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::nextAfter);
          return constant;
        }
        if (invokedMethod.a(this.c.V)) {
          // This overload mixes operand types, so each is read separately: fp.b gives a Float for
          // operand 0 and l a Double for operand 1. If either is null the fold is abandoned.
          Float start = fp.b(replacementInstruction.a(0), instruction, this.a);
          if (start == null) {
            break;
          }
          Double direction = replacementInstruction.a(1).l(this.a, instruction.i());
          if (direction == null) {
            break;
          }
          float next;
          // The invoke is left in place when folding it throws.
          try {
            next = Math.nextAfter(start.floatValue(), direction.doubleValue());
          } catch (RuntimeException e) {
            break;
          }
          // The float static type of next selects the float overload of constant.a, matching the
          // float return of this nextAfter.
          constant.a(instruction, next);
          return constant;
        }
        break;
      case 'p':
        if (invokedMethod.a(this.c.a0)) {
          a(instruction, constant, replacementInstruction, (rl0) Math::pow);
          return constant;
        }
        break;
      case 'r':
        if (invokedMethod.a(this.c.d0)) {
          // av0 and bm0 pick between the two round overloads.
          a(instruction, constant, replacementInstruction, (av0) Math::round);
          return constant;
        }
        if (invokedMethod.a(this.c.c0)) {
          a(instruction, constant, replacementInstruction, (bm0) Math::round);
          return constant;
        }
        if (invokedMethod.a(this.c.b0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::rint);
          return constant;
        }
        break;
      case 's':
        if (invokedMethod.a(this.c.e0)) {
          // The double scalb reads a Double value and an Integer factor from fp.c. For example,
          // value 3.0 with factor 2 records 12.0, because Math.scalb multiplies by two raised to
          // the factor.
          Double value = replacementInstruction.a(0).l(this.a, instruction.i());
          if (value == null) {
            break;
          }
          Integer factor = fp.c(replacementInstruction.a(1), instruction, this.a);
          if (factor == null) {
            break;
          }
          double scaled;
          // The invoke is left in place when folding it throws.
          try {
            scaled = Math.scalb(value.doubleValue(), factor.intValue());
          } catch (RuntimeException e) {
            break;
          }
          constant.a(instruction, scaled);
          return constant;
        }
        if (invokedMethod.a(this.c.f0)) {
          // Float variant of scalb: the same steps, but the value comes from fp.b and the recorded
          // result is a float.
          Float value = fp.b(replacementInstruction.a(0), instruction, this.a);
          if (value == null) {
            break;
          }
          // A null factor abandons the fold even though the value was already read.
          Integer factor = fp.c(replacementInstruction.a(1), instruction, this.a);
          if (factor == null) {
            break;
          }
          float scaled;
          // The invoke is left in place when folding it throws.
          try {
            scaled = Math.scalb(value.floatValue(), factor.intValue());
          } catch (RuntimeException e) {
            break;
          }
          constant.a(instruction, scaled);
          return constant;
        }
        if (invokedMethod.a(this.c.g0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::signum);
          return constant;
        }
        if (invokedMethod.a(this.c.h0)) {
          a(instruction, constant, replacementInstruction, (zu0) Math::signum);
          return constant;
        }
        if (invokedMethod.a(this.c.i0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::sin);
          return constant;
        }
        if (invokedMethod.a(this.c.j0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::sinh);
          return constant;
        }
        if (invokedMethod.a(this.c.k0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::sqrt);
          return constant;
        }
        if (invokedMethod.a(this.c.l0)) {
          a(instruction, constant, replacementInstruction, (ec1) Math::subtractExact);
          return constant;
        }
        if (invokedMethod.a(this.c.m0)) {
          a(instruction, constant, replacementInstruction, (e22) Math::subtractExact);
          return constant;
        }
        break;
      case 't':
        if (invokedMethod.a(this.c.n0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::tan);
          return constant;
        }
        if (invokedMethod.a(this.c.o0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::tanh);
          return constant;
        }
        if (invokedMethod.a(this.c.p0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::toDegrees);
          return constant;
        }
        if (invokedMethod.a(this.c.q0)) {
          // w22 binds toIntExact, which throws ArithmeticException for a long outside the int
          // range.
          a(instruction, constant, replacementInstruction, (w22) Math::toIntExact);
          return constant;
        }
        if (invokedMethod.a(this.c.r0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::toRadians);
          return constant;
        }
        break;
      case 'u':
        if (invokedMethod.a(this.c.t0)) {
          a(instruction, constant, replacementInstruction, (zu0) Math::ulp);
          return constant;
        }
        if (invokedMethod.a(this.c.s0)) {
          a(instruction, constant, replacementInstruction, (zl0) Math::ulp);
          return constant;
        }
        break;
    }
    // Reached when the letter has no case or no reference matched; this call has recorded nothing
    // in the accumulator.
    return constant;
  }
}
