// Replacement for the irr rating-prompt layout, which is not served. Shown only when its rule
// engine holds: it asks whether the user likes the app, then asks for a rating (yes) or for
// feedback (no), and reports the user's answer to its listeners before hiding.
package net.mediavrog.irr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.mediavrog.ruli.RuleEngine;

public class IrrLayout extends LinearLayout {

    public enum State {
        RATE,
        FEEDBACK
    }

    public interface OnUserActionListener {
        void onRate(Context context);

        void onFeedback(Context context);
    }

    public interface OnUserDecisionListener {
        void onAccept(Context context, State state);

        void onDismiss(Context context, State state);
    }

    private final TextView mQuestion;
    private State mState;
    private OnUserActionListener mActionListener;
    private OnUserDecisionListener mDecisionListener;

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);

        mQuestion = new TextView(context);
        mQuestion.setText("Do you like this app?");
        addView(mQuestion);

        Button yes = new Button(context);
        yes.setText("Yes");
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        addView(yes);

        Button no = new Button(context);
        no.setText("No");
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        addView(no);
    }

    public void setRuleEngine(RuleEngine ruleEngine) {
        setVisibility(ruleEngine.evaluate() ? VISIBLE : GONE);
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        mActionListener = listener;
    }

    public void setOnUserDecisionListener(OnUserDecisionListener listener) {
        mDecisionListener = listener;
    }

    private void answer(boolean yes) {
        if (mState == null) {
            mState = yes ? State.RATE : State.FEEDBACK;
            mQuestion.setText(yes ? "Would you rate it in the store?" : "Would you tell us what to improve?");
            return;
        }

        setVisibility(GONE);
        if (!yes) {
            mDecisionListener.onDismiss(getContext(), mState);
            return;
        }
        mDecisionListener.onAccept(getContext(), mState);
        if (mState == State.RATE) {
            mActionListener.onRate(getContext());
        } else {
            mActionListener.onFeedback(getContext());
        }
    }
}
