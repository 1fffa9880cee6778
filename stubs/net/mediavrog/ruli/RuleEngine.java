// Replacement for the ruli rule library, which is not served: holds when all its rules hold.
package net.mediavrog.ruli;

import java.util.List;

public class RuleEngine {
    private final List<Rule> mRules;

    public RuleEngine(List<Rule> rules) {
        mRules = rules;
    }

    public boolean evaluate() {
        for (Rule rule : mRules) {
            if (!rule.evaluate()) {
                return false;
            }
        }
        return true;
    }
}
