/*
 * Implements the suggest subcommand, which turns reflection logs from an instrumented run into
 * keep rule text. parseArguments fills the path fields from the options, and run then checks the
 * files, loads the log, optionally parses existing rules, and passes both to suggestRules.
 * suggestRules derives one requirement per collected reflective access, drops those the existing
 * rules cover, and groups the rest into rules. It then adds attribute rules and comments to the
 * text. run prints or writes that text and returns 0, or returns 1 for a log with no events and 2
 * for unreadable files or unparsable rules.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.internal.HelpOptions;
import com.android.tools.r8.internal.ReflectiveEvent;
import com.android.tools.r8.internal.TextLines;
import com.android.tools.r8.internal.OptionSet;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SuggestCommand extends Command {

  /**
   * Filled in command line order, one entry per --log occurrence; parseArguments rejects the
   * command when this stays empty.
   */
  public final ArrayList<Path> logFiles = new ArrayList<>();
  public final ArrayList<Path> ruleFiles = new ArrayList<>();
  /**
   * Stays null unless --output is given, in which case run prints the rule text itself instead of
   * writing a file.
   */
  public Path outputPath;

  /**
   * The results list is handed to every path conversion; parseArguments passes its error list
   * here, while getUsage passes a list it never reads, only to format the help text.
   */
  public static OptionSet<SuggestCommand> createOptions(ArrayList<String> results) {
    return new OptionSet<SuggestCommand>(
            TextLines.joinLines(
                "Usage: java -jar r8-assistant.jar suggest --log < file>... [options]",
                " Suggests minimal keep rules for the classes and members that the app accessed",
                " reflectively according to the reflection logs of an instrumented run. Only requests",
                " that returned get rules. Requests that threw, such as probes for optional classes,",
                " are listed as comments. Logs without after-call results are treated as if every",
                " request returned. Exit codes: 0 on success, 1 if the logs contain no events, 2 for",
                " invalid input.",
                " Options:"))
        .addOption(
            "--log",
            "< file>",
            "Reflection log (JSON lines) of an instrumented run. Can be repeated.",
            (command, value) ->
                command.logFiles.add(CommandUtils.toPath("--log", value, results)))
        .addOption(
            "--rules",
            "< file>",
            "Existing keep rules. Rules for what they already keep are left out. Can be repeated.",
            (command, value) ->
                command.ruleFiles.add(CommandUtils.toPath("--rules", value, results)))
        .addOption(
            "--output",
            "< file>",
            "Write the rules to < file> instead of standard output.",
            (command, value) ->
                command.outputPath = CommandUtils.toPath("--output", value, results))
        .addOption(HelpOptions.helpOption((SuggestCommand command) -> {}));
  }

  // Comments naming the existing rules that partly match the group's requirements, at most three.
  public static ArrayList<String> existingRuleComments(
      SuggestionGroup group, IdentityHashMap<Rule, RuleCoverage> coverageByRule) {
    // A LinkedHashSet so that an existing rule matched by several requirements of the group is
    // named once, in first-seen order.
    Set<String> comments = new LinkedHashSet<>();
    for (Rule requirement : group.requirements) {
      RuleCoverage coverage = coverageByRule.get(requirement);
      // Requirements without an entry have no partial matches to report; with no existing rules
      // the map is empty and every group gets no such comments.
      if (coverage == null) {
        continue;
      }
      for (CoverageChecker.ExistingRule match : coverage.matchingRules) {
        String description = match.describe();
        comments.add(
            "# " + Character.toUpperCase(description.charAt(0)) + description.substring(1));
      }
    }
    ArrayList<String> result = new ArrayList<>();
    for (String comment : comments) {
      // The limit is checked before adding a fourth entry, so with five distinct comments the
      // result is the first three plus "# ... and 2 more existing rules", and with exactly three
      // no summary line is added.
      if (result.size() == 3) {
        result.add("# ... and " + (comments.size() - 3) + " more existing rules");
        return result;
      }
      result.add(comment);
    }
    return result;
  }

  @Override
  public final String getName() {
    return "suggest";
  }

  @Override
  public String getDescription() {
    return "Suggest minimal keep rules for the reflection recorded in reflection logs.";
  }

  @Override
  public String getUsage() {
    return HelpOptions.formatUsage(createOptions(new ArrayList<>()));
  }

  @Override
  public final void parseArguments(List<String> args) throws CliException {
    ArrayList<String> error = new ArrayList<>();
    // Parse errors are collected rather than thrown at once, and only the first one reaches the
    // CliException.
    createOptions(error)
        .parse(args.toArray(new String[0]), this, error::add);
    // This check runs after parsing, so its message is reported only when parsing itself produced
    // no error.
    if (logFiles.isEmpty()) {
      error.add("Missing reflection log: pass --log < file>.");
    }
    if (!error.isEmpty()) {
      throw new CliException(error.get(0));
    }
  }

  @Override
  public final int run(PrintStream stdout, PrintStream stderr) throws IOException {
    // Both file lists are checked before anything is loaded; because of the short-circuit, the
    // rule files are not checked when a log file fails.
    if (!CommandUtils.checkFiles("--log", logFiles, stderr)
        || !CommandUtils.checkFiles("--rules", ruleFiles, stderr)) {
      return 2;
    }
    // log
    ReflectiveEventLog log = ReflectiveEventLog.load(logFiles);
    // Log warnings are printed before the empty check, so they appear even when the run ends with
    // exit code 1.
    CommandUtils.printWarnings(log.warnings(), stderr);
    if (log.entries.isEmpty()) {
      stderr.println(
          "Error: no reflection events in "
              + CommandUtils.formatPaths(logFiles)
              + ". Run the instrumented app through the relevant journeys first.");
      return 1;
    }
    // rules
    ParsedRules existingRules = null;
    // Without --rules existingRules stays null, which suggestRules treats as nothing being covered
    // and no attribute being kept.
    if (!ruleFiles.isEmpty()) {
      try {
        existingRules = ParsedRules.parse(ruleFiles);
      } catch (RuleParseException e) {
        stderr.println("Error: invalid keep rules:");
        stderr.println(e.getMessage());
        return 2;
      }
      CommandUtils.printWarnings(existingRules.warnings, stderr);
    }
    SuggestResult result = suggestRules(log, existingRules);

    // With an output file the text goes to the file and standard output gets only a one-line count
    // of the rules written.
    if (outputPath == null) {
      stdout.print(result.text);
    } else {
      CommandUtils.writeString(result.text, outputPath);
      stdout.println(
          "Wrote "
              + CommandUtils.pluralize(result.ruleCount, "rule", "rules")
              + " to "
              + outputPath
              + ".");
    }
    return 0;
  }

  public final SuggestResult suggestRules(ReflectiveEventLog log, ParsedRules existingRules) {
    // log::threw lets the collector tell requests that threw, reported later as optional probes,
    // from those that returned.
    ReflectiveEventCollector collector =
        ReflectiveEventCollector.make(log.getEvents(), log::threw);
    ArrayList<Rule> requirements = new ArrayList<>(collector.rulesByKey.values());
    // Sorting by Rule's own ordering makes the output order independent of the order of the
    // collector's map.
    Collections.sort(requirements);
    ArrayList<Rule> uncoveredRequirements = new ArrayList<>();
    // Keyed by object identity, so existingRuleComments finds an entry only for the very Rule
    // instances put here.
    IdentityHashMap<Rule, RuleCoverage> coverageByRule = new IdentityHashMap<>();
    int coveredRequirements = 0;
    if (existingRules == null) {
      uncoveredRequirements.addAll(requirements);
    } else {
      CoverageChecker coverageChecker = new CoverageChecker(existingRules, collector);
      ArrayList<RuleCoverage> coverageList = new ArrayList<>();
      for (Rule keepRule : requirements) {
        RuleCoverage coverage = coverageChecker.check(keepRule);
        coverageList.add(coverage);
        // Only fully covered requirements are counted for the header; which of the rest still need
        // rules is decided by filterUncovered below.
        if (coverage.status == CoverageChecker.CoverageStatus.COVERED) {
          coveredRequirements++;
        }
      }
      // The coverage of each uncovered requirement is kept so that its group can name the existing
      // rules that partly match it.
      for (RuleCoverage coverage : CoverageChecker.filterUncovered(coverageList)) {
        uncoveredRequirements.add(coverage.requirement);
        coverageByRule.put(coverage.requirement, coverage);
      }
    }

    // Group the requirements that still need rules
    ArrayList<SuggestionGroup> groups = RuleFormatter.group(uncoveredRequirements);

    // Needed inner classes
    boolean needInnerClasses =
        !collector.classNameEvents.isEmpty()
            && (existingRules == null
                || !existingRules.attributes.innerClasses
                || !existingRules.attributes.enclosingMethod);
    // Each attribute rule is emitted only when events of that kind were logged and the existing
    // rules do not already keep the attribute; for nested classes, missing either InnerClasses or
    // EnclosingMethod is enough to emit both.
    boolean needSignature =
        !collector.genericEvents.isEmpty()
            && (existingRules == null
                || !existingRules.attributes.signature);
    boolean needAnnotations =
        !collector.annotationEvents.isEmpty()
            && (existingRules == null
            || !existingRules.attributes.runtimeVisibleAnnotations
            || !existingRules.attributes.runtimeVisibleParameterAnnotations);

    StringBuilder builder = new StringBuilder();
    builder.append("# Keep rules suggested by the R8 Assistant\n");
    builder.append("# Logs: ").append(CommandUtils.formatPaths(logFiles)).append("\n");
    builder.append("# Outcomes: ").append(log.outcomeSummary()).append("\n");
    builder.append("# Events: ").append(log.getEvents().size()).append(" (");
    // The count of thrown events is taken by asking the log about each event, independently of the
    // collector.
    int thrownEvents = 0;
    for (ReflectiveEvent event : log.getEvents()) {
      if (log.threw(event)) {
        thrownEvents++;
      }
    }
    builder
        .append(thrownEvents)
        .append(" threw), requirements: ")
        .append(requirements.size())
        .append('\n');
    if (existingRules != null) {
      builder
          .append("# Existing rules: ")
          .append(CommandUtils.formatPaths(ruleFiles))
          .append(" (cover ")
          .append(coveredRequirements)
          .append(" of the requirements)\n");
    }
    builder.append("# Only reflection in the logged runs is covered.\n");
    // Suggested rules
    for (SuggestionGroup group : groups) {
      // Each group is separated by a blank line and written as its own comments, then the existing
      // rule notes, then the rule itself.
      builder.append('\n');
      for (String comment : group.comments()) {
        builder.append(comment).append('\n');
      }
      for (String comment : existingRuleComments(group, coverageByRule)) {
        builder.append(comment).append('\n');
      }
      builder.append(group.rule).append('\n');
    }

    // Attribute rules
    int attributeRules = 0;
    // EnclosingMethod / InnerClasses attribute
    if (needInnerClasses) {
      builder
          .append("\n# Needed for getSimpleName(), getCanonicalName() and the nesting flags of\n")
          .append("# nested classes:\n");
      // At most five of the triggering events are listed as comments under the attribute rule.
      for (String comment : RuleFormatter.formatList(collector.classNameEvents, 5, "# ")) {
        builder.append(comment).append('\n');
      }
      builder.append("-keepattributes InnerClasses,EnclosingMethod\n");
      attributeRules++;
    }
    // Signature attribute
    if (needSignature) {
      builder
          .append("\n# Needed for the parameterized types returned by getGenericSuperclass() and\n")
          .append("# getGenericInterfaces():\n");
      for (String comment : RuleFormatter.formatList(collector.genericEvents, 5, "# ")) {
        builder.append(comment).append('\n');
      }
      builder.append("-keepattributes Signature\n");
      attributeRules++;
    }
    // RuntimeVisible annotations
    if (needAnnotations) {
      builder
          .append("\n# Needed for runtime annotation inspection:\n");
      for (String comment : RuleFormatter.formatList(collector.annotationEvents, 5, "# ")) {
        builder.append(comment).append('\n');
      }
      builder.append("-keepattributes RuntimeVisibleAnnotations,RuntimeVisibleParameterAnnotations\n");
      attributeRules++;
    }
    // Each group counts as one rule and each attribute line as one, so two groups plus the
    // Signature rule give 3.
    int ruleCount = groups.size() + attributeRules;

    // No rules
    if (ruleCount == 0) {
      // The note depends on whether existing rules were given, since with rules an empty result
      // means they cover everything.
      builder.append('\n');
      builder.append(
          existingRules == null
              ? "# No keep rules are needed for the logged reflection.\n"
              : "# The existing rules cover all logged reflection.\n");
    }
    // Requests that threw are only listed as comments
    if (!collector.optionalProbes.isEmpty()) {
      // Probes are listed without a limit and never add to ruleCount, so a log of only thrown
      // requests still yields zero rules.
      builder
          .append("\n# Optional probes: these requests threw in the logged run, so no rules are\n")
          .append("# suggested for them:\n");
      for (String line :
          RuleFormatter.formatList(collector.optionalProbes, Integer.MAX_VALUE, "#   ")) {
        builder.append(line).append('\n');
      }
    }

    // The count travels with the text so run can report how many rules were written to the output
    // file.
    return new SuggestResult(builder.toString(), ruleCount);
  }

}
