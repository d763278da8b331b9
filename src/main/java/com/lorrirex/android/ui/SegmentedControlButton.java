package com.lorrirex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.lorrirex.android.R;

/**
 * One segment of a segmented control, a RadioGroup with the id segmentedControl. It is drawn as a
 * flat button without the radio circle; the checked segment shows the selected background.
 */
public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(null);
		setBackgroundResource(R.drawable.segmentedbar_middle);
		setGravity(Gravity.CENTER);
	}
}
