package app.recording.rules;

import java.util.List;

/**
 * Groups conditional rules with their sampling rate; the list is kept as passed, not copied.
 */
public class SamplingConfig {
  int samplingRate;
  List<ConditionalRule> triggers;

  SamplingConfig(int samplingRate, List<ConditionalRule> triggers) {
    this.samplingRate = samplingRate;
    this.triggers = triggers;
  }

  public List<ConditionalRule> getTriggers() {
    return this.triggers;
  }

  public int getSamplingRate() {
    return this.samplingRate;
  }
}
