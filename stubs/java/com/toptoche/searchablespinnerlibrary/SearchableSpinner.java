// Stand-in for com.toptoche.searchablespinnerlibrary.SearchableSpinner (SearchableSpinner library,
// not served by a registry): an XML-inflatable Spinner. The search dialog of the real view is left
// out; the list opens as a plain spinner dialog.
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {

    private String positiveButtonText;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The label of the button that closes the list.
     */
    public void setPositiveButton(String text) {
        positiveButtonText = text;
    }
}
