package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose context menus know the row they were opened on: the menu info is a
 * {@link RecyclerViewContextMenuInfo} with the row's adapter position and item id.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Replaced each time a menu opens, and kept until the next one.
     */
    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The framework hands this to onCreateContextMenu and to each MenuItem's getMenuInfo.
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A child that is being removed or not yet bound has no adapter position, and then no menu
        // opens.
        if (position == NO_POSITION) {
            return false;
        }
        // NO_ID when there is no adapter.
        mContextMenuInfo = new RecyclerViewContextMenuInfo(position, getAdapter() != null
                ? getAdapter().getItemId(position) : NO_ID);
        // The info is set before super, because super builds the menu and reads
        // getContextMenuInfo.
        return super.showContextMenuForChild(originalView);
    }

    /** The row a context menu was opened on. */
    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
        private final int mPosition;
        private final long mId;

        public RecyclerViewContextMenuInfo(int position, long id) {
            mPosition = position;
            mId = id;
        }

        public int getPosition() {
            return mPosition;
        }

        public long getId() {
            return mId;
        }
    }
}
