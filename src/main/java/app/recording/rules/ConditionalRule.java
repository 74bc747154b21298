/*
 * Trigger that also carries a ConditionType label, which callers read through getType. The
 * constructor always passes false for onlyMatchOnce, and the matching logic is inherited unchanged
 * from Trigger.
 */
package app.recording.rules;

import app.recording.rules.Param.ParamType;

import java.util.Map;

public class ConditionalRule extends Trigger {
  public enum ConditionType {
    HREF, MESSAGE, NESTED_CLICK, NETWORK_REQUEST, VISIBLE_ELEMENT,
    CUSTOM_EVENT, SESSION_DURATION;

    /**
     * Names must match exactly as written in camelCase; any other string, including a differently
     * cased one, returns null.
     */
    public static ConditionType fromName(String name) {
      switch (name) {
        case "message":
          return MESSAGE;
        case "visibleElement":
          return VISIBLE_ELEMENT;
        case "nestedClick":
          return NESTED_CLICK;
        case "networkRequest":
          return NETWORK_REQUEST;
        case "customEvent":
          return CUSTOM_EVENT;
        case "href":
          return HREF;
        case "sessionDuration":
          return SESSION_DURATION;
      }

      return null;
    }
  }

  private final ConditionType type;

  public ConditionalRule(String uuid, Map<ParamType, Param> filters,
      EventType eventType, ConditionType type) {
    super(uuid, false, filters, eventType);
    this.type = type;
  }

  public ConditionType getType() {
    return this.type;
  }

}
