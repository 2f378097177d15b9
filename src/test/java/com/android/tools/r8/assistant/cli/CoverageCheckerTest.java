/*
 * Checks how existing keep rules cover the requirements derived from a reflection log. Each test
 * writes log lines and rule lines to a temporary directory and loads the log into events. It
 * builds a ReflectiveEventCollector from those events and the log's threw predicate, then asks a
 * CoverageChecker over the parsed rules for the coverage of every collected requirement. The
 * helper renders each result as one entry of a sorted map, so a whole scenario compares as a
 * single string. The tests assert COVERED, PARTLY_COVERED or NOT_COVERED and which rules, cited by
 * file and line, contributed.
 */
package com.android.tools.r8.assistant.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoverageCheckerTest {

  /**
   * JUnit gives each test a fresh directory that holds both the log and r.pro; its path prefix is
   * stripped from rule descriptions so expected strings do not depend on where it lives.
   */
  @TempDir Path dir;

  /** The status of each requirement of the log under the rules, with the rules that name it. */
  private TreeMap<String, String> check(List<String> log, String... rules) throws Exception {
    ReflectiveEventLog events = TestLogs.load(dir, log.toArray(new String[0]));
    // The collector gets the log's threw predicate, so it can tell which requests threw when it
    // derives requirements.
    ReflectiveEventCollector collector = ReflectiveEventCollector.make(events.getEvents(), events::threw);
    CoverageChecker checker =
        new CoverageChecker(ParsedRules.parse(List.of(TestLogs.write(dir, "r.pro", rules))), collector);
    TreeMap<String, String> statuses = new TreeMap<>();
    // Iterating every requirement the collector derived, not only those some rule names, is what
    // makes NOT_COVERED entries appear.
    for (Rule requirement : collector.rulesByKey.values()) {
      RuleCoverage coverage = checker.check(requirement);
      List<String> named = new ArrayList<>();
      // Only the directory and its separator are removed, so each entry keeps the rest of
      // describe() verbatim, for example 'partly covered by r.pro:1: -keepnames class a.Plugin {
      // *; }'.
      coverage.matchingRules.forEach(rule -> named.add(rule.describe().replace(dir + "/", "")));
      // Keys are kind, class and, for members, the signature, as in 'METHOD a.Plugin ***
      // run(int)'; values are the status plus a bracketed rule list only when some rule matched.
      statuses.put(
          requirement.kind + " " + requirement.className
              + (requirement.signature != null ? " " + requirement.signature : ""),
          coverage.status + (named.isEmpty() ? "" : " " + named));
    }
    return statuses;
  }

  @Test
  void coveredPartlyCoveredAndNotCovered() throws Exception {
    // a.Other has no rule and comes out NOT_COVERED with no list; the method event logs no return
    // type, so its signature uses ***; the field was logged as long while the rule names int id.
    TreeMap<String, String> statuses =
        check(
            List.of(
                "{'event':'CLASS_FOR_NAME','args':['a.Plugin']}",
                "{'event':'CLASS_GET_DECLARED_METHOD','class':'a.Plugin','member':'run','parameters':['int']}",
                "{'event':'CLASS_GET_DECLARED_FIELD','class':'a.Model','member':'id','type':'long'}",
                "{'event':'CLASS_FOR_NAME','args':['a.Other']}"),
            "-keepnames class a.Plugin { *; }",
            "-keepclassmembers class a.Plugin { void run(int); }",
            "-keep class a.Model { int id; }");
    assertEquals(
        "{CLASS a.Other=NOT_COVERED, "
            + "CLASS a.Plugin=PARTLY_COVERED [partly covered by r.pro:1: -keepnames class a.Plugin { *; },"
            + " partly covered by r.pro:2: -keepclassmembers class a.Plugin { void run(int); }], "
            + "FIELD a.Model long id=PARTLY_COVERED [partly covered by r.pro:3: -keep class a.Model { int id; }], "
            + "METHOD a.Plugin *** run(int)=PARTLY_COVERED [partly covered by r.pro:1: -keepnames class a.Plugin { *; },"
            + " partly covered by r.pro:2: -keepclassmembers class a.Plugin { void run(int); }]}",
        statuses.toString());
    // A run(...) spec with return type *** matches run(int) whatever it returns, and under -keep
    // the METHOD requirement counts as COVERED.
    assertEquals(
        "COVERED [partly covered by r.pro:1: -keep class a.Plugin { *** run(...); }]",
        check(
                List.of("{'event':'CLASS_GET_DECLARED_METHOD','class':'a.Plugin','member':'run','parameters':['int']}"),
                "-keep class a.Plugin { *** run(...); }")
            .get("METHOD a.Plugin *** run(int)"));
    // A * member spec keeps constructors too, but -keepnames keeps only their names.
    TreeMap<String, String> constructors =
        check(
            List.of(
                "{'event':'CLASS_GET_DECLARED_CONSTRUCTOR','class':'a.Cart','parameters':['java.lang.String','long']}",
                "{'event':'CLASS_GET_DECLARED_CONSTRUCTORS','class':'a.Item'}",
                "{'event':'CLASS_GET_CONSTRUCTOR','class':'a.Box','parameters':[]}"),
            "-keep class a.Cart { *; }",
            "-keep class a.Item { *; }",
            "-keepnames class a.Box { *; }");
    // Keeps only the status word before the first space and drops the rule list.
    constructors.replaceAll((requirement, status) -> status.split(" ")[0]);
    // getDeclaredConstructors adds an ALL_CONSTRUCTORS requirement beside CLASS; both of a.Box's
    // entries stay PARTLY_COVERED under its -keepnames rule.
    assertEquals(
        "{ALL_CONSTRUCTORS a.Item=COVERED, CLASS a.Box=PARTLY_COVERED, CLASS a.Cart=COVERED, "
            + "CLASS a.Item=COVERED, CONSTRUCTOR a.Box <init>()=PARTLY_COVERED, "
            + "CONSTRUCTOR a.Cart <init>(java.lang.String,long)=COVERED}",
        constructors.toString());
  }

  @Test
  void classTypesSupertypesAndModifiersComeFromTheLog() throws Exception {
    // The getSuperclass events chain a.Dog to a.Animal to a.Base, and the flag event records that
    // a.Dog is not an interface. No CLASS a.Dog key appears in the result because none of these
    // events asks for the class itself.
    TreeMap<String, String> statuses =
        check(
            List.of(
                "{'event':'PROXY_NEW_PROXY_INSTANCE','args':['a.Api']}",
                "{'event':'CLASS_GET_SUPERCLASS','class':'a.Dog','results':['a.Animal']}",
                "{'event':'CLASS_GET_SUPERCLASS','class':'a.Animal','results':['a.Base']}",
                "{'event':'CLASS_FLAG','class':'a.Dog','property':'INTERFACE','results':[false]}",
                "{'event':'CLASS_GET_FIELDS','class':'a.Dog','results':[['int legs']]}",
                "{'event':'CLASS_GET_DECLARED_FIELDS','class':'a.Cat','results':[['int lives']]}",
                "{'event':'ATOMIC_FIELD_UPDATER_NEW_UPDATER','class':'a.Cat','member':'mood','type':'int'}"),
            "-keep interface * { <methods>; }",
            "-keep !interface * extends a.Base",
            "-keepclassmembers class * { public <fields>; volatile int mood; }");
    statuses.replaceAll((requirement, status) -> status.split(" ")[0]);
    // Dog is a class that extends Base through Animal. Cat has no known supertype, and
    // getDeclaredFields may return fields that are not public. Animal may be an interface.
    assertEquals(
        "{ALL_FIELDS a.Cat=PARTLY_COVERED, ALL_FIELDS a.Dog=COVERED, ALL_METHODS a.Api=COVERED, "
            + "CLASS a.Animal=PARTLY_COVERED, CLASS a.Api=COVERED, CLASS a.Base=PARTLY_COVERED, "
            + "FIELD a.Cat int mood=COVERED}",
        statuses.toString());
    // Adding a forName request gives a.Dog a CLASS requirement; its logged superclass chain and
    // false INTERFACE flag satisfy both parts of the negated-interface rule, so the status is
    // COVERED.
    assertEquals(
        "COVERED",
        check(
                List.of(
                    "{'event':'CLASS_GET_SUPERCLASS','class':'a.Dog','results':['a.Animal']}",
                    "{'event':'CLASS_GET_SUPERCLASS','class':'a.Animal','results':['a.Base']}",
                    "{'event':'CLASS_FLAG','class':'a.Dog','property':'INTERFACE','results':[false]}",
                    "{'event':'CLASS_FOR_NAME','args':['a.Dog']}"),
                "-keep !interface * extends a.Base")
            .get("CLASS a.Dog")
            .split(" ")[0]);
  }
}
