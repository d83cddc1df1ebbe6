package com.nostra13.universalimageloader.c;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.b.a.h;

/**
 * Provides common image operations<br />
 * 
 */
public final class a_2 {

	private static com.nostra13.universalimageloader.b.a.e a;

	static {
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxWidth = Math.max(maxTextureSize[0], 2048);
		a_2.a = new com.nostra13.universalimageloader.b.a.e(maxWidth, maxWidth);
	}

	/**
	 * Defines target size for image aware view. Size is taken from
	 * {@link com.nostra13.universalimageloader.b.e.a_2 imageAware} or (if it return 0) defined by max acceptable size.
	 * 
	 * @param imageAware
	 *            Image aware view for which quality image need to be decoded
	 * @param maxImageSize
	 *            Maximum acceptable size. <b>Encouraged</b> to set as device's screen size
	 * @return Target size for imageView. Never <b>null</b>
	 */
	public static com.nostra13.universalimageloader.b.a.e a(com.nostra13.universalimageloader.b.e.a_2 imageAware, com.nostra13.universalimageloader.b.a.e maxImageSize) {
		int width = imageAware.a();
		if (width <= 0)
			width = maxImageSize.a();

		int height = imageAware.b();
		if (height <= 0)
			height = maxImageSize.b();

		return new com.nostra13.universalimageloader.b.a.e(width, height);
	}

	/**
	 * Computes sample size for down-sampling image laying inside both source image size and target image size.<br />
	 * Be aware: this methods guarantee that result sample size will be the lowest possible and result image will be >=
	 * requested size. In some cases although requested size differs from source size only in 1 pixel result image size
	 * may be different by inSampleSize times compared to target size.
	 * 
	 * @param srcSize
	 *            Source image size
	 * @param targetSize
	 *            Target (required) image size
	 * @param viewScaleType
	 *            {@link h}
	 * @param powerOf2Scale
	 *            Whether <var>sampleSize</var> must be a power of 2
	 * @return Computed sample size
	 * @see h
	 */
	public static int a(com.nostra13.universalimageloader.b.a.e srcSize, com.nostra13.universalimageloader.b.a.e targetSize, h viewScaleType, boolean powerOf2Scale) {
		final int srcWidth = srcSize.a();
		final int srcHeight = srcSize.b();
		final int targetWidth = targetSize.a();
		final int targetHeight = targetSize.b();

		int scale = 1;
		switch (viewScaleType) {
		case FIT_INSIDE:
			if (powerOf2Scale) {
				final int halfWidth = srcWidth / 2;
				final int halfHeight = srcHeight / 2;
				while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
					scale *= 2;
				}
			} else {
				scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
			}
			break;
		case CROP:
			if (powerOf2Scale) {
				final int halfWidth = srcWidth / 2;
				final int halfHeight = srcHeight / 2;
				while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
					scale *= 2;
				}
			} else {
				scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
			}
			break;
		}

		if (scale < 1) {
			scale = 1;
		}
		scale = a(srcWidth, srcHeight, scale, powerOf2Scale);

		return scale;
	}

	/**
	 * Increases the sample size until the result fits into the maximum texture size.
	 */
	private static int a(final int srcWidth, final int srcHeight, int scale, boolean powerOf2Scale) {
		int powerOf2 = scale;
		final int width = a_2.a.a();
		final int height = a_2.a.b();
		while ((srcWidth / powerOf2) > width || (srcHeight / powerOf2) > height) {
			if (powerOf2Scale) {
				powerOf2 *= 2;
			} else {
				powerOf2++;
			}
		}
		return powerOf2;
	}

	/**
	 * Computes minimal sample size for down-sampling image so result image won't exceed max acceptable OpenGL texture
	 * size.<br />
	 * We can't create Bitmap in memory with size exceed max texture size so this method
	 * calculate minimal sample size which should be applied to image to fit into these limits.
	 * 
	 * @param srcSize
	 *            Original image size
	 * @return Minimal sample size
	 */
	public static int a(com.nostra13.universalimageloader.b.a.e srcSize) {
		final int srcWidth = srcSize.a();
		final int srcHeight = srcSize.b();
		final int width = a_2.a.a();
		final int height = a_2.a.b();

		final int widthScale = (int) Math.ceil(srcWidth / (float) width);
		final int heightScale = (int) Math.ceil(srcHeight / (float) height);

		return Math.max(widthScale, heightScale); // max
	}

	/**
	 * Computes scale of target size for source image size.
	 * 
	 * @param srcSize
	 *            Source image size
	 * @param targetSize
	 *            Target size
	 * @param viewScaleType
	 *            {@link h}
	 * @param stretch
	 *            Whether target size can be greater than source size or not
	 * @return Computed scale
	 * @see h
	 */
	public static float b(com.nostra13.universalimageloader.b.a.e srcSize, com.nostra13.universalimageloader.b.a.e targetSize, h viewScaleType, boolean stretch) {
		final int srcWidth = srcSize.a();
		final int srcHeight = srcSize.b();
		final int targetWidth = targetSize.a();
		final int targetHeight = targetSize.b();

		final float widthScale = srcWidth / (float) targetWidth;
		final float heightScale = srcHeight / (float) targetHeight;

		final int destWidth;
		final int destHeight;
		if (viewScaleType == h.FIT_INSIDE && widthScale >= heightScale || viewScaleType == h.CROP && widthScale < heightScale) {
			destWidth = targetWidth;
			destHeight = (int) (srcHeight / widthScale);
		} else {
			destWidth = (int) (srcWidth / heightScale);
			destHeight = targetHeight;
		}

		float scale = 1;
		if ((!stretch && destWidth < srcWidth && destHeight < srcHeight) || (stretch && destWidth != srcWidth && destHeight != srcHeight)) {
			scale = destWidth / (float) srcWidth;
		}
		return scale;
	}
}
