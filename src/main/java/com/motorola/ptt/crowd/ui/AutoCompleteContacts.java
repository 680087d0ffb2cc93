package com.motorola.ptt.crowd.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Custom auto-complete text view for the suggestion list in crowd management.
 * Overrides convertSelectionToString to return the name instead of the whole
 * {@link CrowdMemberContact} object.
 */
public class AutoCompleteContacts extends AppCompatAutoCompleteTextView {

    public AutoCompleteContacts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Assumes every suggestion item is a CrowdMemberContact; any other type throws
        // ClassCastException.
        return ((CrowdMemberContact) selectedItem).getName();
    }

}
