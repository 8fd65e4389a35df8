/*
 * Draws an ImageView's content clipped to a rectangle whose corners are rounded with a radius of
 * 10 density-independent pixels.
 */
package net.velrolia.ehealth.color.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundAngleImageView extends ImageView {

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Radius in pixels is 10 times the screen density, e.g. 20 px at density 2.
		float r = 10 * getResources().getDisplayMetrics().density;
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
		// The clip has to be set before super.onDraw so that the image itself is drawn inside the
		// rounded shape.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
