/*
 * Checks how ReflectiveEventLog loads JSON-lines files: the outcome each event gets, the file each
 * came from, whether it threw, and which lines are skipped with warnings naming the file and line.
 */
package com.android.tools.r8.assistant.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.android.tools.r8.internal.ReflectiveEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectiveEventLogTest {

  @TempDir Path dir;

  @Test
  void outcomesComeFromAfterCallResults() throws IOException {
    // One line returned, one threw and one has no outcome; the second file has no outcome
    // anywhere.
    Path withResults =
        TestLogs.write(
            dir,
            "a.jsonl",
            "{\"event\":\"CLASS_FOR_NAME\",\"outcome\":\"returned\"}",
            "{\"event\":\"CLASS_FOR_NAME\",\"outcome\":\"threw\"}",
            "{\"event\":\"CLASS_FOR_NAME\"}");
    Path withoutResults = TestLogs.write(dir, "b.jsonl", "{\"event\":\"CLASS_GET_NAME\"}");
    ReflectiveEventLog log = ReflectiveEventLog.load(List.of(withResults, withoutResults));
    List<Integer> outcomes = new ArrayList<>();
    List<Path> files = new ArrayList<>();
    for (ReflectiveEvent event : log.getEvents()) {
      outcomes.add(log.getOutcome(event));
      files.add(log.entries.get(event).file);
    }
    // A log without any after-call result counts every request as returned.
    assertEquals(List.of(1, 2, 3, 1), outcomes);
    // Events keep file order and each entry records its source file.
    assertEquals(List.of(withResults, withResults, withResults, withoutResults), files);
    // Only the event logged as threw reports threw; the one without an outcome does not.
    assertEquals(List.of(false, true, false, false), log.getEvents().stream().map(log::threw).toList());
  }

  @Test
  void unreadableLinesAreSkippedWithWarnings() throws IOException {
    // Of these seven lines only the fourth is kept; the empty third line is skipped without a
    // warning.
    Path path =
        TestLogs.write(
            dir,
            "c.jsonl",
            "not json",
            "[1, 2]",
            "",
            "{\"event\":\"CLASS_FOR_NAME\"}",
            "{\"event\":\"NO_SUCH_EVENT\"}",
            "{\"api\":\"Class.forName\"}",
            "{\"event\":\"CLASS_FOR_NAME\",\"outcome\":\"crashed\"}");
    ReflectiveEventLog log = ReflectiveEventLog.load(List.of(path));
    assertEquals(1, log.getEvents().size());
    // A line with no event field is reported as an unknown event type with empty quotes.
    assertEquals(
        List.of(
            path + ":1: not valid JSON, line skipped.",
            path + ":2: not a JSON object, line skipped.",
            path + ":5: unknown event type 'NO_SUCH_EVENT', line skipped.",
            path + ":6: unknown event type '', line skipped.",
            path + ":7: unknown outcome 'crashed', line skipped."),
        log.warnings());
  }
}
