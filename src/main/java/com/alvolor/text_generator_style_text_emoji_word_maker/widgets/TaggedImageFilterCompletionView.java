/*
 * A token input whose chips are inflated according to the object's type: a Category uses one
 * layout and a String uses another, and each chip shows the object's toString text. defaultObject
 * returns null for any typed text, so typed text is never turned into an object here.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.Category;
import com.tokenautocomplete.TokenCompleteTextView;

public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object> {

    /**
     * Only the constructor used for XML inflation exists, so this view is created from layouts.
     */
    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {

        // Chips are inflated against the parent without being attached, so the parent's layout
        // parameters apply to them.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if(object instanceof Category) {
            view = inflater.inflate(R.layout.view_tagged_image_filter_item_category, (ViewGroup) getParent(), false);
        } else if(object instanceof String) {
            view = inflater.inflate(R.layout.view_tagged_image_filter_item_keyword, (ViewGroup) getParent(), false);
        }

        // setting tag is important here
        view.setTag(object);

        ((TextView)view.findViewById(R.id.tvDisplayName)).setText(object.toString());
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return null;
    }
}
