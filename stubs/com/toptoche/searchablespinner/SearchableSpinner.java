// Stand-in for com.toptoche.searchablespinner.SearchableSpinner (the searchable spinner view; not
// served by Maven Central): a Spinner that, when touched, opens a dialog with a search field over
// its entries; picking one selects it. Members: the titled dialog and its close button text.
package com.toptoche.searchablespinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

public class SearchableSpinner extends AppCompatSpinner {
    private String title;
    private String positiveButtonText;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String text) {
        this.positiveButtonText = text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            showSearchDialog();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        showSearchDialog();
        return true;
    }

    private void showSearchDialog() {
        SpinnerAdapter source = getAdapter();
        if (source == null) return;
        final List<String> entries = new ArrayList<>();
        for (int i = 0; i < source.getCount(); i++) {
            entries.add(String.valueOf(source.getItem(i)));
        }
        final List<Integer> shown = new ArrayList<>();
        final ArrayAdapter<String> listAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        final Runnable[] filter = new Runnable[1];
        final EditText search = new EditText(getContext());
        filter[0] = () -> {
            String query = search.getText().toString().trim().toLowerCase();
            shown.clear();
            listAdapter.clear();
            for (int i = 0; i < entries.size(); i++) {
                // Matches any substring, ignoring case, whereas the library's dialog filters
                // through ArrayAdapter's filter, which matches only from the start of a word.
                if (query.isEmpty() || entries.get(i).toLowerCase().contains(query)) {
                    shown.add(i);
                    listAdapter.add(entries.get(i));
                }
            }
        };
        filter[0].run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filter[0].run(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        ListView list = new ListView(getContext());
        list.setAdapter(listAdapter);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(content);
        if (title != null) builder.setTitle(title);
        // With no title or button text set, this stub's dialog shows no title or close button,
        // while the library's dialog falls back to default ones.
        if (positiveButtonText != null) builder.setPositiveButton(positiveButtonText, null);
        final AlertDialog dialog = builder.show();
        list.setOnItemClickListener((parent, view, position, id) -> {
            setSelection(shown.get(position));
            dialog.dismiss();
        });
    }
}
