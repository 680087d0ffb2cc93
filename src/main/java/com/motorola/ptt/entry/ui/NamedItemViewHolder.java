/*
 * Base holder for list rows that each render one NamedListItem. The constructor hands the row view
 * to RecyclerView.ViewHolder and makes the background transparent when the parent is a ListView.
 * Subclasses supply bind.
 */
package com.motorola.ptt.entry.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.entry.NamedListItem;

public abstract class NamedItemViewHolder<T extends NamedListItem> extends RecyclerView.ViewHolder{

  public NamedItemViewHolder(@NonNull final View itemView, final ViewGroup parent) {
    super(itemView);

    if (parent instanceof ListView) {
      // Items hosted in a ListView get a transparent background
      itemView.setBackgroundResource(android.R.color.transparent);
    }
  }

  /**
   * Holders are reused across items, so an implementation must set every view it changes on each
   * call.
   */
  public abstract void bind(final T item);
}
