package com.nostra13.universalimageloader.b.e;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.b.a.h;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Wrapper for Android {@link android.view.View View}. Keeps weak reference of View to prevent memory leaks.
 *
 */
public abstract class c implements a_2 {
	/** Weak reference to the wrapped view */
	protected Reference<View> a;
	/** Whether the actual size of the view is used */
	protected boolean b;

	/**
	 * Constructor<br />
	 * <b>Note:</b> View is considered to be <b>collected by GC</b> if hard references to it don't exist anymore
	 * 
	 * @param view
	 *            {@link android.view.View View} to work with
	 */
	public c(View view) {
		this(view, true);
	}

	/**
	 * Constructor<br />
	 * <b>Note:</b> View is considered to be <b>collected by GC</b> if hard references to it don't exist anymore
	 * 
	 * @param view
	 *            {@link android.view.View View} to work with
	 * @param useActualSize
	 *            Whether get actual size (<b>width</b> and <b>height</b>) of the View or not. If you set <b>true</b>
	 *            then you sure should <b>preset</b> View size in layout.<br />
	 * <b>If View doesn't have height and width then in most cases quite enough you set this parameter as
	 *            <b>false</b></b>.
	 */
	public c(View view, boolean useActualSize) {
		if (view == null)
			throw new IllegalArgumentException("view must not be null");

		this.a = new WeakReference<>(view);
		this.b = useActualSize;
	}

	@Override
	public int a() {
		View view = a.get();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			int width = 0;
			if (b && params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
				width = view.getWidth(); // Get actual image width
			}
			if (width <= 0 && params != null)
				width = params.width; // Get layout width parameter
			return width;
		} else
			return 0;
	}

	@Override
	public int b() {
		View view = a.get();
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			int height = 0;
			if (b && params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				height = view.getHeight(); // Get actual image height
			}
			if (height <= 0 && params != null)
				height = params.height; // Get layout height parameter
			return height;
		} else
			return 0;
	}

	@Override
	public h c() {
		return h.CROP;
	}

	@Override
	public View d() {
		return a.get();
	}

	@Override
	public boolean e() {
		return a.get() == null;
	}

	@Override
	public int f() {
		View view = a.get();
		return view == null ? super.hashCode() : view.hashCode();
	}

	@Override
	public boolean a(Drawable d) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = a.get();
			if (view != null) {
				a(d, view);
				return true;
			}
		} else {
			com.nostra13.universalimageloader.c.c.c("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
		}
		return false;
	}

	@Override
	public boolean a(Bitmap bmp) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View view = a.get();
			if (view != null) {
				a(bmp, view);
				return true;
			}
		} else {
			com.nostra13.universalimageloader.c.c.c("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
		}
		return false;
	}

	protected abstract void a(Drawable d, View view);

	protected abstract void a(Bitmap bmp, View view);
}
