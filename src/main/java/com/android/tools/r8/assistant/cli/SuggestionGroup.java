/*
 * Pairs the requirements of one class, or one bundle, with the keep rule built from them, and
 * renders the events behind them as comment lines.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.internal.ReflectiveEvent;
import java.util.ArrayList;
import java.util.List;

/** One keep rule for the requirements of a class, or of the classes of a resource bundle. */
final class SuggestionGroup {

  final List<Rule> requirements;
  /** The keep rule text. */
  final String rule;

  SuggestionGroup(List<Rule> requirements, String rule) {
    this.requirements = requirements;
    this.rule = rule;
  }

  /** The events that need the rule, as comment lines, at most five. */
  List<String> comments() {
    // Events from all requirements are pooled so formatList can merge alike lines across them.
    // Past five distinct lines, a trailing "# ... and N more" line is added.
    List<ReflectiveEvent> events = new ArrayList<>();
    for (Rule requirement : requirements) {
      events.addAll(requirement.events);
    }
    return RuleFormatter.formatList(events, 5, "# ");
  }
}
