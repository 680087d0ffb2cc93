package com.motorola.ptt.recents.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;

/**
 * Draws a thin line under each row of the recents list but the last, inset on the left so that
 * it starts after the contact picture.
 */
public class RecentListDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;
    private final int mInsetStart;

    public RecentListDividerItemDecoration(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.recent_list_divider));
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.recent_list_divider_height);
        mInsetStart = context.getResources().getDimensionPixelSize(R.dimen.recent_list_divider_inset);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean last = position == state.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : mHeight);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + mInsetStart;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
                continue;
            }
            int top = child.getBottom() + (int) child.getTranslationY();
            canvas.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
