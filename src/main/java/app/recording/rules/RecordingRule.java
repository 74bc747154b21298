/*
 * Base type that RuleParser returns a Trigger or a Transaction as, holding the rule id and the
 * once-only flag.
 */
package app.recording.rules;

import com.logrocket.core.Session;

import java.util.Map;

public abstract class RecordingRule {
    public enum RuleType {
        TRIGGER,
        TRANSACTION
    }

    String uuid;
    boolean onlyMatchOnce;

    public String getUuid()
    {
        return this.uuid;
    }

    public boolean getOnlyMatchOnce() {
        return this.onlyMatchOnce;
    }

    /**
     * The base class holds no per-session state, so pending transaction data comes in through the
     * map argument.
     */
    public abstract boolean matches(Trigger.EventType eventType,
                                    Session session,
                                    Object event,
                                    Map<String, Long> pendingTransactions);
}
