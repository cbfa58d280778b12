/*
 * RecyclerView holder base that only stores the item view and declares view-lookup and binding
 * steps; the constructor calls neither, so whoever builds or binds the holder must call them.
 */
package com.alvolor.boilerplate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvolor.boilerplate.util.AppUtils;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }


    protected abstract void initViews();


    protected abstract void bindData();

    /**
     * Tags each log entry with the concrete subclass name.
     */
    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }
}
