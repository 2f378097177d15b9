/*
 * Reads JSON-lines reflection logs into events kept in log order, each paired with the file it
 * came from and its recorded outcome. load reads every file line by line and skips blank lines.
 * read parses one line. It records a warning and skips the line when the line is not a JSON object
 * or has an unknown event type or outcome. Annotation queries on a class become
 * ReflectiveAnnotationEvent, and all other events become ReflectiveEvent. getOutcome resolves a
 * missing outcome per file, so outcomes are final only after all files are loaded.
 */
package com.android.tools.r8.assistant.cli;

import com.android.tools.r8.assistant.runtime.ReflectiveEventType;
import com.android.tools.r8.internal.ReflectiveAnnotationEvent;
import com.android.tools.r8.internal.ReflectiveEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The events of one or more reflection logs, in log order, with the file each came from and the
 * outcome that its after-call result recorded.
 */
final class ReflectiveEventLog {

  /**
   * These outcome codes also index the counts array of outcomeSummary, so they must stay small and
   * distinct. The value 0 is reserved for a line with no recorded outcome.
   */
  static final int RETURNED = 1;
  static final int THREW = 2;
  static final int UNKNOWN = 3;

  /** Where an event was read from, and its recorded outcome (0 when it has no after-call result). */
  static final class Entry {
    final Path file;
    final int outcome;

    Entry(Path file, int outcome) {
      this.file = file;
      this.outcome = outcome;
    }
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  // In log order. ReflectiveEvent keeps Object's equals, so each logged request is a key of its own.
  final Map<ReflectiveEvent, Entry> entries = new LinkedHashMap<>();
  private final List<String> warnings = new ArrayList<>();
  // Logs with at least one after-call result; in the others every request counts as returned.
  private final Set<Path> filesWithOutcomes = new HashSet<>();

  static ReflectiveEventLog load(List<Path> paths) throws IOException {
    ReflectiveEventLog log = new ReflectiveEventLog();
    for (Path path : paths) {
      List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
      for (int i = 0; i < lines.size(); i++) {
        if (!lines.get(i).isBlank()) {
          log.read(path, i + 1, lines.get(i));
        }
      }
    }
    return log;
  }

  private void read(Path file, int lineNumber, String line) {
    JsonNode json;
    try {
      json = MAPPER.readTree(line);
    } catch (JsonProcessingException e) {
      warnings.add(file + ":" + lineNumber + ": not valid JSON, line skipped.");
      return;
    }
    if (!json.isObject()) {
      warnings.add(file + ":" + lineNumber + ": not a JSON object, line skipped.");
      return;
    }
    ReflectiveEventType type;
    try {
      // A missing event field reads as an empty text through path, and valueOf rejects it, so the
      // line is warned about and skipped.
      type = ReflectiveEventType.valueOf(json.path("event").asText());
    } catch (IllegalArgumentException e) {
      warnings.add(
          file + ":" + lineNumber + ": unknown event type '" + json.path("event").asText()
              + "', line skipped.");
      return;
    }
    // An absent outcome reads as an empty text and maps to code 0. Any text other than "returned"
    // or "threw", such as "thrown", is warned about, and the line adds no event.
    String outcome = json.path("outcome").asText("");
    int code = outcome.equals("returned") ? RETURNED : outcome.equals("threw") ? THREW : 0;
    if (code == 0 && !outcome.isEmpty()) {
      warnings.add(
          file + ":" + lineNumber + ": unknown outcome '" + outcome + "', line skipped.");
      return;
    }
    ReflectiveEvent event;
    switch (type) {
      case CLASS_GET_ANNOTATION:
      case CLASS_GET_ANNOTATIONS:
      case CLASS_IS_ANNOTATION_PRESENT:
        event = new ReflectiveAnnotationEvent(type, json);
        break;
      default:
        event = new ReflectiveEvent(type, json);
        break;
    }
    // Only a line with a recorded outcome marks its file, and that mark makes getOutcome report
    // UNKNOWN for the file's other events.
    if (code != 0) {
      filesWithOutcomes.add(file);
    }
    // Keys compare by identity, so two identical log lines still become two separate entries.
    entries.put(event, new Entry(file, code));
  }

  List<String> warnings() {
    return Collections.unmodifiableList(warnings);
  }

  List<ReflectiveEvent> getEvents() {
    return Collections.unmodifiableList(new ArrayList<>(entries.keySet()));
  }

  /** 1 returned, 2 threw, 3 unknown: the log has after-call results, but none for this event. */
  int getOutcome(ReflectiveEvent event) {
    // The event must be one of this log's own events, because the lookup matches keys by identity.
    Entry entry = entries.get(event);
    if (entry.outcome != 0) {
      return entry.outcome;
    }
    // For example, an event with no outcome in a file where another line has "threw" gives
    // UNKNOWN. The same event in a file with no outcomes at all gives RETURNED.
    return filesWithOutcomes.contains(entry.file) ? UNKNOWN : RETURNED;
  }

  boolean threw(ReflectiveEvent event) {
    return getOutcome(event) == THREW;
  }

  /** How many requests had each outcome, such as "4 returned, 1 threw, 0 unknown". */
  String outcomeSummary() {
    // The array has four slots so that codes 1 to 3 index it directly. Slot 0 stays at zero
    // because getOutcome never returns 0.
    int[] counts = new int[4];
    for (ReflectiveEvent event : entries.keySet()) {
      counts[getOutcome(event)]++;
    }
    return counts[RETURNED] + " returned, " + counts[THREW] + " threw, " + counts[UNKNOWN] + " unknown";
  }
}
