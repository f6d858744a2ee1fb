package com.ixsadex.connectors.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.events.EventContext.EventType;
import com.ixsadex.connectors.components.events.EventsReducer;
import com.ixsadex.connectors.components.processor.EmitterConfig;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProcessorFrameworkTest {

  @Test
  void reducesTheEventsOfEachObjectToTheOneThatMatters() {
    EventsReducer reducer = EventsReducer.create();
    reducer.reduceEvents(List.of(event("a", EventType.FULL_INDEX), event("a", EventType.PARTIAL_INDEX),
        event("b", EventType.PARTIAL_INDEX), event("c", EventType.FULL_INDEX), event("b", EventType.DELETE),
        event("d", EventType.UNKNOWN), event("e", EventType.NO_SUPPORTED), event("c", EventType.PARTIAL_INDEX)));
    List<String> kept = new ArrayList<>();
    reducer.processEvents(e -> kept.add(e.objectId() + "=" + e.type()));
    assertEquals(List.of("a=FULL_INDEX", "b=DELETE", "c=FULL_INDEX"), kept);
    reducer.relevantEvents().clear();
    reducer.reduceEvents(List.of(event("b", EventType.PARTIAL_INDEX)));
    assertEquals(1, reducer.relevantEvents().size());
  }

  @Test
  void runsTheProcessorOfTheStoredInputClassAndAnswersUnreadableInputWithAnError() {
    Processor<InitialInput> seed = new Processor<>() {
      @Override
      public FetchResult process(TypedEmitter emitter, InitialInput input) {
        emitter.emitCandidate(() -> candidate("seeded"));
        return emitter.newResult();
      }
    };
    ProcessorRunner runner = new ProcessorRunner(Set.of(seed), new EmitterConfig());
    List<Map<String, Object>> emitted = new ArrayList<>();
    runner.process(new ContentFetcher.FetchContext(new JobRunInfo("job"), null, emitted::add),
        new FetchInput(null, new HashMap<>(), new HashMap<>()));
    Map<String, Object> stored = new HashMap<>(Map.of("_input_type_", "com.example.Gone"));
    runner.process(new ContentFetcher.FetchContext(new JobRunInfo("job"), null, emitted::add),
        new FetchInput("old", stored, new HashMap<>()));
    assertEquals(List.of("candidate:seeded", "error:old"),
        emitted.stream().map(i -> i.get("type") + ":" + i.get("id")).collect(Collectors.toList()));
  }

  private static EventContext event(String id, EventType type) {
    return new EventContext() {
      @Override
      public EventType type() {
        return type;
      }

      @Override
      public String objectId() {
        return id;
      }

      @Override
      public TypedCandidate candidate() {
        return null;
      }
    };
  }

  private static TypedCandidate candidate(String id) {
    return new TypedCandidate() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public String parentId() {
        return null;
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return m -> { };
      }
    };
  }
}
