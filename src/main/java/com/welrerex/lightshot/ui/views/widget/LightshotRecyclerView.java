/*
 * RecyclerView subclass with no added behavior; its three constructors forward unchanged to
 * RecyclerView, covering creation from code and inflation from layout XML with or without a
 * default style.
 */
package com.welrerex.lightshot.ui.views.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LightshotRecyclerView extends RecyclerView {

    public LightshotRecyclerView(Context context){
        super(context);
    }

    public LightshotRecyclerView(Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
    }

    public LightshotRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
}
