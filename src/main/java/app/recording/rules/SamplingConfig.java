package app.recording.rules;

import java.util.List;

/**
 * Groups conditional rules under a numeric id; the list is kept as passed, not copied.
 */
public class SamplingConfig {
  int id;
  List<ConditionalRule> triggers;

  SamplingConfig(int id, List<ConditionalRule> triggers) {
    this.id = id;
    this.triggers = triggers;
  }

  public List<ConditionalRule> getTriggers() {
    return this.triggers;
  }

  public int getId() {
    return this.id;
  }
}
