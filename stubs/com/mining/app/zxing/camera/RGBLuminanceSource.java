// Stand-in for the barcode scanner's camera layer com.mining.app.zxing (outside code, not available here)
package com.mining.app.zxing.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance of a Bitmap: the bitmap's ARGB pixels are handed to zxing core's RGBLuminanceSource,
 * which does the work.
 */
public final class RGBLuminanceSource extends LuminanceSource {
	private final LuminanceSource source;

	public RGBLuminanceSource(Bitmap bitmap) {
		this(wrap(bitmap));
	}

	private RGBLuminanceSource(LuminanceSource source) {
		super(source.getWidth(), source.getHeight());
		this.source = source;
	}

	private static LuminanceSource wrap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return new com.google.zxing.RGBLuminanceSource(width, height, pixels);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	@Override
	public boolean isCropSupported() {
		return source.isCropSupported();
	}

	@Override
	public LuminanceSource crop(int left, int top, int width, int height) {
		return new RGBLuminanceSource(source.crop(left, top, width, height));
	}
}
