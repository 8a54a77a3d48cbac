/*
 * Builds a horizontal row of equally wide text tabs and marks one as selected through
 * View.setSelected, so the tab backgrounds and colour state lists can show the choice. The
 * constructor reads the text colours and tab labels from XML and hands them to setItems, which
 * rebuilds every child and stores each tab's position as a view tag. A click reads that tag,
 * notifies the registered OnButtonClickListener and then moves the selection.
 */
package com.brarilor.app.air.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilor.app.air.R;

import java.util.ArrayList;

public class GroupButton extends LinearLayout implements View.OnClickListener {

    /**
     * Shared by every tab: setTextColor pushes a new value to the existing children, and setItems
     * applies it to the ones it creates.
     */
    ColorStateList textColors;
    /**
     * Empty when the constructor passes it to setItems, so the group_btn_unit drawables are used
     * there.
     */
    ArrayList<Drawable> backgrounds = new ArrayList<>();
    int selectedIndex;

    public GroupButton(Context context) {
        this(context, null);
    }

    public GroupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text colour falls back to opaque white.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GroupButton);
        textColors = a.getColorStateList(R.styleable.GroupButton_tabTextColor);
        if (textColors == null) {
            textColors = ColorStateList.valueOf(0xffffffff);
        }

        // Any exception from reading or building the tabs, including the one setItems throws for
        // fewer than two values, is dropped and leaves the row without tabs.
        try {
            CharSequence[] values = a.getTextArray(R.styleable.GroupButton_tabValues);
            setItems(backgrounds, 0, values);
        } catch (Exception e) {
        }

        a.recycle();
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColor(ColorStateList states) {
        this.textColors = states;
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is cast to TextView, which matches the children that setItems adds.
            TextView childView = (TextView) getChildAt(i);
            childView.setTextColor(textColors);
        }
    }

    public void setTextColorRes(int colorRes) {
        ColorStateList colors = getResources().getColorStateList(colorRes);
        if (colors != null) {
            setTextColor(colors);
        }
    }

    public void setItems(ArrayList<Drawable> drawables, int selected, CharSequence... values) {

        // Needs at least two values. The check runs before removeAllViews, so a rejected call
        // keeps the current tabs.
        if (values.length < 2) throw new IllegalArgumentException("Only support tow or more tab values to show");

        removeAllViews();
        for (int i = 0; i < values.length; i++) {
            TextView textView = new TextView(getContext());
            // Zero width with weight 1 splits the row evenly.
            LinearLayout.LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            lp.leftMargin = 0;
            addView(textView, lp);
            textView.setText(values[i]);
            textView.setGravity(Gravity.CENTER);
            // With caller drawables, the first tab gets a new copy of drawables[0] and every later
            // tab a new copy of drawables[1], so no two tabs share one drawable's state. Without
            // them, the first, middle and last tabs get the unit_1, unit_2 and unit_3 resources.
            if (drawables != null && drawables.size() != 0) {
                if (i == 0) {
                    textView.setBackground(drawables.get(0).getConstantState().newDrawable());
                } else if (i == values.length - 1) {
                    textView.setBackground(drawables.get(1).getConstantState().newDrawable());
                } else {
                    textView.setBackground(drawables.get(1).getConstantState().newDrawable());
                }
            } else {
                if (i == 0) {
                    textView.setBackground(getResources().getDrawable(R.drawable.group_btn_unit_1));
                } else if (i == values.length - 1) {
                    textView.setBackground(getResources().getDrawable(R.drawable.group_btn_unit_3));
                } else {
                    textView.setBackground(getResources().getDrawable(R.drawable.group_btn_unit_2));
                }
            }

            textView.setTextColor(textColors);
            textView.setTextSize(13);
            textView.setTag(R.id.group_index, i);
            textView.setOnClickListener(this);
        }
        // Only 0, 1 or 2 are selected here; any other value leaves every tab unselected until a
        // click.
        if (selected == 0) {
            selectIndex(0);
        } else if (selected == 1) {
            selectIndex(1);
        } else if (selected == 2) {
            selectIndex(2);
        }
    }

    @Override
    public void onClick(View v) {
        // selectedIndex changes before the listener runs, but the selected look updates only after
        // the listener returns.
        Integer index = (Integer) v.getTag(R.id.group_index);
        selectedIndex = index;
        if (onButtonClickListener != null) {
            onButtonClickListener.onButtonClick(index, v);
        }
        selectIndex(selectedIndex);
    }

    OnButtonClickListener onButtonClickListener;

    private void selectIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (i == index) {
                childView.setSelected(true);
            } else {
                childView.setSelected(false);
            }
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener l) {
        this.onButtonClickListener = l;
    }

    public interface OnButtonClickListener {
        void onButtonClick(int index, View v);
    }
}
