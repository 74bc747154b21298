/*
 * Describes one rule filter: which event property to read and which operator to apply, with the
 * comparison data supplied by a subclass. StringParam supplies string values and SelectorParam
 * supplies parsed selector chains, and each returns an empty list from the other accessor.
 * ParamType names the properties and maps configuration keys onto them.
 */
package app.recording.rules;

import app.recording.rules.Operator.OperatorType;
import app.recording.rules.Selector.SelectorStep;

import java.util.List;

public abstract class Param {
  public Param(ParamType property, OperatorType operator) {
    this.property = property;
    this.operator = operator;
  }

  abstract List<String> getValues();

  abstract List<List<SelectorStep>> getSelectorChains();

  private final ParamType property;

  private final OperatorType operator;

  OperatorType getOperator() {
    return operator;
  }

  ParamType getProperty() {
    return property;
  }

  /**
   * The first six are network properties: REQUEST_BODY belongs to RequestEvent and the rest to
   * ResponseEvent, matching the sets in EventMatcher. SESSION_DURATION appears in none of those
   * sets, so filtersFor never selects it.
   */
  enum ParamType {
     DURATION(ValueType.DOUBLE),
     METHOD(ValueType.STRING),
     RESPONSE_BODY(ValueType.STRING),
     REQUEST_BODY(ValueType.STRING),
     STATUS(ValueType.INTEGER),
     URL(ValueType.STRING),

    // LogEvent
     MESSAGE_TEXT(ValueType.STRING),
     LOG_TYPE(ValueType.STRING),

    // FlatViewCapture
     TEXT(ValueType.STRING),
     SELECTOR(ValueType.STRING),
     TAG(ValueType.STRING),
     CLASS(ValueType.STRING),
     ID(ValueType.STRING),

    // TouchEvent
     CLICK_SELECTOR(ValueType.STRING),
     CLICK_TEXT(ValueType.STRING),

    // CustomEvent
     EVENT_NAME(ValueType.STRING),

    // ReduxAction
     REDUX_ACTION(ValueType.STRING),

    // ActivityLifecycleEvent
     HREF(ValueType.STRING),
     SESSION_DURATION(ValueType.STRING);

     ParamType(ValueType type) {

     }

    /**
     * Keys are matched exactly and case-sensitively, mixing snake_case and camelCase forms as
     * listed, so "Duration" or any unknown key returns null.
     */
    public static ParamType fromKey(String name) {
      switch (name) {
        case "duration":
          return DURATION;
        case "status":
          return STATUS;
        case "method":
          return METHOD;
        case "url":
          return URL;
        case "request_body":
          return REQUEST_BODY;
        case "response_body":
          return RESPONSE_BODY;
        case "logType":
          return LOG_TYPE;
        case "messageText":
          return MESSAGE_TEXT;
        case "text":
          return TEXT;
        case "selector":
          return SELECTOR;
        case "clickSelector":
          return CLICK_SELECTOR;
        case "clickText":
          return CLICK_TEXT;
        case "class":
          return CLASS;
        case "tag":
          return TAG;
        case "id":
          return ID;
        case "event_name":
          return EVENT_NAME;
        case "action":
          return REDUX_ACTION;
        case "href":
          return HREF;
        case "sessionDuration":
          return SESSION_DURATION;
      }

      return null;
    }
  }

  enum ValueType {
    DOUBLE, STRING, INTEGER
  }
}
