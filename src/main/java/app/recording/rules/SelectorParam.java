/*
 * Param whose comparison data is a list of parsed selector chains, consumed by
 * EventMatcher.matchesClick; its value list is always a fresh empty list, so value-based matchers
 * find nothing to compare.
 */
package app.recording.rules;

import app.recording.rules.Operator.OperatorType;
import app.recording.rules.Selector.SelectorStep;

import java.util.ArrayList;
import java.util.List;

public class SelectorParam extends Param {

  List<List<SelectorStep>> selectorChains;

  public SelectorParam(ParamType property, OperatorType operator,
      List<List<SelectorStep>> selectorChains) {
    super(property, operator);
    this.selectorChains = selectorChains;
  }

  @Override
  List<List<SelectorStep>> getSelectorChains() {
    return selectorChains;
  }

  @Override
  List<String> getValues() {
    return new ArrayList<String>();
  }
}
