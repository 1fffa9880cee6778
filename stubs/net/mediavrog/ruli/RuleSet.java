// Replacement for the ruli rule library, which is not served: rules joined by AND or OR.
package net.mediavrog.ruli;

import java.util.ArrayList;
import java.util.List;

public class RuleSet implements Rule {

    public enum Mode {
        AND,
        OR
    }

    private final Mode mMode;
    private final List<Rule> mRules;

    private RuleSet(Mode mode, List<Rule> rules) {
        mMode = mode;
        mRules = rules;
    }

    @Override
    public boolean evaluate() {
        for (Rule rule : mRules) {
            if (rule.evaluate() == (mMode == Mode.OR)) {
                return mMode == Mode.OR;
            }
        }
        return mMode == Mode.AND;
    }

    public static class Builder {
        private final Mode mMode;
        private final List<Rule> mRules = new ArrayList<>();

        public Builder(Mode mode) {
            mMode = mode;
        }

        public Builder addRule(Rule rule) {
            mRules.add(rule);
            return this;
        }

        public RuleSet build() {
            return new RuleSet(mMode, mRules);
        }
    }
}
