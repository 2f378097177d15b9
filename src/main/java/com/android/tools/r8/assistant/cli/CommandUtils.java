/*
 * Static helpers the commands share: option values become paths, input files are checked before
 * reading, warnings go to the error stream, and counts and path lists are formatted for messages.
 */
package com.android.tools.r8.assistant.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Helpers that the commands share for file options, warnings and counts. */
final class CommandUtils {

  private CommandUtils() {}

  /** The path that an option names; a value that is no path puts a message into errors. */
  static Path toPath(String option, String value, List<String> errors) {
    try {
      // Path.of rejects only text that cannot form a path; whether the file exists is left to
      // checkFiles.
      return Path.of(value);
    } catch (InvalidPathException e) {
      errors.add("Invalid path for " + option + ": " + value);
      return null;
    }
  }

  /** Prints an error and returns false for the first file that is missing or unreadable. */
  static boolean checkFiles(String option, List<Path> paths, PrintStream err) {
    for (Path path : paths) {
      // A directory or an unreadable file also fails here, so a command stops with one message
      // before it reads any file.
      if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
        err.println("Error: cannot read " + option + " file " + path + ": no such readable file.");
        return false;
      }
    }
    return true;
  }

  static void printWarnings(List<String> warnings, PrintStream err) {
    for (String warning : warnings) {
      err.println("Warning: " + warning);
    }
  }

  /** "1 rule", "3 rules". */
  static String pluralize(int count, String singular, String plural) {
    // Only exactly one is singular; zero takes the plural, as in "0 rules".
    return count + " " + (count == 1 ? singular : plural);
  }

  static String formatPaths(List<Path> paths) {
    return paths.stream().map(Path::toString).collect(Collectors.joining(", "));
  }

  static void writeString(String text, Path path) throws IOException {
    // Files.writeString creates the file or overwrites it.
    Files.writeString(path, text, StandardCharsets.UTF_8);
  }
}
