/*
 * Runs the query command over a five-event log and checks its report. Each listed event is a
 * headline '[outcome] api(subject) (EVENT)'. Indented detail lines follow it for the caller, the
 * result, any returned members, the log file and, with --stacks, the stack. A final count line
 * reads 'N of 5 events match.'. The headlines helper keeps only unindented lines, so the filter
 * tests compare just which events matched and the count. The static run helper is also used by
 * MainTest and SuggestCommandTest.
 */
package com.android.tools.r8.assistant.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryCommandTest {

  @TempDir Path dir;
  /**
   * Rewritten before each test by writeLog, so every test sees the same five events.
   */
  Path log;

  @BeforeEach
  void writeLog() throws IOException {
    // The events cover a returned and a threw outcome and an event with no outcome, shown as
    // unknown. One names its class in descriptor form 'Lcom/example/Plugin;', and a
    // getDeclaredFields result lists members.
    log =
        TestLogs.write(
            dir,
            "app.jsonl",
            "{'event':'CLASS_FOR_NAME','api':'Class.forName','args':['com.example.Plugin'],"
                + "'results':['com.example.Plugin'],'outcome':'returned','caller':'com.example.Main.start',"
                + "'stack':['com.example.Main.start','com.example.Main.main']}",
            "{'event':'CLASS_FOR_NAME','api':'Class.forName','args':['com.example.internal.Probe'],"
                + "'outcome':'threw','caller':'com.example.Main.probe'}",
            "{'event':'CLASS_GET_DECLARED_METHOD','api':'Class.getDeclaredMethod',"
                + "'class':'Lcom/example/Plugin;','member':'getId','parameters':['int'],'outcome':'returned'}",
            "{'event':'CLASS_GET_DECLARED_FIELDS','api':'Class.getDeclaredFields','class':'com.example.Model',"
                + "'results':[['int count','java.lang.String name']],'outcome':'returned'}",
            "{'event':'CLASS_GET_FIELD','api':'Class.getField','class':'com.example.internal.Config',"
                + "'member':'DEBUG'}");
  }

  /** Runs the tool and returns the exit code, standard output and standard error. */
  static List<String> run(String... args) throws IOException {
    // Output is captured in memory through autoflushing UTF-8 print streams, so everything written
    // is in the buffers when Main.run returns.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    int code =
        Main.run(
            args,
            new PrintStream(out, true, StandardCharsets.UTF_8),
            new PrintStream(err, true, StandardCharsets.UTF_8));
    // The code comes first, as a string, so callers can compare the whole triple against one list.
    return Arrays.asList(
        String.valueOf(code), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
  }

  /** The headline of each listed event, then the count line. */
  private List<String> headlines(String... options) throws IOException {
    List<String> args = new ArrayList<>(List.of("query", "--log", log.toString()));
    args.addAll(Arrays.asList(options));
    List<String> result = run(args.toArray(new String[0]));
    // Standard error is the assertion message, so a nonzero exit shows why.
    assertEquals("0", result.get(0), result.get(2));
    List<String> headlines = new ArrayList<>();
    for (String line : result.get(1).split("\n")) {
      // Detail lines start with a space; the count line does not, so it ends the list.
      if (!line.startsWith(" ")) {
        headlines.add(line);
      }
    }
    return headlines;
  }

  @Test
  void listsEveryEventInLogOrder() throws IOException {
    List<String> result = run("query", "--log", log.toString());
    assertEquals("0", result.get(0));
    // Events without a caller print 'caller: unknown', result and returned members appear only for
    // events that logged results, and the trailing empty string matches the final newline.
    assertEquals(
        String.join(
            "\n",
            "[returned] Class.forName(com.example.Plugin) (CLASS_FOR_NAME)",
            "  caller: com.example.Main.start",
            "  result: com.example.Plugin",
            "  log: " + log,
            "[threw] Class.forName(com.example.internal.Probe) (CLASS_FOR_NAME)",
            "  caller: com.example.Main.probe",
            "  log: " + log,
            "[returned] Class.getDeclaredMethod(Lcom/example/Plugin;.getId(int)) (CLASS_GET_DECLARED_METHOD)",
            "  caller: unknown",
            "  log: " + log,
            "[returned] Class.getDeclaredFields(com.example.Model) (CLASS_GET_DECLARED_FIELDS)",
            "  caller: unknown",
            "  returned members:",
            "    int count",
            "    java.lang.String name",
            "  log: " + log,
            "[unknown] Class.getField(com.example.internal.Config.DEBUG) (CLASS_GET_FIELD)",
            "  caller: unknown",
            "  log: " + log,
            "5 of 5 events match.",
            ""),
        result.get(1));
  }

  @Test
  void classFiltersMatchAnyClassTheEventIsAbout() throws IOException {
    // The exclusion listed before com.example.** drops Probe and Config; the getDeclaredMethod
    // event still matches although its class is in descriptor form.
    assertEquals(
        List.of(
            "[returned] Class.forName(com.example.Plugin) (CLASS_FOR_NAME)",
            "[returned] Class.getDeclaredMethod(Lcom/example/Plugin;.getId(int)) (CLASS_GET_DECLARED_METHOD)",
            "[returned] Class.getDeclaredFields(com.example.Model) (CLASS_GET_DECLARED_FIELDS)",
            "3 of 5 events match."),
        headlines("--class", "!com.example.internal.**,com.example.**"));
    // Repeated --class options are alternatives: com.example.*.Probe reaches the internal Probe
    // and Mod?l matches Model.
    assertEquals(
        List.of(
            "[threw] Class.forName(com.example.internal.Probe) (CLASS_FOR_NAME)",
            "[returned] Class.getDeclaredFields(com.example.Model) (CLASS_GET_DECLARED_FIELDS)",
            "2 of 5 events match."),
        headlines("--class", "com.example.*.Probe", "--class", "com.example.Mod?l"));
  }

  @Test
  void memberFiltersMatchLookedUpAndReturnedMembers() throws IOException {
    // get* matches the looked-up member getId and no other event.
    assertEquals(
        List.of(
            "[returned] Class.getDeclaredMethod(Lcom/example/Plugin;.getId(int)) (CLASS_GET_DECLARED_METHOD)",
            "1 of 5 events match."),
        headlines("--member", "get*"));
    // 'name' matches a member returned by getDeclaredFields and DEBUG the looked-up field;
    // repeated --member options are alternatives.
    assertEquals(
        List.of(
            "[returned] Class.getDeclaredFields(com.example.Model) (CLASS_GET_DECLARED_FIELDS)",
            "[unknown] Class.getField(com.example.internal.Config.DEBUG) (CLASS_GET_FIELD)",
            "2 of 5 events match."),
        headlines("--member", "name", "--member", "DEBUG"));
  }

  @Test
  void eventFiltersMatchTypeOrApiAndAllKindsMustMatch() throws IOException {
    assertEquals(
        List.of(
            "[returned] Class.forName(com.example.Plugin) (CLASS_FOR_NAME)",
            "[threw] Class.forName(com.example.internal.Probe) (CLASS_FOR_NAME)",
            "2 of 5 events match."),
        headlines("--event", "class.forname"));
    // --event and --class must both match: com.example.* leaves out com.example.internal.Probe, so
    // one event remains.
    assertEquals(
        List.of("[returned] Class.forName(com.example.Plugin) (CLASS_FOR_NAME)", "1 of 5 events match."),
        headlines("--event", "CLASS_FOR_NAME", "--class", "com.example.*"));
  }

  @Test
  void stacksAreListedOnRequest() throws IOException {
    // *FOR_NAME is a wildcard over event types.
    String out = run("query", "--log", log.toString(), "--stacks", "--event", "*FOR_NAME").get(1);
    // The stack follows the first event's log line and precedes the next headline; adding 7, the
    // length of '[threw]', makes the slice end with that headline.
    assertEquals(
        String.join(
            "\n",
            "  log: " + log,
            "  stack:",
            "    com.example.Main.start",
            "    com.example.Main.main",
            "[threw]"),
        out.substring(out.indexOf("  log:"), out.indexOf("[threw]") + 7));
  }
}
