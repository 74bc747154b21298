/*
 * Converts a recorded event into one string and tests it against a Param's operator and values.
 * The static sets tell Trigger.filtersFor which filter properties apply to each event kind, and
 * Trigger.matches then sends each selected filter to matchesEvent, matchesView, matchesText or
 * matchesClick according to the trigger's EventType. The first three return true at once for ANY;
 * otherwise values are ORed, so any single matching value is enough and an empty value list fails.
 */
package app.recording.rules;

import android.view.View;

import com.google.protobuf.q0_2;
import com.logrocket.core.t_2;

import capture.proto.ActivityEventData;
import capture.proto.ClickEventData;
import app.rpc.FetchRequest;
import app.rpc.RequestLog;
import logs.LogEventData;
import redux.ReduxActionData;
import app.recording.rules.Operator.OperatorType;
import app.recording.rules.Selector.SelectorStep;
import text.ProtoStrings;
import telemetry.CustomEventData;
import util.ViewSelectors;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMatcher {

  /**
   * Each of the following sets is what fieldsFor returns for one event kind; filtersFor keeps only
   * the properties a rule actually configures, so a filter on a property outside the set is
   * ignored for that event.
   */
  static Set<Param.ParamType> requestFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.REQUEST_BODY);
    }
  };


  static Set<Param.ParamType> responseFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.DURATION);
      add(Param.ParamType.METHOD);
      add(Param.ParamType.RESPONSE_BODY);
      add(Param.ParamType.STATUS);
      add(Param.ParamType.URL);
    }
  };


  static Set<Param.ParamType> logFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.LOG_TYPE);
      add(Param.ParamType.MESSAGE_TEXT);
    }
  };

  static Set<Param.ParamType> domFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.TEXT);
      add(Param.ParamType.SELECTOR);
      add(Param.ParamType.TAG);
      add(Param.ParamType.CLASS);
      add(Param.ParamType.ID);
    }
  };

  static Set<Param.ParamType> clickFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.CLICK_SELECTOR);
      add(Param.ParamType.CLICK_TEXT);
    }
  };

  static Set<Param.ParamType> customFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.EVENT_NAME);
    }
  };

  static Set<Param.ParamType> reduxFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.REDUX_ACTION);
    }
  };

  static Set<Param.ParamType> hrefFields = new HashSet<Param.ParamType>() {
    {
      add(Param.ParamType.HREF);
    }
  };

  /**
   * Element 0 of the array is itself a JSON string holding an object whose integer "type" field
   * indexes back into the same array. Example: ["{\"type\":1}", "ADD_TODO"] gives type 1 and
   * returns "ADD_TODO"; malformed JSON, a missing field or an index past the end all end in the
   * empty string.
   */
  static String reduxActionName(String str) {
    try {
      JSONArray jsonArray = new JSONArray(str);
      JSONObject jsonObject = new JSONObject(jsonArray.getString(0));
      int type = jsonObject.getInt("type");
      return jsonArray.getString(type);
    } catch (JSONException exception) {
      return "";
    }
  }

  /**
   * Every extractor below returns the empty string for a property it does not serve, and the
   * operators then compare that empty string like any other input.
   */
  static String customEventName(Param.ParamType property,
      CustomEventData.CustomEventPayload payload) {
    return property == Param.ParamType.EVENT_NAME
        ? payload.getEventName() : "";
  }

  /**
   * Rebuilds the address from the activity payload by prefixing the https scheme to the host and
   * joining the path after a single slash.
   */
  static String hrefUrl(Param.ParamType property,
      ActivityEventData.ActivityEventPayload payload) {
    return property == Param.ParamType.HREF
        ? "https://" + payload.getHost() + "/" + payload.getPath() : "";
  }

  static String logValue(Param.ParamType property,
      LogEventData.LogEventPayload payload) {
    switch (property) {
      case LOG_TYPE:
        return payload.getLogType().toString();
      case MESSAGE_TEXT:
        // message is repeated field so an array of
        // messages is trimmed down to a single string
        return ProtoStrings.toText(payload.getMessage(0).getJson());
      default:
        return "";
    }
  }

  static String requestBodyValue(Param.ParamType property,
      FetchRequest.RequestBuilder payload) {
    return property == Param.ParamType.REQUEST_BODY
        ? ProtoStrings.toText(payload.getBody().getJson()) : "";
  }

  /**
   * Numeric fields become decimal strings so the GT, GTE, LT and LTE operators can parse them back
   * as doubles; METHOD uses the enum constant's name.
   */
  static String responseValue(Param.ParamType property,
      RequestLog.LogBuilder payload) {
    switch (property) {
      case DURATION:
        return String.valueOf(payload.getDuration());
      case METHOD:
        return payload.getMethod().name();
      case RESPONSE_BODY:
        return ProtoStrings.toText(payload.getBody().getJson());
      case STATUS:
        return String.valueOf(payload.getStatus());
      case URL:
        return payload.getUrl();
      default:
        return "";
    }
  }

  static String reduxActionValue(Param.ParamType property,
      ReduxActionData.ReduxActionPayload payload) {
    return property == Param.ParamType.REDUX_ACTION
        ? reduxActionName(payload.getAction().getJson()) : "";
  }

  /**
   * Any kind not listed returns null, which filtersFor treats as having no applicable filters.
   */
  static Set<Param.ParamType> fieldsFor(t_2 type) {
    switch (type) {
      case RequestEvent:
        return requestFields;
      case ResponseEvent:
        return responseFields;
      case LogEvent:
        return logFields;
      case FlatViewCapture:
        return domFields;
      case TouchEvent:
        return clickFields;
      case CustomEvent:
        return customFields;
      case ReduxAction:
        return reduxFields;
      case ActivityLifecycleEvent:
        return hrefFields;
      default:
        return null;
    }
  }

  static boolean matchesEvent(t_2 type, Param param,
      q0_2.a_2 payload) {
    List<String> paramValues = param.getValues();
    OperatorType operator = param.getOperator();
    // ANY passes before the payload is cast or read, so no extraction work happens for it.
    if (operator == OperatorType.ANY) {
      return true;
    }
    String input = "";

    // Here, what we want to do is implement a simple bit of ad-hoc
    // polymorphism, converting the input to each event into the same "input"
    // string which can be used by the operator.
    switch (type) {
      // FlatViewCapture, TouchEvent and any other kind have no case here, so input stays empty and
      // only comparisons that accept an empty string, such as CONTAINS with an empty value, can
      // succeed.
      case RequestEvent:
        input = requestBodyValue(param.getProperty(),
            (FetchRequest.RequestBuilder) payload);
        break;
      case ResponseEvent:
        input = responseValue(param.getProperty(), (RequestLog.LogBuilder) payload);
        break;
      case LogEvent:
        input = logValue(param.getProperty(), (LogEventData.LogEventPayload) payload);
        break;
      case CustomEvent:
        input = customEventName(param.getProperty(),
            (CustomEventData.CustomEventPayload) payload);
        break;
      case ReduxAction:
        input = reduxActionValue(param.getProperty(),
            (ReduxActionData.ReduxActionPayload) payload);
        break;
      case ActivityLifecycleEvent:
        input = hrefUrl(param.getProperty(),
            (ActivityEventData.ActivityEventPayload) payload);
        break;
    }

    // Example: operator EQ with values ["200", "404"] and a STATUS input of "404" fails on the
    // first value and matches on the second.
    for (String value : paramValues) {
      if (Operator.matches(operator, input, value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads one identifying string from the View through ViewSelectors according to the property;
   * TEXT and any other property leave input empty.
   */
  static boolean matchesView(Param param, View view) {
    List<String> paramValues = param.getValues();
    OperatorType operator = param.getOperator();
    if (operator == OperatorType.ANY) {
      return true;
    }

    String input = "";
    switch (param.getProperty()) {
      case SELECTOR:
        input = ViewSelectors.selectorOf(view);
        break;
      case CLASS:
        input = ViewSelectors.classNameOf(view);
        break;
      case TAG:
        input = ViewSelectors.tagOf(view);
        break;
      case ID:
        input = ViewSelectors.idOf(view);
        break;
    }

    for (String value : paramValues) {
      if (Operator.matches(operator, input, value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Compares the visible text directly; the param's property plays no part here.
   */
  static boolean matchesText(Param param, String text) {
    List<String> paramValues = param.getValues();
    OperatorType operator = param.getOperator();
    if (operator == OperatorType.ANY) {
      return true;
    }

    for (String value : paramValues) {
      if (Operator.matches(operator, text, value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Handles only CLICK_TEXT by value; every other property is matched by selector chain.
   */
  static boolean matchesClick(Param param, ClickEventData.ClickEventPayload click) {
    if (param.getProperty() == Param.ParamType.CLICK_TEXT) {
      String text = click.getClickText();
      // Empty click text never matches, even under ANY, because the operator is only consulted
      // once the text is non-empty.
      if (!text.isEmpty()) {
        for (String value : param.getValues()) {
          if (Operator.matches(param.getOperator(), text, value)) {
            return true;
          }
        }
      }
    } else {
      // The operator and values are ignored on this branch, and a StringParam supplies no chains,
      // so only a SelectorParam can match here.
      for (List<SelectorStep> chain : param.getSelectorChains()) {
        if (Selector.matchesChain(click.getPath(), chain)) {
          return true;
        }
      }
    }

    return false;
  }
}
