/*
 * Runs the suggest command over a ten-event log and checks the keep rules it prints or writes. The
 * output starts with a header of logs, outcome counts, events and requirements. Then comes one
 * rule block per class in class-name order, each preceded by comments naming the requests that
 * need it. Attribute sections follow, and finally a list of optional probes for requests that
 * threw. With --rules, requirements the existing rules cover are left out and partly covered ones
 * cite the rule. An empty log exits 1, while a missing or invalid rules file exits 2.
 */
package com.android.tools.r8.assistant.cli;

import static com.android.tools.r8.assistant.cli.QueryCommandTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuggestCommandTest {

  /**
   * Nine events returned and one threw; the forName of java.lang.String yields no block and the
   * threw forName of com.example.Optional is listed only as an optional probe.
   */
  static final String[] APP_LOG = {
    "{'event':'CLASS_FOR_NAME','api':'Class.forName','args':['com.example.Plugin'],"
        + "'results':['com.example.Plugin'],'outcome':'returned'}",
    "{'event':'CLASS_FOR_NAME','api':'Class.forName','args':['java.lang.String'],'outcome':'returned'}",
    "{'event':'CLASS_GET_DECLARED_METHOD','api':'Class.getDeclaredMethod','class':'com.example.Plugin',"
        + "'member':'getId','parameters':['int'],'outcome':'returned'}",
    "{'event':'CLASS_GET_FIELD','api':'Class.getField','class':'com.example.Config','member':'DEBUG',"
        + "'type':'boolean','outcome':'returned'}",
    "{'event':'CLASS_GET_DECLARED_FIELDS','api':'Class.getDeclaredFields','class':'com.example.Model',"
        + "'results':[['int count','java.lang.String name']],'outcome':'returned'}",
    "{'event':'CLASS_NEW_INSTANCE','api':'Class.newInstance','class':'com.example.Widget','outcome':'returned'}",
    "{'event':'ENUM_VALUE_OF','api':'Enum.valueOf','class':'com.example.Color','outcome':'returned'}",
    "{'event':'SERVICE_LOADER_LOAD','api':'ServiceLoader.load','class':'com.example.Service',"
        + "'results':['com.example.ServiceImpl'],'outcome':'returned'}",
    "{'event':'PROXY_NEW_PROXY_INSTANCE','api':'Proxy.newProxyInstance','args':['com.example.Api'],"
        + "'outcome':'returned'}",
    "{'event':'CLASS_FOR_NAME','api':'Class.forName','args':['com.example.Optional'],'outcome':'threw'}"
  };

  @TempDir Path dir;

  @Test
  void suggestsOneRuleAClassAndListsRequestsThatThrew() throws IOException {
    Path log = TestLogs.write(dir, "app.jsonl", APP_LOG);
    List<String> result = run("suggest", "--log", log.toString());
    assertEquals("0", result.get(0));
    // Plugin's two requests share one block, ServiceLoader.load gives two blocks (the service with
    // <methods>, the implementation with its constructor), and Config and Model, reached only
    // through member lookups, get -keepclassmembers.
    assertEquals(
        String.join(
            "\n",
            "# Keep rules suggested by the R8 Assistant",
            "# Logs: " + log,
            "# Outcomes: 9 returned, 1 threw, 0 unknown",
            "# Events: 10 (1 threw), requirements: 16",
            "# Only reflection in the logged runs is covered.",
            "",
            "# Proxy.newProxyInstance(com.example.Api)",
            "-keep interface com.example.Api {",
            "  <methods>;",
            "}",
            "",
            "# Enum.valueOf(com.example.Color)",
            "-keep class com.example.Color {",
            "  <fields>;",
            "  com.example.Color valueOf(java.lang.String);",
            "  com.example.Color[] values();",
            "}",
            "",
            "# Class.getField(com.example.Config.DEBUG)",
            "-keepclassmembers class com.example.Config {",
            "  boolean DEBUG;",
            "}",
            "",
            "# Class.getDeclaredFields(com.example.Model)",
            "-keepclassmembers class com.example.Model {",
            "  int count;",
            "  java.lang.String name;",
            "}",
            "",
            "# Class.forName(com.example.Plugin)",
            "# Class.getDeclaredMethod(com.example.Plugin.getId(int))",
            "-keep class com.example.Plugin {",
            "  *** getId(int);",
            "}",
            "",
            "# ServiceLoader.load(com.example.Service)",
            "-keep class com.example.Service {",
            "  <methods>;",
            "}",
            "",
            "# ServiceLoader.load(com.example.Service)",
            "-keep class com.example.ServiceImpl {",
            "  <init>();",
            "}",
            "",
            "# Class.newInstance(com.example.Widget.<init>())",
            "-keep class com.example.Widget {",
            "  <init>();",
            "}",
            "",
            "# Optional probes: these requests threw in the logged run, so no rules are",
            "# suggested for them:",
            "#   Class.forName(com.example.Optional)",
            ""),
        result.get(1));
  }

  @Test
  void existingRulesLeaveOutWhatTheyKeep() throws IOException {
    Path log = TestLogs.write(dir, "app.jsonl", APP_LOG);
    Path written = dir.resolve("suggested.pro");
    // With --output the rules go to the file and standard output reports only the count, 8, one
    // per block printed in the previous test.
    assertEquals(
        List.of("0", "Wrote 8 rules to " + written + ".\n", ""),
        run("suggest", "--log", log.toString(), "--output", written.toString()));

    // Feeding the written rules back covers all 16 requirements, so nothing more is suggested.
    String covered = run("suggest", "--log", log.toString(), "--rules", written.toString()).get(1);
    assertTrue(covered.contains("(cover 16 of the requirements)"), covered);
    assertTrue(covered.contains("\n# The existing rules cover all logged reflection.\n"), covered);

    // -keepnames only partly covers Plugin; Color and the Service* classes match the second rule
    // and Api the interface rule.
    Path some =
        TestLogs.write(
            dir,
            "some.pro",
            "-keepnames class com.example.Plugin",
            "-keep class com.example.Color,com.example.Service* { *; <init>(...); }",
            "-keep interface * { <methods>; }");
    String rest = run("suggest", "--log", log.toString(), "--rules", some.toString()).get(1);
    // A partly covered block is preceded by a comment citing the rule's file, line and text.
    assertTrue(
        rest.contains(
            "# Partly covered by " + some + ":1: -keepnames class com.example.Plugin\n"
                + "-keep class com.example.Plugin {\n"),
        rest);
    // Blocks remain only for Config, Model, Plugin and Widget; here the lines starting with '-'
    // are exactly the block headers.
    assertEquals(
        List.of(
            "-keepclassmembers class com.example.Config {",
            "-keepclassmembers class com.example.Model {",
            "-keep class com.example.Plugin {",
            "-keep class com.example.Widget {"),
        rest.lines().filter(line -> line.startsWith("-")).toList());
  }

  @Test
  void attributeSectionsListTheEventsThatNeedThem() throws IOException {
    // Six getSimpleName requests on nested classes, one getName of a nested class, a generic
    // superclass and an annotation lookup.
    Path log =
        TestLogs.write(
            dir,
            "attributes.jsonl",
            "{'event':'CLASS_GET_NAME','api':'Class.getSimpleName','class':'a.Outer$A','property':'SIMPLE_NAME'}",
            "{'event':'CLASS_GET_NAME','api':'Class.getSimpleName','class':'a.Outer$B','property':'SIMPLE_NAME'}",
            "{'event':'CLASS_GET_NAME','api':'Class.getSimpleName','class':'a.Outer$C','property':'SIMPLE_NAME'}",
            "{'event':'CLASS_GET_NAME','api':'Class.getSimpleName','class':'a.Outer$D','property':'SIMPLE_NAME'}",
            "{'event':'CLASS_GET_NAME','api':'Class.getSimpleName','class':'a.Outer$E','property':'SIMPLE_NAME'}",
            "{'event':'CLASS_GET_NAME','api':'Class.getSimpleName','class':'a.Outer$F','property':'SIMPLE_NAME'}",
            "{'event':'CLASS_GET_NAME','api':'Class.getName','class':'a.Outer$G','property':'NAME'}",
            "{'event':'CLASS_GET_GENERIC_SUPERCLASS','api':'Class.getGenericSuperclass',"
                + "'class':'a.Items','results':['a.Base<a.Item>']}",
            "{'event':'CLASS_GET_ANNOTATION','api':'Class.getAnnotation','class':'a.Model',"
                + "'annotation':'a.Json','results':['interface:a.Json']}");
    String text = run("suggest", "--log", log.toString()).get(1);
    // An attribute section lists at most five requests and counts the rest, here 6 - 5 = 1.
    assertTrue(
        text.contains(
            "# nested classes:\n"
                + "# Class.getSimpleName(a.Outer$A)\n"
                + "# Class.getSimpleName(a.Outer$B)\n"
                + "# Class.getSimpleName(a.Outer$C)\n"
                + "# Class.getSimpleName(a.Outer$D)\n"
                + "# Class.getSimpleName(a.Outer$E)\n"
                + "# ... and 1 more\n"
                + "-keepattributes InnerClasses,EnclosingMethod\n"),
        text);
    // Signature follows the generic superclass request; the annotation lookup needs both runtime
    // annotation attributes.
    assertTrue(
        text.contains(
            "# Class.getGenericSuperclass(a.Items)\n-keepattributes Signature\n"
                + "\n# Needed for runtime annotation inspection:\n"
                + "# Class.getAnnotation(a.Model, a.Json)\n"
                + "-keepattributes RuntimeVisibleAnnotations,RuntimeVisibleParameterAnnotations\n"),
        text);

    Path rules =
        TestLogs.write(
            dir, "attributes.pro", "-keepattributes Signature,InnerClasses,EnclosingMethod,*Annotation*");
    // When the existing rules keep every attribute no -keepattributes line is suggested, yet the
    // getName request still gets -keepnames for a.Outer$G.
    String rest = run("suggest", "--log", log.toString(), "--rules", rules.toString()).get(1);
    assertFalse(rest.contains("-keepattributes"), rest);
    assertTrue(rest.contains("-keepnames class a.Outer$G\n"), rest);
  }

  @Test
  void emptyLogsAndInvalidRulesFail() throws IOException {
    Path empty = TestLogs.write(dir, "empty.jsonl");
    // An empty log exits with 1 and advises running the app first, unlike argument errors, which
    // exit with 2.
    assertEquals(
        List.of(
            "1",
            "",
            "Error: no reflection events in " + empty
                + ". Run the instrumented app through the relevant journeys first.\n"),
        run("suggest", "--log", empty.toString()));

    Path log = TestLogs.write(dir, "app.jsonl", APP_LOG);
    Path missing = dir.resolve("missing.pro");
    // A missing rules file is an argument error, exit 2.
    assertEquals("2", run("suggest", "--log", log.toString(), "--rules", missing.toString()).get(0));

    Path invalid = TestLogs.write(dir, "invalid.pro", "-keep class a.B {", "  int count", "}");
    // Parse errors are printed under one heading, each with the rule file and line.
    assertEquals(
        List.of("2", "", "Error: invalid keep rules:\n" + invalid + ":3: expected ';', found '}'\n"),
        run("suggest", "--log", log.toString(), "--rules", invalid.toString()));
    // The invalid rules file is left in place after the failure.
    assertTrue(Files.exists(invalid));
  }
}
