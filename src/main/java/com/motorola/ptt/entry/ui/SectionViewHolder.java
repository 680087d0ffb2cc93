/*
 * Renders a Section header row. The constructor looks up the header text view once, and bind
 * writes the section's name into it.
 */
package com.motorola.ptt.entry.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Section;

public final class SectionViewHolder extends NamedItemViewHolder<Section> {

  private final @NonNull
  TextView mTitle;

  public SectionViewHolder(@NonNull final View itemView, final ViewGroup parent) {
    super(itemView, parent);

    // The row layout must contain this id, because bind dereferences mTitle without a check.
    this.mTitle = itemView.findViewById(R.id.header_text);
  }

  @Override
  public void bind(Section section) {
    this.mTitle.setText(section.getName());
  }

}
