/*
 * A RecyclerView that adds no behaviour of its own: each of its three constructors passes its
 * arguments unchanged to the superclass, so code and layouts create it like a plain RecyclerView.
 */
package com.alvolor.boilerplate.widgets.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FbbRecyclerView extends RecyclerView {

    public FbbRecyclerView(Context context) {
        super(context);
    }

    public FbbRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FbbRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
