/*
 * Shows one formatted time header inside a FrameLayout. Every constructor inflates the section
 * layout into this view and caches its text view, and updateTime then writes the formatted
 * timestamp into that text view.
 */
package com.motorola.ptt.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.util.DateUtils;

public final class TimeHeaderView extends FrameLayout {

	private TextView mTimeHeader;

	public TimeHeaderView(Context context) {
		super(context);
		onCreate(context);
	}

	public TimeHeaderView(Context context, AttributeSet attr) {
		super(context, attr);
		onCreate(context);
	}

	public TimeHeaderView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		onCreate(context);
	}

	public void onCreate(Context context) {		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.conversation_time_section, this);
		
		mTimeHeader = (TextView) findViewById(R.id.time_text);
	}

	/**
	 * Needs mTimeHeader, which onCreate sets. The text itself comes from
	 * DateUtils.getFormattedDate, called with this view's context.
	 */
	public void updateTime(long timestamp) {
		mTimeHeader.setText(DateUtils.getFormattedDate(getContext(),
				timestamp));
	}

}
