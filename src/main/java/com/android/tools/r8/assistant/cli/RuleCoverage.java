/*
 * Holds the result of checking one requirement against existing keep rules: its coverage status
 * and the existing rules that name its class.
 */
package com.android.tools.r8.assistant.cli;

import java.util.List;

/** How far the existing rules keep a requirement, and the rules that name its class. */
final class RuleCoverage {

  final CoverageChecker.CoverageStatus status;
  final List<CoverageChecker.ExistingRule> matchingRules;
  final Rule requirement;

  RuleCoverage(
      CoverageChecker.CoverageStatus status,
      List<CoverageChecker.ExistingRule> matchingRules,
      Rule requirement) {
    this.status = status;
    this.matchingRules = matchingRules;
    this.requirement = requirement;
  }
}
