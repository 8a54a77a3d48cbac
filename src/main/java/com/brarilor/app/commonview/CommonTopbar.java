/*
 * Builds a top bar view: a 44dp content frame holding a centred title, a left icon and a
 * right-aligned row of text actions, plus a 1dp divider at the bottom. The bar's top padding is
 * taken from the system window inset, so the content sits below the status bar. The styled
 * attributes title, titleColor and leftIcon are read once at construction, and the background
 * falls back to a colour resource when none is set. A tap on the left icon goes to a BackListener
 * if one is set, and otherwise finishes the hosting Activity. addActions rebuilds the action row
 * and reports taps by array index to an ActionListener, and enableActions and disableActions gate
 * those taps.
 */
package com.brarilor.app.commonview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DisplayUtil;
import unnamed.R;

public class CommonTopbar extends FrameLayout {

    private TextView titleView;
    private ImageView leftIconView;
    private LinearLayout actionContainer;
    private FrameLayout contentFrame;
    private BackListener backListener;
    /**
     * init always replaces this through setLeftType, so the default only matters before that call.
     */
    private LeftType leftType = LeftType.back;

    public enum LeftType {
        back,
        close,
        none,
        custom;

        /**
         * Returns 0 for none and custom, so setLeftType sets no built-in icon for them; for
         * custom, init sets the drawable after calling setLeftType.
         */
        @DrawableRes
        public int getIconRes() {
            switch (this) {
                case back:
                    return R.drawable.topbar_back;
                case close:
                    return R.drawable.topbar_x;
                default:
                    return 0;
            }
        }

    }

    public interface BackListener {
        void onBack();
    }

    public CommonTopbar(Context context) {
        this(context, null);
    }

    public CommonTopbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTopbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor chains here, and this one calls FrameLayout's four-argument constructor,
     * which exists only from API 21.
     */
    @TargetApi(21)
    public CommonTopbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,  Gravity.CENTER);
    }

    /**
     * XML layout attributes on children are ignored; every inflated child gets wrap-content size
     * centred in the bar.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return generateDefaultLayoutParams();
    }

    /**
     * Wrap-content width but full height, so the left icon and the action row span the whole 44dp
     * frame at the given edge.
     */
    protected LayoutParams createGravityParams(int gravity) {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                gravity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A missing id and an id of 0 are both treated as unset, so the bar is then reachable
        // through R.id.common_topbar_id.
        if (this.getId() == View.NO_ID || this.getId() == 0) {
            this.setId(R.id.common_topbar_id);
        }
    }

    private void init(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The top inset becomes top padding with the other sides set to 0, which pushes the
        // content frame below the status bar; the insets are consumed so they are not applied
        // again further down.
        ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                return insets.consumeSystemWindowInsets();
            }
        });

        // 15dp padding: the left icon gets 15dp on its left and 30dp on its right, and the action
        // row gets 15dp on each side.
        int contentPadding = DisplayUtil.dpToPx(getContext(), 15);

        titleView = new TextView(context);
        leftIconView = new ImageView(context);
        leftIconView.setPadding(contentPadding, 0, contentPadding + contentPadding, 0);
        actionContainer = new LinearLayout(context);
        actionContainer.setPadding(contentPadding, 0, contentPadding, 0);
        actionContainer.setGravity(Gravity.CENTER);

        contentFrame = new FrameLayout(context);
        contentFrame.setFitsSystemWindows(true);
        addView(contentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(getContext(), 44),
                Gravity.CENTER_VERTICAL));

        // FrameLayout children overlap, so the title is centred across the full bar width whatever
        // the icon and actions occupy.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        contentFrame.addView(titleView, layoutParams);
        contentFrame.addView(leftIconView, createGravityParams(Gravity.LEFT));
        contentFrame.addView(actionContainer, createGravityParams(Gravity.RIGHT));

        leftIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set listener always wins; otherwise the Activity is finished only when the
                // type is not none and the context is an Activity.
                if (backListener != null) {
                    backListener.onBack();
                } else if (leftType != LeftType.none && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER);

        View topSplit = new View(getContext());
        // Grey divider with alpha 0x33 out of 0xFF, about 20% opacity.
        topSplit.setBackgroundColor(0x33424242);
        LayoutParams splitParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(getContext(), 1), Gravity.BOTTOM);
        addView(topSplit, splitParams);

        // Read once here and recycled before the second attribute array is obtained.
        TypedArray arrTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonTopbar, defStyleAttr, defStyleRes);

        // If the attribute is absent this passes null, which leaves the title empty.
        setTitle(arrTypedArray.getString(R.styleable.CommonTopbar_title));

        ColorStateList titleColorStateList = arrTypedArray.getColorStateList(R.styleable.CommonTopbar_titleColor);
        if (titleColorStateList == null) {
            titleColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.common_topbar_title_color));
        }
        titleView.setTextColor(titleColorStateList);
        // The hint uses the same colours, so a default title set with setDefaultTitle looks the
        // same as a real one.
        titleView.setHintTextColor(titleView.getTextColors());

        if (arrTypedArray.hasValue(R.styleable.CommonTopbar_leftIcon)) {
            // a drawable reference resolves to its file path string; enum values are integers
            if (arrTypedArray.getType(R.styleable.CommonTopbar_leftIcon) == TypedValue.TYPE_STRING) {
                setLeftType(LeftType.custom);
                try {
                    // Falls back to topbar_back if no resource id resolves or if loading it
                    // throws.
                    int drawableRes = arrTypedArray.getResourceId(R.styleable.CommonTopbar_leftIcon, R.drawable.topbar_back);
                    leftIconView.setImageResource(drawableRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    leftIconView.setImageResource(R.drawable.topbar_back);
                }
            } else {
                // Integer codes: -1 gives none, 0 gives back, 1 gives close, and any other value
                // also gives back; for example, 1 shows topbar_x.
                int leftIconValue = arrTypedArray.getInt(R.styleable.CommonTopbar_leftIcon, 0);
                if (leftIconValue == -1) {
                    setLeftType(LeftType.none);
                } else if (leftIconValue == 0) {
                    setLeftType(LeftType.back);
                } else if (leftIconValue == 1) {
                    setLeftType(LeftType.close);
                } else {
                    setLeftType(LeftType.back);
                }
            }
        } else {
            // Without the attribute, a bar whose context is an Activity gets the back icon; any
            // other context gets none.
            setLeftType(context instanceof Activity ? LeftType.back : LeftType.none);
        }

        arrTypedArray.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.background,
                android.R.attr.colorPrimary});
        // Index 0 is android:background, the first entry of the array; the default background
        // colour is applied only when that attribute is missing.
        if (!a.hasValue(0)) {
            setBackgroundResource(R.color.common_topbar_background_color);
        }
        a.recycle();

    }

    public void setTitle(@StringRes int titleRes) {
        // Resolves the string resource through the view's context and sets it as the title text.
        setTitle(getContext().getString(titleRes));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setDefaultTitle(@StringRes int titleRes) {
        // Shown as a hint, so it appears only while no title text is set.
        titleView.setHint(titleRes);
    }

    public void setDefaultTitle(CharSequence title) {
        titleView.setHint(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }


    public void setLeftType(LeftType leftType) {
        this.leftType = leftType;
        leftIconView.setImageResource(leftType.getIconRes());
        if (this.leftType == LeftType.none) {
            // INVISIBLE hides the icon but still leaves it in the layout.
            leftIconView.setVisibility(INVISIBLE);
        } else {
            leftIconView.setVisibility(VISIBLE);
        }
    }

    public void addAction(String action, final ActionListener listener) {
        // Goes through addActions, so any existing actions are replaced by this single one, drawn
        // in the default action colour and reported as position 0.
        addActions(new String[]{action}, getResources().getColor(R.color.common_topbar_text_action_color), listener);
    }

    public void addActions(final String[] actions, int textColor, final ActionListener listener) {
        // Each call starts from an empty row; an empty array leaves the bar with no actions.
        actionContainer.removeAllViews();
        for (int i = 0; i < actions.length; i++) {
            View view = createActionView(actions[i], textColor);
            actionContainer.addView(view);
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the index in the array passed in. Disabled actions do nothing.
                    if (actionContainer.isEnabled()) listener.onItemClick(position);
                }
            });
        }
    }

    private View createActionView(String action, int textColor) {
        TextView view = new TextView(getContext());
        view.setText(action);
        view.setTextColor(textColor);
        view.setTextSize(17);
        return view;
    }

    public void hideActions() {
        // GONE takes the row out of the layout entirely; showActions brings it back, and neither
        // changes the enabled state.
        actionContainer.setVisibility(GONE);
    }

    public void showActions() {
        actionContainer.setVisibility(VISIBLE);
    }

    public void enableActions() {
        actionContainer.setEnabled(true);
        // Restores the full opacity that disableActions lowers to 0.5.
        actionContainer.setAlpha(1F);
    }

    public void disableActions() {
        // The actions stay in place, dimmed; their clicks check the container's enabled flag.
        actionContainer.setEnabled(false);
        actionContainer.setAlpha(0.5F);
    }

    public void setBackListener(BackListener listener) {
        // A set listener replaces the default finish behaviour; passing null brings that default
        // back.
        this.backListener = listener;
    }

    public interface ActionListener {
        void onItemClick(int position);
    }

}
