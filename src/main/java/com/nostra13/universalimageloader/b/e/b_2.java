package com.nostra13.universalimageloader.b.e;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.b.a.h;

import java.lang.reflect.Field;

/**
 * Wrapper for Android {@link android.widget.ImageView ImageView}. Keeps weak reference of View to prevent memory leaks.
 *
 */
public class b_2 extends c {
	@Override
	public View d(){

		return this.g();
	}
	public b_2(ImageView imageView) {
		super(imageView);
	}

	@Override
	public int a() {
		int width = super.a();
		if (width <= 0) {
			ImageView imageView = (ImageView) this.a.get();
			if (imageView != null) {
				width = a(imageView, "mMaxWidth"); // Check maxWidth parameter
			}
		}
		return width;
	}

	@Override
	public int b() {
		int height = super.b();
		if (height <= 0) {
			ImageView imageView = (ImageView) this.a.get();
			if (imageView != null) {
				height = a(imageView, "mMaxHeight"); // Check maxHeight parameter
			}
		}

		return height;
	}

	@Override
	public h c() {
		ImageView imageView = (ImageView) this.a.get();
		if (imageView != null) {
			return h.fromImageView(imageView);
		}
		return super.c();
	}

	public ImageView g() {
		return (ImageView) super.d();
	}

	@Override
	protected void a(Drawable drawable, View view) {
		((ImageView) view).setImageDrawable(drawable);
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	@Override
	protected void a(Bitmap bitmap, View view) {
		((ImageView) view).setImageBitmap(bitmap);
	}

	/**
	 * Reads a positive int field of {@link ImageView} by reflection; returns 0 if it is missing or not set.
	 */
	private static int a(Object object, String fieldName) {
		int value = 0;
		try {
			Field field  = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(object);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				value = fieldValue;
			}
		} catch (Exception e) {
			com.nostra13.universalimageloader.c.c.a(e);
		}
		return value;
	}

}
