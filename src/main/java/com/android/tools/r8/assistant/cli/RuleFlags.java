/*
 * Carries a member together with the modifiers the log proved. The two flags correspond to the
 * isPublic and isVolatile parameters of Rule.createMember.
 */
package com.android.tools.r8.assistant.cli;

/**
 * What the log tells of a member's modifiers: public when a public lookup found it, volatile when
 * a field updater was made for it.
 */
final class RuleFlags {

  final MemberSignature member;
  final boolean isPublic;
  final boolean isVolatile;

  RuleFlags(MemberSignature member, boolean isPublic, boolean isVolatile) {
    this.member = member;
    this.isPublic = isPublic;
    this.isVolatile = isVolatile;
  }
}
