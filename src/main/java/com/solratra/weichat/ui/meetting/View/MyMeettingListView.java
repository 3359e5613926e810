/*
 * A ListView that measures itself tall enough to show every row instead of a scrolling window.
 */
package com.solratra.weichat.ui.meetting.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyMeettingListView extends ListView {

    public MyMeettingListView(Context context) {
        super(context);
    }

    public MyMeettingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMeettingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyMeettingListView(Context context, AttributeSet attrs,
                              int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        // MeasureSpec keeps the size in its low 30 bits, so Integer.MAX_VALUE >> 2 (536870911) is
        // the largest size it can carry. With AT_MOST, ListView adds up the heights of all rows
        // and reports that total.
        int  mExpandSpec=MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST); 
        super.onMeasure(widthMeasureSpec, mExpandSpec);
    }
    
}
