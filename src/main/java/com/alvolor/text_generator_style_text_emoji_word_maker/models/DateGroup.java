/*
 * Holds a date with a count and formats the date as a two-digit day and full month name, such as
 * 05 March, in the default locale.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateGroup{
    Date date;
    int count;

    public DateGroup(Date date, int count) {
        this.date = date;
        this.count = count;
    }

    public String formatDate() {
        return new SimpleDateFormat("dd MMMM").format(this.date);
    }

    public int getCount() {
        return this.count;
    }
}
