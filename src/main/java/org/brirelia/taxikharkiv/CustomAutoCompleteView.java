/*
 * Keeps the suggestion list from being narrowed a second time by the widget: whatever the user
 * types, filtering always runs with an empty constraint, so every item the adapter was built with
 * stays listed.
 */
package org.brirelia.taxikharkiv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView whose adapter already holds the database's matches for the typed text,
 * so it shows them all instead of filtering them a second time.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

    public CustomAutoCompleteView(Context context) {
        super(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The typed text is swapped for "" so the adapter's own filter drops none of its hints,
        // while keyCode still passes through unchanged.
        super.performFiltering("", keyCode);
    }
}
