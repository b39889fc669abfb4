package com.zalrebex.zangi;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * A countdown that writes the seconds left (followed by the suffix) into a text view on every
 * tick and, when it runs out, hands the stage it was started for to onTimerFinished.
 */
public abstract class CallbackCountDownTimer extends CountDownTimer {
    private final Object stage;
    private final TextView textView;
    private final String suffix;

    public CallbackCountDownTimer(Object stage, long millisInFuture, long countDownInterval, TextView textView, String suffix) {
        super(millisInFuture, countDownInterval);
        this.stage = stage;
        this.textView = textView;
        this.suffix = suffix;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (textView != null) {
            textView.setText(String.valueOf(millisUntilFinished / 1000) + suffix);
        }
    }

    @Override
    public void onFinish() {
        if (textView != null) {
            textView.setText("0" + suffix);
        }
        onTimerFinished(stage);
    }

    public abstract void onTimerFinished(Object stage);
}
