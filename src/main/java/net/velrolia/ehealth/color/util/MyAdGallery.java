/*
 * A Gallery filled with one ImageView per banner image. start() builds the views from remote URLs
 * or, when none are given, from local resource ids, installs an adapter that hands back those same
 * views, and starts the timer. The turn runnable then advances the selection and reposts itself.
 * stopTimer and startTimer let the host pause and resume the cycle, and dispatchDraw paints the
 * indicator dots from views.length and the current selection.
 */
package net.velrolia.ehealth.color.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import net.tsz.afinal.FinalBitmap;

/** ad banner: turns every switchTime ms and draws a row of dots over its bottom */
public class MyAdGallery extends Gallery {

	public interface MyOnItemClickListener {
		void onItemClick(int curIndex);
	}

	/**
	 * Starts empty so dispatchDraw and startTimer work before start(); with zero length no dots
	 * are drawn and no turn is posted.
	 */
	private ImageView[] views = new ImageView[0];
	private int switchTime;
	private Drawable focusedDot;
	private Drawable normalDot;
	private final Handler handler = new Handler();
	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			// Wraps to the first image after the last, e.g. with 3 images position 2 goes to
			// (2+1)%3 = 0.
			setSelection((getSelectedItemPosition() + 1) % views.length);
			handler.postDelayed(this, switchTime);
		}
	};

	public MyAdGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start(Context context, String[] imageUrls, int[] localImageIds, int switchTime,
			int focusedDotId, int normalDotId) {
		this.switchTime = switchTime;
		focusedDot = context.getResources().getDrawable(focusedDotId);
		normalDot = context.getResources().getDrawable(normalDotId);
		// Remote URLs win whenever at least one is given; local ids are used only when the URL
		// array is empty.
		views = new ImageView[imageUrls.length > 0 ? imageUrls.length : localImageIds.length];
		for (int i = 0; i < views.length; i++) {
			views[i] = new ImageView(context);
			views[i].setScaleType(ImageView.ScaleType.FIT_XY);
			views[i].setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			if (imageUrls.length > 0) {
				FinalBitmap.create(context).display(views[i], imageUrls[i]);
			} else {
				views[i].setImageResource(localImageIds[i]);
			}
		}
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public Object getItem(int position) {
				return views[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Always returns the prebuilt view for the position, ignoring convertView.
				return views[position];
			}
		});
		startTimer();
	}

	public void setMyOnItemClickListener(final MyOnItemClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(position);
			}
		});
	}

	public void startTimer() {
		// Removing first keeps at most one pending turn, so repeated starts do not speed up the
		// cycle.
		handler.removeCallbacks(turn);
		if (views.length > 0) {
			handler.postDelayed(turn, switchTime);
		}
	}

	public void stopTimer() {
		handler.removeCallbacks(turn);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		int size = (int) (8 * density);
		int gap = (int) (6 * density);
		// Centers the row, since n dots span n*size + (n-1)*gap; e.g. at density 2 size is 16 and
		// gap 12, three dots span 72 px, and on a 720 px view left is (720 - 84 + 12) / 2 = 324.
		int left = (getWidth() - views.length * (size + gap) + gap) / 2;
		// The dots sit one gap above the bottom edge.
		int top = getHeight() - size - gap;
		for (int i = 0; i < views.length; i++) {
			Drawable dot = i == getSelectedItemPosition() ? focusedDot : normalDot;
			dot.setBounds(left + i * (size + gap), top, left + i * (size + gap) + size, top + size);
			dot.draw(canvas);
		}
	}
}
