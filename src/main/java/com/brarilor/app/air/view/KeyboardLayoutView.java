/*
 * Inflates a ten-digit keypad with a delete key into this layout and collects the pressed digits
 * into a list. Each digit key appends its label, and the delete key removes the last entry.
 * getDatas exposes that same list. Key presses change only the list and no text in the view, so
 * readers have to query getDatas.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

import java.util.ArrayList;
import java.util.List;

public class KeyboardLayoutView extends LinearLayout {
    public TextView key1;
    public TextView key2;
    public TextView key3;
    public TextView key4;
    public TextView key5;
    public TextView key6;
    public TextView key7;
    public TextView key8;
    public TextView key9;
    public TextView key0;
    public RelativeLayout deleteKey;
    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * Indexed by digit value, matching the order in which the keys are added to keyboards below.
     */
    String[] digitLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private List<String> inputDigits;

    public KeyboardLayoutView(Context context) {
        super(context);
        initViews(context);
    }

    public KeyboardLayoutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KeyboardLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.keyboard_layout, this);
        key0 = root.findViewById(R.id.keyboard_0);
        key1 = root.findViewById(R.id.keyboard_1);
        key2 = root.findViewById(R.id.keyboard_2);
        key3 = root.findViewById(R.id.keyboard_3);
        key4 = root.findViewById(R.id.keyboard_4);
        key5 = root.findViewById(R.id.keyboard_5);
        key6 = root.findViewById(R.id.keyboard_6);
        key7 = root.findViewById(R.id.keyboard_7);
        key8 = root.findViewById(R.id.keyboard_8);
        key9 = root.findViewById(R.id.keyboard_9);
        deleteKey = root.findViewById(R.id.keyboard_x);
        inputDigits = new ArrayList<>();

        ArrayList<TextView> keyboards = new ArrayList<>();
        keyboards.add(key0);
        keyboards.add(key1);
        keyboards.add(key2);
        keyboards.add(key3);
        keyboards.add(key4);
        keyboards.add(key5);
        keyboards.add(key6);
        keyboards.add(key7);
        keyboards.add(key8);
        keyboards.add(key9);

        for (int i = 0; i < 10; i++) {
            // Copied to a final local so each listener keeps its own digit rather than the loop
            // counter.
            final int digit = i;
            TextView key = keyboards.get(i);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check allows an add while the size is 4 or less, so at most five digits
                    // are held: a sixth press finds size 5 and is ignored.
                    if (inputDigits.size() <= 4) {
                        inputDigits.add(digitLabels[digit]);
                    }
                }
            });
        }

        deleteKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete on an empty list does nothing.
                if (inputDigits.size() > 0) {
                    inputDigits.remove(inputDigits.size() - 1);
                }
            }
        });

        loadAnimations();
    }

    private void loadAnimations() {
        // Loads the keyboard_in and keyboard_out animations once at construction and keeps them in
        // the fields.
        this.inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_in);
        this.outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_out);
    }

    /**
     * Returns the live list itself, so later presses and deletes show up in a list already
     * returned, and changes a caller makes alter what the keys work on.
     */
    public List<String> getDatas(){return inputDigits;}
}
