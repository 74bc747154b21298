/*
 * Turns JSON into recording rules, sampling configs and simple value maps. parseRule picks either
 * a single Trigger or a two-trigger Transaction. Both trigger paths, and parseConditionRules,
 * share parseParams, which builds one Param per entry through parseParam. They also share
 * inferEventType, which derives the event kind from the param types present. Missing required keys
 * raise JSONException from org.json, while parseBooleanMap and parseIntList swallow it and return
 * what they had read.
 */
package app.recording.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleParser {

    /**
     * Both the property name and the operator must resolve, or the entry is rejected. The strings
     * array is required but may be empty, which gives a param with no values.
     */
    static Param parseParam(JSONObject json) throws JSONException {
        String typeName = json.getString("name");
        String operatorName = json.getString("operator");
        JSONArray strings = json.getJSONArray("strings");

        Param.ParamType paramType = Param.ParamType.fromKey(typeName);
        Operator.OperatorType operatorType = Operator.OperatorType.fromName(operatorName);

        if (paramType == null || operatorType == null) {
            throw new JSONException("Param type or operator type cannot be found");
        }

        // Click selectors are parsed here into step lists, one list per string, in order; every
        // other type keeps its raw strings.
        if (paramType == Param.ParamType.CLICK_SELECTOR) {
            List<List<Selector.SelectorStep>> selectorParts = new ArrayList<>();
            for (int i = 0; i < strings.length(); i++) {
                String selectorStr = strings.getString(i);
                List<Selector.SelectorStep> parts = Selector.parseSelector(selectorStr);
                selectorParts.add(parts);
            }
            return new SelectorParam(paramType, operatorType, selectorParts);
        } else {
            List<String> stringVals = new ArrayList<>();
            for (int i = 0; i < strings.length(); i++) {
                stringVals.add(strings.getString(i));
            }
            return new StringParam(paramType, operatorType, stringVals);
        }
    }

    /**
     * Both triggers reuse the enclosing rule's uuid and once-only flag, and each needs its own
     * params array; a missing startTrigger or endTrigger throws.
     */
    static Transaction parseTransaction(String uuid, boolean onlyMatchOnce, JSONObject json) throws JSONException {
        JSONObject startTriggerJson = json.getJSONObject("startTrigger");
        Trigger startTrigger = parseTrigger(uuid, onlyMatchOnce, startTriggerJson);

        JSONObject endTriggerJson = json.getJSONObject("endTrigger");
        Trigger endTrigger = parseTrigger(uuid, onlyMatchOnce, endTriggerJson);

        return new Transaction(uuid, onlyMatchOnce, startTrigger, endTrigger);
    }

    /**
     * Starts at DEFAULT and lets each recognised key overwrite it, so the last matching key
     * visited wins. Because the order follows the HashMap, params holding both CLICK_TEXT and TEXT
     * may yield CLICKED or ELEMENT_VISIBLE_TEXT. An empty map, or one with only other types, stays
     * DEFAULT.
     */
    static Trigger.EventType inferEventType(Map<Param.ParamType, Param> params) {
        Trigger.EventType eventType = Trigger.EventType.DEFAULT;
        for (Param.ParamType type : params.keySet()) {
            switch (type) {
                case CLICK_TEXT:
                case CLICK_SELECTOR:
                    eventType = Trigger.EventType.CLICKED;
                    break;

                case TEXT:
                    eventType = Trigger.EventType.ELEMENT_VISIBLE_TEXT;
                    break;

                case TAG:
                case CLASS:
                case ID:
                case SELECTOR:
                    eventType = Trigger.EventType.ELEMENT_VISIBLE_VIEW;
            }
        }

        return eventType;
    }

    /**
     * The map is keyed by property, so two entries for the same property keep only the later one;
     * one bad entry fails the whole trigger.
     */
    static Map<Param.ParamType, Param> parseParams(JSONObject json) throws JSONException {
        Map<Param.ParamType, Param> params = new HashMap<>();

        JSONArray paramsArray = json.getJSONArray("params");
        for (int j = 0; j < paramsArray.length(); j++) {
            JSONObject paramJson = paramsArray.getJSONObject(j);
            Param param = parseParam(paramJson);
            params.put(param.getProperty(), param);
        }
        return params;
    }

    /**
     * The event kind is not read from the JSON but derived from the params present.
     */
    static Trigger parseTrigger(String uuid, boolean onlyMatchOnce, JSONObject json) throws JSONException {
        Map<Param.ParamType, Param> params = parseParams(json);
        Trigger.EventType eventType = inferEventType(params);

        return new Trigger(uuid, onlyMatchOnce, params, eventType);
    }

    public static RecordingRule parseRule(JSONObject jsonRule) throws JSONException {
        String uuid = jsonRule.getString("uuid");
        boolean onlyMatchOnce = jsonRule.getBoolean("onlyMatchOnce");

        JSONObject jsonTrigger = jsonRule.optJSONObject("trigger");
        JSONObject jsonTransaction = jsonRule.optJSONObject("transaction");

        // A trigger wins when both keys exist; with neither, the caller gets null rather than an
        // exception.
        if (jsonTrigger != null) {
            return parseTrigger(uuid, onlyMatchOnce, jsonTrigger);
        } else if (jsonTransaction != null) {
            return parseTransaction(uuid, onlyMatchOnce, jsonTransaction);
        } else {
            return null;
        }
    }

    /**
     * samplingRate is required, yet without a rules array the whole config is dropped and null is
     * returned.
     */
    public static SamplingConfig parseSampling(JSONObject jsonSampling) throws JSONException {
        int samplingRate = jsonSampling.getInt("samplingRate");
        JSONArray jsonRules = jsonSampling.optJSONArray("rules");

        if (jsonRules != null) {
            List<ConditionalRule> rules = parseConditionRules(jsonRules);
            return new SamplingConfig(samplingRate, rules);
        }

        return null;
    }

    /**
     * Throws when the key is absent rather than falling back to a default.
     */
    public static Double parseRecordingThreshold(JSONObject json) throws JSONException {
        return json.getDouble("recordingConditionThreshold");
    }

    public static Map<String, Boolean> parseBooleanMap(JSONObject json) {
        Map<String, Boolean> map = new HashMap<>();
        if (json != null) {
            // The first value that is not a boolean ends the loop, keeping only the keys read
            // before it; null input gives an empty map.
            try {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.getBoolean(key));
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        return map;
    }

    public static List<ConditionalRule> parseConditionRules(JSONArray jsonRules) throws JSONException {
        List<ConditionalRule> rules = new ArrayList<>();
        // A null array yields an empty list, but any rule missing uuid, trigger or type aborts the
        // entire list.
        if (jsonRules != null) {
            for (int i = 0; i < jsonRules.length(); i++) {
                JSONObject jsonRule = jsonRules.getJSONObject(i);
                String uuid = jsonRule.getString("uuid");
                JSONObject jsonTrigger = jsonRule.getJSONObject("trigger");
                String typeName = jsonRule.getString("type");
                ConditionalRule.ConditionType type = ConditionalRule.ConditionType.fromName(typeName);

                Map<Param.ParamType, Param> params = parseParams(jsonTrigger);
                Trigger.EventType eventType = inferEventType(params);

                rules.add(new ConditionalRule(uuid, params, eventType, type));
            }
        }
        return rules;
    }

    public static List<Integer> parseIntList(JSONArray jsonArray) {
        List<Integer> list = new ArrayList<>();
        if (jsonArray != null) {
            // Stops at the first element that is not an integer, so [1, 2, "x", 4] gives [1, 2];
            // null gives an empty list.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getInt(i));
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        return list;
    }
}
