/*
 * Checks which requirements, as Rule objects, ReflectiveEventCollector derives from single events,
 * and how a collector built over a whole log sets requests that threw apart. The proposals helper
 * loads a one-line log and asks rulesFor for its only event. It renders each rule as kind and
 * class, then signature, type parameter, member list and owner where present. Each case therefore
 * compares as a list of strings in the order rulesFor returns them.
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

class ReflectiveEventCollectorTest {

  @TempDir Path dir;

  /** The proposals of the log's only event, as kind, class and member or type argument. */
  private List<String> proposals(String line) throws IOException {
    List<String> proposals = new ArrayList<>();
    for (Rule rule : ReflectiveEventCollector.rulesFor(TestLogs.load(dir, line).getEvents().get(0))) {
      proposals.add(
          rule.kind + " " + rule.className
              + (rule.signature != null ? " " + rule.signature : "")
              + (rule.typeParameter != null ? " " + rule.typeParameter : "")
              + (rule.hasMembers ? " " + rule.members : "")
              + (rule.owner != null ? " owner " + rule.owner : ""));
    }
    return proposals;
  }

  @Test
  void proposalsByEventType() throws IOException {
    // A forName of java.lang.String yields no proposal at all.
    assertEquals(List.of(), proposals("{'event':'CLASS_FOR_NAME','args':['java.lang.String']}"));
    // The service type gets its methods kept and each other result gets its class and a
    // no-argument constructor; a.Service appearing among the results adds no constructor.
    assertEquals(
        List.of("CLASS a.Service", "ALL_METHODS a.Service", "CLASS a.Impl", "CONSTRUCTOR a.Impl <init>()"),
        proposals(
            "{'event':'SERVICE_LOADER_LOAD','class':'a.Service','results':['a.Service','a.Impl']}"));
    // Returned field strings are reduced to type and name: 'private' and the owner prefix
    // 'a.Model.' are dropped, and 'not a field()' is left out.
    assertEquals(
        List.of("ALL_FIELDS a.Model [int count, java.lang.String name]"),
        proposals(
            "{'event':'CLASS_GET_DECLARED_FIELDS','class':'a.Model',"
                + "'results':[['private int count','java.lang.String a.Model.name','not a field()']]}"));
    // Each type argument of the generic superclass becomes a SIGNATURE requirement on a.Items;
    // a.Item also gets GENERIC_SUPERTYPE, java.lang.String does not.
    assertEquals(
        List.of(
            "SIGNATURE a.Items a.Item",
            "GENERIC_SUPERTYPE a.Item",
            "SIGNATURE a.Items java.lang.String"),
        proposals(
            "{'event':'CLASS_GET_GENERIC_SUPERCLASS','class':'a.Items',"
                + "'results':['a.Base<a.Item, java.lang.String>']}"));
    // The method is required with its logged type and empty parameters, and the bound a.Row of the
    // wildcard gets GENERIC_SUPERTYPE.
    assertEquals(
        List.of("METHOD a.Dao java.util.List load()", "GENERIC_SUPERTYPE a.Row"),
        proposals(
            "{'event':'METHOD_GET_GENERIC_RETURN_TYPE','class':'a.Dao','member':'load',"
                + "'type':'java.util.List','parameters':[],'results':['java.util.List<? extends a.Row>']}"));
    // a.Msgs and a.Msgs_fr carry the bundle as owner; a.MsgsX, without the underscore, has none.
    assertEquals(
        List.of("CLASS a.Msgs owner a.Msgs", "CONSTRUCTOR a.Msgs <init>() owner a.Msgs",
            "CLASS a.Msgs_fr owner a.Msgs", "CONSTRUCTOR a.Msgs_fr <init>() owner a.Msgs",
            "CLASS a.MsgsX", "CONSTRUCTOR a.MsgsX <init>()"),
        proposals(
            "{'event':'RESOURCE_BUNDLE_GET_BUNDLE','bundle':'a.Msgs',"
                + "'results':['a.Msgs','a.Msgs_fr','a.MsgsX']}"));
  }

  @Test
  void annotationQueriesKeepTheTypesTheyReturned() throws IOException {
    // A presence check that returned false proposes nothing.
    assertEquals(
        List.of(),
        proposals("{'event':'FIELD_IS_ANNOTATION_PRESENT','class':'a.B','member':'f','results':[false]}"));
    // Proposes the field and its class, the annotation type with its methods, and the class from
    // the 'class:a.Adapter' result with a no-argument constructor.
    assertEquals(
        List.of(
            "CLASS a.B",
            "FIELD a.B *** f",
            "CLASS a.Json",
            "ALL_METHODS a.Json",
            "CLASS a.Adapter",
            "CONSTRUCTOR a.Adapter <init>()"),
        proposals(
            "{'event':'FIELD_GET_ANNOTATION','class':'a.B','member':'f','annotation':'a.Json',"
                + "'results':['class:a.Adapter']}"));
    assertEquals(
        List.of("CLASS a.B", "CLASS a.Json", "ALL_METHODS a.Json"),
        proposals("{'event':'CLASS_GET_ANNOTATIONS','class':'a.B','results':['interface:a.Json']}"));
  }

  @Test
  void requestsThatThrewAreKeptUnlessOtherRequestsCoverThem() throws IOException {
    // a.B both returned and threw, a.C only threw, and the getSimpleName request on a.Outer$In
    // threw.
    ReflectiveEventLog log =
        TestLogs.load(
            dir,
            "{'event':'CLASS_FOR_NAME','args':['a.B'],'outcome':'returned'}",
            "{'event':'CLASS_FOR_NAME','args':['a.B'],'outcome':'threw'}",
            "{'event':'CLASS_FOR_NAME','args':['a.C'],'outcome':'threw'}",
            "{'event':'CLASS_GET_NAME','class':'a.Outer$In','property':'SIMPLE_NAME','outcome':'threw'}");
    ReflectiveEventCollector collector = ReflectiveEventCollector.make(log.getEvents(), log::threw);
    List<ReflectiveEvent> events = log.getEvents();
    // The threw request for a.B is not an optional probe, because a returned request for a.B
    // exists.
    assertEquals(List.of(events.get(2), events.get(3)), collector.optionalProbes);
    // Only a.B gets requirements; neither probe contributes any.
    assertEquals(List.of("a.B"), collector.rulesByClass.keySet().stream().toList());
    // What threw is not recorded as a fact, so it needs no attribute either.
    assertEquals(List.of(), collector.classNameEvents);
  }
}
