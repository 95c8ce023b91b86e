/*
 * An ImageView with a crop rectangle kept in view coordinates. The first sized layout makes it
 * cover the whole view; touches then move it whole or drag one of its corners, and onDraw outlines
 * it with corner handles. crop and inset are kept in step: inset is crop shrunk by 35 on every
 * side and decides whether a press moves or resizes. getCrop maps the rectangle into drawable
 * coordinates through the inverse image matrix.
 */
package com.evnoza.greetingcard.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageCropView extends ImageView {

	/**
	 * Mode flags are set on ACTION_DOWN and all cleared together on up or cancel.
	 */
	boolean moving = false;
	boolean draggingTL = false;
	boolean draggingTR = false;
	boolean draggingBL = false;
	boolean draggingBR = false;
	
	/**
	 * Previous and current touch points; each move applies their difference, and the current point
	 * then becomes the previous one.
	 */
	PointF thatTouch = new PointF();
	PointF thisTouch = new PointF();
	
	RectF crop = new RectF();
	RectF inset = new RectF(crop);
	
	Paint paint;
	
	public ImageCropView(Context context) {
		this(context, null);
	}

	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inset.inset(35, 35);
		
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5.0f);
		paint.setColor(0xff33b5e5);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		
		// Only a layout that finds the crop still zero-sized sets the full-view crop, so later
		// layouts keep the user's adjustments.
		if (changed && crop.width() == 0 && crop.height() == 0) {
			
			int width = right - left;
			int height = bottom - top;
			
			crop.set(0, 0, width, height);
			
			inset.set(crop);
			inset.inset(35, 35);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			thisTouch.set(event.getX(), event.getY());
			
			// Inside the inset moves the whole crop; near a corner drags that corner.
			if (inset.contains(thisTouch.x, thisTouch.y)) {
				moving = true;
			} else {
				
				float x = thisTouch.x - crop.left;
				float y = thisTouch.y - crop.top;
				// Each corner owns a circle of radius 35, compared squared to avoid a square root.
				// For example, a touch 20 right of and 25 below the top-left corner gives 400+625
				// = 1025 <= 1225, so that corner is dragged. A press outside the inset and all
				// four circles changes nothing.
				if (x * x + y * y <= 35 * 35) {
					draggingTL = true;
				}
				
				x = event.getX() - crop.right;
				y = event.getY() - crop.top;
				if (x * x + y * y <= 35 * 35) {
					draggingTR = true;
				}
				
				x = event.getX() - crop.left;
				y = event.getY() - crop.bottom;
				if (x * x + y * y <= 35 * 35) {
					draggingBL = true;
				}
				
				x = event.getX() - crop.right;
				y = event.getY() - crop.bottom;
				if (x * x + y * y <= 35 * 35) {
					draggingBR = true;
				}
			}
			thatTouch.set(thisTouch);
			break;
		}
		
		case MotionEvent.ACTION_MOVE: {
			thisTouch.set(event.getX(), event.getY());
			
			float dX = thisTouch.x - thatTouch.x;
			float dY = thisTouch.y - thatTouch.y;
			
			if (moving) {
				
				crop.offset(dX, dY);
				
				// After the offset, each side is pushed back inside the view by shifting, which
				// keeps the crop's size.
				if (crop.top < 0) {
					crop.offset(0, -crop.top);
				}
				if (crop.left < 0) {
					crop.offset(-crop.left, 0);
				}
				if (crop.right > getWidth()) {
					crop.offset(getWidth() - crop.right, 0);
				}
				if (crop.bottom > getHeight()) {
					crop.offset(0, getHeight() - crop.bottom);
				}
				
				// A move never changes the size, so shifting the inset is enough.
				inset.offsetTo(crop.left + 35, crop.top + 35);
			}

			if (draggingTL) {
				crop.top += dY;
				crop.left += dX;
				// Each edge change is undone if that axis would fall below 100 pixels, so the
				// corner stops instead of crossing over. For example, width 120 with the left edge
				// moved +30 gives 90, so left reverts.
				if (crop.width() < 100) {
					crop.left -= dX;
				}
				if (crop.height() < 100) {
					crop.top -= dY;
				}
			}

			if (draggingTR) {
				crop.top += dY;
				crop.right += dX;
				if (crop.width() < 100) {
					crop.right -= dX;
				}
				if (crop.height() < 100) {
					crop.top -= dY;
				}
			}

			if (draggingBL) {
				crop.left += dX;
				crop.bottom += dY;
				if (crop.width() < 100) {
					crop.left -= dX;
				}
				if (crop.height() < 100) {
					crop.bottom -= dY;
				}
			}

			if (draggingBR) {
				crop.right += dX;
				crop.bottom += dY;
				if (crop.width() < 100) {
					crop.right -= dX;
				}
				if (crop.height() < 100) {
					crop.bottom -= dY;
				}
			}
			
			// Corner drags are clamped edge by edge to the view, so only the dragged edges are
			// stopped at the border.
			if (crop.top < 0) {
				crop.top = 0;
			}
			if (crop.left < 0) {
				crop.left = 0;
			}
			if (crop.right > getWidth()) {
				crop.right = getWidth();
			}
			if (crop.bottom > getHeight()) {
				crop.bottom = getHeight();
			}
			
			// Rebuilt after any resize so the next press is classified against the new shape.
			inset.set(crop);
			inset.inset(35, 35);
			
			thatTouch.set(thisTouch);
			break;
		}
		
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			moving = false;
			draggingTL = false;
			draggingTR = false;
			draggingBL = false;
			draggingBR = false;
			break;
		}
		}

		// Redraws after every event; returning true keeps the view receiving the rest of the
		// gesture.
		invalidate();
		
		return true;
	}
	
	public RectF getCrop() {
		
		// A drawable must be set. The crop is mapped back through the image matrix, so each axis's
		// scale and the fit's centring offset are undone, e.g. a 1000x500 drawable in a 500x500 view
		// is drawn at scale 0.5 from y 125, so crop (10,145,110,245) becomes (20,40,220,240).
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		
		RectF scaledCrop = new RectF(crop);
		inverse.mapRect(scaledCrop);
		
		return scaledCrop;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// One Paint serves both the outline and the filled handles, so its style is reset on each
		// draw. The handles' radius of 25 lies within the 35 touch radius.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(crop, paint);
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(crop.left, crop.top, 25, paint);
		canvas.drawCircle(crop.right, crop.top, 25, paint);
		canvas.drawCircle(crop.left, crop.bottom, 25, paint);
		canvas.drawCircle(crop.right, crop.bottom, 25, paint);
	}
}
