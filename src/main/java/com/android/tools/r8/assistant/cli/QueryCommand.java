/*
 * Implements the query subcommand. parseArguments feeds the arguments through the option set from
 * buildOptions, whose handlers append to this object's public fields, and run then reads those
 * fields, so parseArguments must come first. run loads all logs into one ReflectiveEventLog and
 * passes each event through the class, member and event filters in that order. It moves to the
 * next event at the first kind of filter that fails, and hands each event that passes to
 * printEvent. An empty filter list places no restriction, and a closing line reports the match
 * count against the total number of events.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.graph.ClassReference;
import com.android.tools.r8.internal.HelpOptions;
import com.android.tools.r8.internal.ReflectiveEvent;
import com.android.tools.r8.internal.TextLines;
import com.android.tools.r8.internal.OptionSet;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * {@code query}: lists the events of reflection logs matching the filters.
 *
 * <p>Events are listed in log order with their outcome, caller, results and the log file they
 * came from. Repeated filters of the same kind match if any of them matches; filters of
 * different kinds must all match.
 */
public class QueryCommand extends Command {

  /**
   * Filled by --log in the order given; parseArguments rejects the command when this stays empty.
   */
  public final ArrayList<Path> logFiles = new ArrayList<>();
  /**
   * Each entry pairs a resolver with a matcher; an event passes if any entry matches any of its
   * class names.
   */
  public final ArrayList<ClassFilter> classFilters = new ArrayList<>();
  /**
   * Whole-name, case-sensitive patterns from --member, matched against the looked-up member and
   * any returned members.
   */
  public final ArrayList<Pattern> memberFilters = new ArrayList<>();
  // Matches either the reflective event type or the observed API method.
  public final ArrayList<Pattern> eventFilters = new ArrayList<>();
  /**
   * Set only by --stacks; makes printEvent also list the logged stack frames.
   */
  public boolean showStacks;

  /**
   * Handlers write straight into the command passed to them, and conversion problems from --log
   * and --class go into the shared errors list, so callers that only want the usage text pass a
   * throwaway list.
   */
  public static OptionSet<QueryCommand> buildOptions(ArrayList<String> errors) {
    return new OptionSet<QueryCommand>(
            TextLines.joinLines(
                "Usage: java -jar r8-assistant.jar query --log < file>... [options]",
                " Lists the events in reflection logs that match the filters, in log order, with their",
                " outcome, caller, results and log file. Repeated filters of the same kind match if any",
                " of them matches; filters of different kinds must all match.",
                " Options:"))
        .addOption(
            "--log",
            "< file>",
            "Reflection log (JSON lines) of an instrumented run. Can be repeated.",
            (command, value) ->
                command.logFiles.add(CommandUtils.toPath("--log", value, errors)))
        .addOption(
            "--class",
            "<pattern>",
            "Class name in keep rule syntax, such as com.example.**, *.Model or !com.example.internal.**,com.example.**. Matches the classes that the event is about.",
            (command, value) -> command.classFilters.add(ClassFilter.parse(value, errors)))
        .addOption(
            "--member",
            "<pattern>",
            "Field, method or constructor (<init>) name, where * and ? are wildcards. Bulk lookups match through the members that they returned.",
            (command, value) -> command.memberFilters.add(wildcardToPattern(value, false)))
        .addOption(
            "--event",
            "<type>",
            "Event type, such as CLASS_FOR_NAME, or API, such as Class.forName, where * and ? are wildcards and case is ignored.",
            (command, value) -> command.eventFilters.add(wildcardToPattern(value, true)))
        .addOption(
            "--stacks",
            "Also print the logged stack frames.",
            command -> command.showStacks = true)
        .addOption(HelpOptions.helpOption((QueryCommand command) -> {}));
  }

  /** Converts a {@code *}/{@code ?} wildcard into a pattern over the whole name. */
  public static Pattern wildcardToPattern(String glob, boolean caseInsensitive) {
    // Runs of literal characters are quoted, so regex metacharacters in the glob match themselves;
    // for example "get*" becomes \Qget\E.* and "a.b?" becomes \Qa.b\E. with the dot taken
    // literally, and an empty glob gives a pattern that matches only the empty string.
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (c == '*' || c == '?') {
        // The pending literal is flushed before the wildcard so the order of the pieces is kept.
        if (literal.length() > 0) {
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regex.append(c == '*' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    // Flushes any literal text that followed the last wildcard, or the whole glob when it has no
    // wildcard.
    if (literal.length() > 0) {
      regex.append(Pattern.quote(literal.toString()));
    }
    // Callers use matches(), so the pattern must cover the whole name; only --event passes
    // caseInsensitive as true.
    return Pattern.compile(regex.toString(), caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
  }

  @Override
  public final String getName() {
    return "query";
  }

  @Override
  public String getDescription() {
    return "List the events in reflection logs that match class, member and event filters.";
  }

  @Override
  public String getUsage() {
    // The error list is discarded because building the option set here only serves to format the
    // help text.
    return HelpOptions.formatUsage(buildOptions(new ArrayList<>()));
  }

  @Override
  public final void parseArguments(List<String> args) throws CliException {
    ArrayList<String> errors = new ArrayList<>();
    // Parser errors and errors from the option handlers end up in the same list.
    buildOptions(errors).parse(args.toArray(new String[0]), this, errors::add);
    // Added after parsing, so this error comes after any error raised while reading the options.
    if (logFiles.isEmpty()) {
      errors.add("Missing reflection log: pass --log < file>.");
    }
    if (errors.isEmpty()) {
      return;
    }
    // Only the first collected error is reported; the rest are dropped.
    throw new CliException(errors.get(0));
  }

  @Override
  public final int run(PrintStream out, PrintStream err) throws IOException {
    // Exit code 2 means a log file failed the check; run otherwise returns 0, even when no event
    // matches.
    if (!CommandUtils.checkFiles("--log", logFiles, err)) {
      return 2;
    }
    ReflectiveEventLog log = ReflectiveEventLog.load(logFiles);
    // Warnings from loading are printed to err before any event is listed.
    CommandUtils.printWarnings(log.warnings(), err);
    int matches = 0;
    for (ReflectiveEvent event : log.getEvents()) {
      if (!classFilters.isEmpty()) {
        boolean matched = false;
        // An event with no class names never passes a non-empty class filter list.
        for (String name : EventArgsReader.classNames(event)) {
          // Names that toClassName maps to null are skipped.
          String className = TypeNames.toClassName(name);
          if (className == null) {
            continue;
          }
          for (ClassFilter filter : classFilters) {
            // A null resolution means this filter cannot match this name, and the loop moves to
            // the next filter.
            ClassReference resolved = filter.resolver.resolve(className);
            if (resolved != null && filter.matcher.matches(resolved)) {
              matched = true;
              break;
            }
          }
          // Leaves the name loop as soon as one filter has matched one name.
          if (matched) {
            break;
          }
        }
        if (!matched) {
          continue;
        }
      }
      if (!memberFilters.isEmpty()) {
        ArrayList<String> memberNames = new ArrayList<>();
        // The looked-up member's name is matched alongside the names of the returned members.
        MemberSignature member = EventArgsReader.memberSignature(event);
        if (member != null) {
          memberNames.add(member.name);
        }
        for (String signature : EventArgsReader.memberDescriptors(event)) {
          // Keep only the simple name: drop the parameter list and everything up to the last space.
          String trimmed = signature;
          int parenthesis = trimmed.indexOf('(');
          if (parenthesis >= 0) {
            trimmed = trimmed.substring(0, parenthesis);
          }
          trimmed = trimmed.trim();
          // If the trimmed text has no space, lastIndexOf returns -1 and the whole text is kept;
          // for example "void run(int)" becomes "void run" and then "run", and "int size" becomes
          // "size".
          memberNames.add(trimmed.substring(trimmed.lastIndexOf(' ') + 1));
        }
        boolean matched = false;
        // An event that yields no names at all fails the member filter.
        for (String memberName : memberNames) {
          for (Pattern pattern : memberFilters) {
            if (pattern.matcher(memberName).matches()) {
              matched = true;
              break;
            }
          }
          if (matched) {
            break;
          }
        }
        if (!matched) {
          continue;
        }
      }
      if (!eventFilters.isEmpty()) {
        boolean matched = false;
        for (Pattern pattern : eventFilters) {
          // The pattern is tried against both the enum constant name and the API name, so
          // "class.forname" matches through the API name Class.forName, since case is ignored
          // here.
          if (pattern.matcher(event.type().name()).matches()
              || pattern.matcher(EventArgsReader.apiName(event)).matches()) {
            matched = true;
            break;
          }
        }
        if (!matched) {
          continue;
        }
      }
      matches++;
      printEvent(event, log, out);
    }
    // The total in the summary counts every loaded event, not only the matched ones; for example
    // "3 of 10 events match.".
    out.println(
        matches + " of " + CommandUtils.pluralize(log.getEvents().size(), "event matches.", "events match."));
    return 0;
  }

  /**
   * Prints one event as a header line with its outcome label, description and type, followed by
   * indented caller, result, log and optional stack lines.
   */
  public final void printEvent(ReflectiveEvent event, ReflectiveEventLog log, PrintStream out) {
    String label;
    switch (log.getOutcome(event)) {
      case ReflectiveEventLog.RETURNED:
        label = "RETURNED";
        break;
      case ReflectiveEventLog.THREW:
        label = "THREW";
        break;
      case ReflectiveEventLog.UNKNOWN:
        label = "UNKNOWN";
        break;
      // Any outcome value other than the three handled constants throws here.
      default:
        throw new NullPointerException();
    }
    out.println(
        "["
            + label.toLowerCase(Locale.ROOT)
            + "] "
            + EventArgsReader.describeEvent(event)
            + " ("
            + event.type().name()
            + ")");
    out.println("  caller: " + EventArgsReader.getCaller(event));
    // Events with no results print no result line at all.
    if (!event.results().isEmpty()) {
      boolean listResult = false;
      // The members list is printed only when the event reports a member result and at least one
      // result item is a List; otherwise the raw results are formatted.
      if (event.hasMemberResult()) {
        for (Object item : event.results()) {
          if (item instanceof List) {
            listResult = true;
            break;
          }
        }
      }
      if (listResult) {
        out.println("  returned members:");
        for (String member : EventArgsReader.memberDescriptors(event)) {
          out.println("    " + member);
        }
      } else {
        // Each result is formatted separately and joined with " | ", so three results print on one
        // line.
        ArrayList<String> rendered = new ArrayList<>();
        for (Object item : event.results()) {
          rendered.add(EventArgsReader.formatValue(item));
        }
        out.println("  result: " + String.join(" | ", rendered));
      }
    }
    // Finds the source log file by looking the event up in the log's entries.
    out.println("  log: " + log.entries.get(event).file);
    if (showStacks) {
      out.println("  stack:");
      String[] frames = event.getStackFrames();
      // A null frame array is treated as empty, so only the "stack:" header is printed.
      List<String> list = frames == null ? Collections.emptyList() : Arrays.asList(frames);
      for (String frame : list) {
        // A null frame prints as the literal text "null" and is not passed to formatValue.
        out.println("    " + (frame == null ? "null" : EventArgsReader.formatValue(frame)));
      }
    }
  }
}
