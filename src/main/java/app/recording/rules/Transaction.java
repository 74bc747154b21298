/*
 * Matches a two-step sequence, a start trigger followed by a completing trigger, with progress
 * shared through pendingTransactions under this rule's uuid.
 */
package app.recording.rules;

import com.logrocket.core.t_2;

import util.Clock;

import java.util.Map;

public class Transaction extends RecordingRule {

  Trigger first;
  Trigger second;

  public Transaction(String uuid, boolean onlyMatchOnce, Trigger first,
      Trigger second) {
    this.uuid = uuid;
    this.onlyMatchOnce = onlyMatchOnce;
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean matches(Trigger.EventType type, t_2 protoEnum, Object event,
      Map<String, Long> pendingTransactions) {
    // Track the time at which we began this transaction.
    if (first.matches(type, protoEnum, event, pendingTransactions)) {
      // A repeated start overwrites the earlier time. Because second is checked on the same event,
      // one event matching both triggers completes at once.
      pendingTransactions.put(uuid, Clock.now());
    }

    if (!pendingTransactions.containsKey(uuid)) {
      return false;
    }

    boolean complete = second.matches(type, protoEnum, event,
        pendingTransactions);

    // For request events, we don't remove the saved entry.
    if (complete && protoEnum != t_2.RequestEvent) {
      pendingTransactions.remove(uuid);
    }

    return complete;
  }
}
