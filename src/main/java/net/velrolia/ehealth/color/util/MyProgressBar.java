/*
 * A ProgressBar whose two-argument constructor, the one layout inflation calls, falls back to the
 * platform's horizontal bar style.
 */
package net.velrolia.ehealth.color.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** a horizontal bar by default */
public class MyProgressBar extends ProgressBar {

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
