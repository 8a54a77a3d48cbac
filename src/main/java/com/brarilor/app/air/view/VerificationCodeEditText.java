/*
 * VerificationCodeEditText is an EditText whose constructor installs a TextWatcher that forwards
 * each text change to a single listener. The listener is set later, so changes made before then
 * are dropped. Only onTextChanged does any work; the other two watcher callbacks are empty.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.VerificationCodeWatcher;

/**
 * The field of a pair code of CODE_LENGTH digits. It reports each change, and "completed" once the
 * code has all its digits.
 */
public class VerificationCodeEditText extends EditText {
    public static final int CODE_LENGTH = 4;
    private VerificationCodeWatcher.Listener listener;

    public VerificationCodeEditText(Context context) {
        this(context, null);
    }

    public VerificationCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener == null) return;
                listener.onVerificationCodeChanged(s, start, before, count);
                // Fires on every change that leaves exactly CODE_LENGTH characters, so replacing
                // one character of a full code reports completion again. Any character counts
                // toward the length.
                if (s.length() == CODE_LENGTH) listener.onVerificationCodeCompleted(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnVerificationCodeChangedListener(VerificationCodeWatcher.Listener listener) {
        this.listener = listener;
    }
}
