// Stand-in for the barcode scanner's camera layer com.mining.app.zxing (outside code, not available here)
package com.mining.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Dims the preview outside a centred square and outlines the square the code should be held in. */
public final class ViewfinderView extends View {
	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskPaint.setColor(0x60000000);
		framePaint.setColor(0xFF12A7E5);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(4f);
	}

	private Rect frame() {
		int w = getWidth();
		int h = getHeight();
		int side = Math.min(w, h) * 5 / 8;
		int left = (w - side) / 2;
		int top = (h - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = frame();
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, f.top, maskPaint);
		canvas.drawRect(0, f.top, f.left, f.bottom, maskPaint);
		canvas.drawRect(f.right, f.top, w, f.bottom, maskPaint);
		canvas.drawRect(0, f.bottom, w, h, maskPaint);
		canvas.drawRect(f, framePaint);
	}

	/** Redraws the finder, e.g. when a new decode round starts. */
	public void drawViewfinder() {
		invalidate();
	}
}
