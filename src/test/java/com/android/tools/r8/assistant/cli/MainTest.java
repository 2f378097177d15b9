/*
 * Drives Main through QueryCommandTest.run, which returns the exit code, standard output and
 * standard error as strings, and checks the command listing, the query usage text, and exit code 2
 * with one error line for each kind of bad argument.
 */
package com.android.tools.r8.assistant.cli;

import static com.android.tools.r8.assistant.cli.QueryCommandTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir Path dir;

  @Test
  void listsCommandsAndPrintsUsage() throws IOException {
    List<String> result = run();
    // With no arguments the tool lists each command with its description and exits 0 rather than
    // treating the empty command as an error.
    assertEquals("0", result.get(0));
    assertTrue(result.get(1).contains("  query      " + new QueryCommand().getDescription()));
    result = run("query", "--help");
    assertEquals("0", result.get(0));
    for (String option : List.of("--log < file>", "--class <pattern>", "--member <pattern>", "--event <type>", "--stacks", "--help")) {
      // Each option must begin an indented usage line and be followed by a space; each string is
      // matched exactly as written.
      assertTrue(result.get(1).contains("\n  " + option + " "), option);
    }
  }

  @Test
  void badArgumentsExitWithTwo() throws IOException {
    // A readable log, so that each later failure comes from the argument under test.
    Path log = TestLogs.write(dir, "a.jsonl", "{'event':'CLASS_FOR_NAME'}");
    assertEquals(List.of("2", "", "Error: unknown command: frob. Run without arguments to list the commands.\n"), run("frob"));
    assertEquals(List.of("2", "", "Error: Missing reflection log: pass --log < file>.\n"), run("query"));
    assertEquals(List.of("2", "", "Error: Unknown option: --verbose\n"), run("query", "--log", log.toString(), "--verbose"));
    assertEquals(List.of("2", "", "Error: Missing value for --class: pass --class <pattern>.\n"), run("query", "--log", log.toString(), "--class"));
    assertEquals(List.of("2", "", "Error: Invalid class pattern for --class: com.a.B;\n"), run("query", "--log", log.toString(), "--class", "com.a.B;"));
    Path missing = dir.resolve("missing.jsonl");
    // --log may be given twice; the second, unreadable path is the one that fails, and the message
    // names it.
    assertEquals(
        List.of("2", "", "Error: cannot read --log file " + missing + ": no such readable file.\n"),
        run("query", "--log", log.toString(), "--log", missing.toString()));
  }
}
