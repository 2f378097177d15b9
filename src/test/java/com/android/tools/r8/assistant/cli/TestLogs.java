/*
 * Test helper that writes quote-swapped text files and loads one as a reflective event log.
 */
package com.android.tools.r8.assistant.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Writes logs and rule files for tests; ' stands for " so JSON lines stay readable. */
final class TestLogs {

  private TestLogs() {}

  static Path write(Path dir, String name, String... lines) throws IOException {
    // Joins lines with newlines and no trailing one; every apostrophe becomes a double quote.
    return Files.writeString(dir.resolve(name), String.join("\n", lines).replace('\'', '"'));
  }

  static ReflectiveEventLog load(Path dir, String... lines) throws IOException {
    // Always writes test.jsonl, overwriting any earlier one in dir.
    return ReflectiveEventLog.load(List.of(write(dir, "test.jsonl", lines)));
  }
}
