/*
 * Shows a stored timestamp as text relative to the current clock: the "now" text within a
 * threshold, minutes or hours before or after on the same calendar day, or a "M/d HH:mm" date
 * otherwise. setTime and configureNow store their inputs and redraw through updateText, which
 * picks the case and calls formatRelative for anything outside the threshold. While attached to a
 * window the view also listens for system clock changes and redraws then. Nothing else refreshes
 * the text, so it stays as last computed until one of these calls.
 */
package com.brarilor.app.air.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarilor.app.air.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * A label is a text view that displays a timestamp [Unix Timestamp].
 * </p>
 */
public class FreshTime extends TextView {
    private static SimpleDateFormat timeFormat;
    private boolean showPastTime = true;
    private boolean showFutureTime = true;
    /**
     * Null until setTime is called; held in milliseconds, and a value of null or 0 hides the text.
     */
    private Long targetTime = null; //ms
    /**
     * Milliseconds on either side of the current time that count as now; configureNow replaces it
     * together with the text shown.
     */
    private long nowThreshold = 60000;
    private String nowText = "";
    /**
     * Keeps register and unregister paired, so repeated attach or detach calls never register the
     * receiver twice or unregister it when it is not registered.
     */
    private boolean attached;

    public FreshTime(Context context) {
        super(context);
        timeFormat = new SimpleDateFormat("M/d HH:mm", Locale.getDefault());
        nowText = getContext().getString(R.string.offline_now);
    }

    public FreshTime(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        timeFormat = new SimpleDateFormat("M/d HH:mm", Locale.getDefault());
        nowText = getContext().getString(R.string.offline_now);
    }

    public FreshTime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreshTime(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public void configureNow(long thresholdMs, String nowText) {
        this.nowThreshold = thresholdMs;
        this.nowText = nowText;
        updateText();
    }

    // seconds or milliseconds; values in seconds are converted to ms
    public void setTime(Long t) {
        // Values below 9999999999 are read as seconds, so 1700000000 becomes 1700000000000 ms
        // while 1700000000000 is kept as is. t must be non-null, since the comparison unboxes it.
        if (t < 9999999999L) {
            targetTime = t * 1000L;
        } else {
            targetTime = t;
        }
        updateText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            registerTimeReceiver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            unregisterTimeReceiver();
            attached = false;
        }

    }

    private void registerTimeReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // Passing getHandler() runs onReceive on this view's thread; ACTION_TIME_CHANGED is the
        // only action listened for.
        getContext().registerReceiver(timeSetReceiver, filter, null, getHandler());
    }

    private void unregisterTimeReceiver() {
        getContext().unregisterReceiver(timeSetReceiver);
    }

    private final BroadcastReceiver timeSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateText();
        }
    };

    private void updateText() {
        long now = System.currentTimeMillis();
        // Text is empty when no time is set, the time is 0 or equals the current millisecond, or
        // both directions are switched off.
        boolean hideIt = (targetTime == null || targetTime == 0 || targetTime == now || (!showPastTime && !showFutureTime));
        if (hideIt) {
            setText("");
        } else {
            // With the default 60000 ms threshold, a time 45 s away shows nowText and one 90 s
            // away falls through to the relative text.
            if (Math.abs(targetTime - now) <= nowThreshold) {
                setText(nowText);
            } else {
                if (targetTime > now) {
                    if (showFutureTime) {
                        setText(formatRelative(now, targetTime));
                    } else {
                        setText("");
                    }
                } else if (targetTime < now) {
                    if (showPastTime) {
                        setText(formatRelative(now, targetTime));
                    } else {
                        setText("");
                    }
                } else {
                    setText("");
                }
            }
        }
    }

    private boolean isSameDay(long now, Long t) {
        if (t == null) return true;
        Calendar nowc = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        nowc.setTimeInMillis(now);
        target.setTimeInMillis(t);
        if (nowc.get(Calendar.YEAR) != target.get(Calendar.YEAR)) return false;
        // Both calendars use the default time zone, so 23:50 and 00:10 on the next day count as
        // different days.
        if (nowc.get(Calendar.DAY_OF_YEAR) != target.get(Calendar.DAY_OF_YEAR)) return false;
        return true;
    }


    private String formatRelative(long now, Long t) {
        if (t == null) return "";
        if (t == now) return "";
        if (isSameDay(now, t)) {
            long delta = Math.abs(targetTime - now);
            // Whole units truncate: a gap of 150 min gives hours 2 and shows the hours string,
            // while a gap of 59 min stays in minutes.
            long mins = delta / (60 * 1000);
            long hours = mins / 60;
            if (targetTime > now) {
                if (hours < 1) {
                    return getContext().getString(R.string.mins_after, mins);
                } else {
                    return getContext().getString(R.string.hours_after, hours);
                }
            } else if (now > targetTime) {
                if (hours < 1) {
                    return getContext().getString(R.string.mins_ago, mins);
                } else {
                    return getContext().getString(R.string.hours_ago, hours);
                }
            } else {
                return "";
            }
        } else {
            // Any other day, past or future, shows the absolute date and time.
            return timeFormat.format(new Date(targetTime));
        }
    }
}
