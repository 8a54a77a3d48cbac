/*
 * A custom View that keeps a selected index and three integer lists for a chart. Its draw pass
 * branches on whether the index is 0 or any other value.
 */
package com.brarilor.app.air.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class AqiChartView extends View {

    /**
     * These two constants name the two selectable states; selectedIndex starts at 0, the value of
     * minIndex.
     */
    final int minIndex = 0;
    final int maxIndex = 1;
    int selectedIndex = 0;

    public AqiChartView(Context context) {
        super(context);
    }

    public AqiChartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AqiChartView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The three lists are created empty with raw ArrayList constructors, which makes these
     * unchecked assignments.
     */
    ArrayList<Integer> values = new ArrayList();
    ArrayList<Integer> lowValues = new ArrayList();
    ArrayList<Integer> highValues = new ArrayList();


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if(selectedIndex == 0){

        }else{



        }
    }
}
