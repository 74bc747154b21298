/*
 * Single-event rule: an event matches when its EventType equals the configured one and every
 * filter applicable to its kind passes. filtersFor picks the configured filters whose property is
 * in EventMatcher's set for protoEnum. matches casts the event according to the EventType and
 * hands each filter to the matching EventMatcher method.
 */
package app.recording.rules;

import android.view.View;

import com.google.protobuf.q0_2;
import com.logrocket.core.t_2;

import capture.proto.ClickEventData;
import app.recording.rules.Param.ParamType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Trigger extends RecordingRule {

  public Trigger(String uuid, boolean onlyMatchOnce,
      Map<ParamType, Param> filters, EventType eventType) {
    this.uuid = uuid;
    this.onlyMatchOnce = onlyMatchOnce;
    this.filters = filters;
    this.eventType = eventType;
  }

  Map<ParamType, Param> filters;
  EventType eventType;

  // ELEMENT_VISIBLE_VIEW: View is the object
  // ELEMENT_VISIBLE_TEXT: Text is the object
  // CLICKED: ClickEventPayload is the object
  // DEFAULT: a protobuf builder is the object, its kind given by protoEnum
  public enum EventType {
    ELEMENT_VISIBLE_VIEW, ELEMENT_VISIBLE_TEXT, CLICKED, DEFAULT
  }

  @Override
  public boolean matches(EventType type, t_2 protoEnum, Object event,
      Map<String, Long> pendingTransactions) {
    List<Param> parameters = filtersFor(protoEnum);
    EventType eventType = getEventType();
    if (type != eventType) {
      return false;
    }

    // With no applicable filter the trigger never matches, so an empty filter map matches nothing;
    // a null event also fails.
    if (parameters.isEmpty() || event == null) {
      return false;
    }

    // Filters are ANDed: the first one that fails ends the loop with false.
    for (Param param : parameters) {
      if (eventType == EventType.DEFAULT) {
        boolean result = EventMatcher.matchesEvent(protoEnum, param,
            (q0_2.a_2) event);
        if (!result) {
          return false;
        }
      }

      if (eventType == EventType.ELEMENT_VISIBLE_VIEW) {
        boolean result = EventMatcher.matchesView(param, (View) event);
        if (!result) {
          return false;
        }
      }

      if (eventType == EventType.ELEMENT_VISIBLE_TEXT) {
        boolean result = EventMatcher.matchesText(param, (String) event);
        if (!result) {
          return false;
        }
      }

      if (eventType == EventType.CLICKED) {
        boolean result = EventMatcher.matchesClick(param,
            (ClickEventData.ClickEventPayload) event);
        if (!result) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * filtersFor uses protoEnum for every EventType; result order follows HashSet iteration, which
   * does not matter because all filters must pass.
   */
  List<Param> filtersFor(t_2 protoEnum) {
    List<Param> results = new ArrayList<>();
    Set<ParamType> fields = EventMatcher.fieldsFor(protoEnum);

    if (fields != null) {
      for (ParamType property : fields) {
        Param value = getFilter(property);
        if (value != null) {
          results.add(value);
        }
      }
    }
    return results;
  }

  /**
   * Returns null for an unconfigured property, and filtersFor skips those.
   */
  public Param getFilter(ParamType property) {
    return filters.get(property);
  }

  public Trigger.EventType getEventType() {
    return eventType;
  }
}
