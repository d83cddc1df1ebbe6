/*
 * An EditText that, while it holds no text, paints a search icon and a fixed hint string centered
 * over its normal drawing. init sets the icon size, text size and hint Paint from
 * density-independent units. The icon is loaded when the view is attached and cleared when it is
 * detached, so drawHint draws the icon only between those two calls and shows just the text
 * otherwise.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.norlemex.android.swiper.R;

public class SearchView extends EditText {
	int hintColor = 0xff99999b;
	float iconSize;
	float textSize;
	Drawable icon;
	Paint paint;

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		iconSize = dpToPx(18);
		textSize = spToPx(14);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(hintColor);
		paint.setTextSize(textSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawHint(canvas);
	}

	// Draws the search icon and hint text centered while the field is empty
	private void drawHint(Canvas canvas) {
		if (getText().toString().length() == 0) {
			float textWidth = paint.measureText("搜索");
			float textHeight = getTextHeight(paint);
			// Centers icon, 6dp gap and text as one row, e.g. width 300, icon 18, gap 6, text 28
			// gives (300-52)/2 = 124.
			float left = (getWidth() - iconSize - textWidth - dpToPx(6)) / 2;
			float top = (getHeight() - iconSize) / 2;
			canvas.save();
			// Adding the scroll offsets keeps the hint fixed in the visible area when the content
			// scrolls.
			canvas.translate(left + getScrollX(), top + getScrollY());
			if (icon != null)
				icon.draw(canvas);
			// The y value subtracts top to undo the translation, centering a box of textHeight and
			// lifting by the font's bottom to reach the baseline.
			canvas.drawText("搜索", (iconSize + dpToPx(6) + getScrollX()),
					getScrollY() + getHeight() - (getHeight() - textHeight) / 2
							- paint.getFontMetrics().bottom - top, paint);
			canvas.restore();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (icon == null) {
			try {
				icon = getContext().getResources().getDrawable(
						R.drawable.search_icon);
				// If loading throws, icon stays null and drawHint draws only the text.
				icon.setBounds(0, 0, (int) iconSize, (int) iconSize);
			} catch (Exception e) {
			}
		}
	}

	public int dpToPx(float dp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getContext().getResources().getDisplayMetrics());
		// Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 6dp at
		// density 1.75 is 10.5, giving 11.
		return (int) (px + 0.5f);
	}

	public int spToPx(float sp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getContext().getResources().getDisplayMetrics());
		return (int) (px + 0.5f);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (icon != null) {
			// Unhooks the drawable from this view; setting icon to null makes the next attach
			// reload it.
			icon.setCallback(null);
			icon = null;
		}
		super.onDetachedFromWindow();
	}

	public float getTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// top is negative, so this is the full line height.
		return fm.bottom - fm.top;
	}
}
