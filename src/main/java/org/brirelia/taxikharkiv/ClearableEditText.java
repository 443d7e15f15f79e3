/*
 * A compound view that puts an address autocomplete field next to one action button. The button
 * clears the field while it holds text. While the field is empty the button calls the order
 * screen's GPS handler instead. Every edit updates the button and then sends the text, first
 * letter capitalized, to a hint callback. That callback searches hints for either the "from" or
 * the "to" address, depending on the flag set by setHintsCallback. Gaining focus hides the
 * entrance and comment panels found in the root view.
 */
package org.brirelia.taxikharkiv;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.brirelia.taxikharkiv.activities.OrderActivity;

public class ClearableEditText extends RelativeLayout {

    CustomAutoCompleteView mClearableEditView;
    ImageButton mActionButton;
    LayoutInflater inflater = null;
    OrderActivity mCallback = null;
    /**
     * Decides what the action button does: true while the field holds text and false when it is
     * empty. The text watcher sets it.
     */
    Boolean isActiveClearButton = false;
    /**
     * Chooses which hint search receives typed text. setHintsCallback sets it together with
     * mHintCallback.
     */
    Boolean isFromHintType = false;
    OrderActivity mHintCallback = null;

    public ClearableEditText(Context context) {
        super(context);
        initViews();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Every constructor calls this method. It inflates the layout into this view before looking up
     * the two children, so the lookups find them.
     */
    void initViews(){
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clearable_edit_text, this, true);

        mClearableEditView = (CustomAutoCompleteView) findViewById(R.id.clearable_edit_view);
        mActionButton = (ImageButton) findViewById(R.id.action_button);

        // Default hint
        mClearableEditView.setHint(R.string.address_to_hint);

        mActionButton.setVisibility(View.INVISIBLE);
        // One button serves two roles. With text it empties the field, and that edit runs the text
        // watcher again, which hides the button. Without text it asks for GPS detection, but only
        // when hasLocationDetecting has supplied a callback.
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear button
                if (isActiveClearButton) {
                    mClearableEditView.setText("");
                } else {
                    if (mCallback != null)
                        mCallback.onGPSClicked();
                }
            }
        });

        // при получении фокуса скрываем формы полей
        // с номером подъезда и комментарием

        mClearableEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The root view must hold both fromEntranceAndComment and toEntranceAndComment
                // layouts. On focus the button shows even when the field is empty, so it offers
                // the GPS action there.
                if (hasFocus) {
                    LinearLayout fromEntranceAndComment = (LinearLayout) view.getRootView().findViewById(R.id.fromEntranceAndComment);
                    fromEntranceAndComment.setVisibility(View.GONE);
                    LinearLayout toEntranceAndComment = (LinearLayout) view.getRootView().findViewById(R.id.toEntranceAndComment);
                    toEntranceAndComment.setVisibility(View.GONE);
                    mActionButton.setVisibility(View.VISIBLE);
                } else {
                    mActionButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // This registers the text watcher, so it runs once per instance.
        showHideClearButton();
    }


    void showHideClearButton(){
        mClearableEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Stays empty when the field is emptied, so the hint callback gets "" in that
                // case.
                String currentText = "";

                // Capitalizing only changes the string passed to the callback. For example, typing
                // "sumska" sends "Sumska" while the field still shows "sumska".
                if(s.length()>0){
                    isActiveClearButton = true;
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setBackgroundResource(R.drawable.clear);

                    // Capitalize first letter
                    currentText = s.toString().substring(0, 1).toUpperCase()+s.toString().substring(1);

                }else{
                    isActiveClearButton = false;
                    mActionButton.setVisibility(View.INVISIBLE);
                }

                if(mHintCallback!=null){
                    if(isFromHintType)
                        mHintCallback.onSearchHintsForAddressFrom(currentText);
                    else
                        mHintCallback.onSearchHintsForAddressTo(currentText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public Editable getText() {
        return mClearableEditView.getText();
    }

    /**
     * Stores the screen whose onGPSClicked runs when the button is pressed on an empty field.
     */
    public void hasLocationDetecting(OrderActivity action) {
        mCallback = action;
    }

    public void setFromHint() {
        mClearableEditView.setHint(R.string.address_from_hint);
    }

    public void setText(String text) {
        mClearableEditView.setText(text);
    }

    public void setAdapter(ArrayAdapter<String> list) {
        mClearableEditView.setAdapter(list);
    }

    public void setItemClick(AdapterView.OnItemClickListener onItemClickListener) {
        mClearableEditView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * isFrom true routes typed text to onSearchHintsForAddressFrom; false routes it to
     * onSearchHintsForAddressTo.
     */
    public void setHintsCallback(OrderActivity action, boolean isFrom) {
        isFromHintType = isFrom;
        mHintCallback = action;
    }
}
