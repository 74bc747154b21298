/*
 * Param backed by a caller-supplied string list, stored without copying; it returns a fresh empty
 * chain list, so chain-based click matching never succeeds for it.
 */
package app.recording.rules;

import app.recording.rules.Operator.OperatorType;
import app.recording.rules.Selector.SelectorStep;

import java.util.ArrayList;
import java.util.List;

public class StringParam extends Param {
  private final List<String> values;

  public StringParam(ParamType property, OperatorType operator,
      List<String> values) {
    super(property, operator);
    this.values = values;
  }

  @Override
  List<String> getValues() {
    return this.values;
  }

  @Override
  List<List<SelectorStep>> getSelectorChains() {
    return new ArrayList<List<SelectorStep>>();
  }
}
