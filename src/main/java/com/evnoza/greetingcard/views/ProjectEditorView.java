/*
 * Draws a greeting-card project into a fixed 960 by 960 off-screen bitmap and scales that bitmap
 * to fit the view. Touch handling hit-tests adornments first, then layout shapes, drags the hit
 * item in card units, and reports taps and double taps to a ProjectEditorController. The scale set
 * in onMeasure and the offsets set in onDraw are shared with hit testing, so touches map correctly
 * only after a measure and a draw. Decoded images live in the shared App.ImageMap cache, and each
 * draw evicts and recycles entries it did not use. onDraw and the touch handlers read project
 * directly, so setProject must come before either.
 */
package com.evnoza.greetingcard.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.controllers.ProjectEditorController;
import com.evnoza.greetingcard.models.Adornment;
import com.evnoza.greetingcard.models.Frame;
import com.evnoza.greetingcard.models.Layout;
import com.evnoza.greetingcard.models.Photo;
import com.evnoza.greetingcard.models.Project;
import com.evnoza.greetingcard.models.Sticker;
import com.evnoza.greetingcard.models.Text;
import com.evnoza.greetingcard.models.shapes.BaseShape;
import com.evnoza.greetingcard.models.shapes.CircleShape;
import com.evnoza.greetingcard.models.shapes.PolygonShape;
import com.evnoza.greetingcard.models.shapes.RectangleShape;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class ProjectEditorView extends View {
	/**
	 * Share of the measured spec size this view takes, read from styled attributes. It defaults to
	 * 1, the full available size.
	 */
	private float maxWidthPercent;
	private float maxHeightPercent;

	/**
	 * View pixels per card unit, set in onMeasure from the smaller measured side. For a 480 by 720
	 * view it is 480 / 960 = 0.5.
	 */
	private float scale = 1.0f;
	/**
	 * Offsets that center the square card inside a non-square view. onDraw sets them, and the hit
	 * tests subtract them; both stay 0 until the first draw.
	 */
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	private ProjectEditorController controller;

	/**
	 * True until the end of the first onDraw. While it is true, adornment photos keep their stored
	 * scale and position; on later draws, a photo whose bitmap is not yet cached is scaled down
	 * and centered.
	 */
	public boolean initialDraw = true;

	/**
	 * Card surface in card units that every layer is drawn into. getBitmap hands out this same
	 * instance.
	 */
	Bitmap bitmap = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(bitmap);
	Paint paint = new Paint();
	TextPaint text = new TextPaint();
	Matrix matrix = new Matrix();
	
	/**
	 * Gesture points in view pixels. touchDown anchors the drag threshold, and touchLast is the
	 * previous point, used for per-move deltas.
	 */
	private PointF touchDown = new PointF();
	private PointF touchLast = new PointF();
	private PointF touch = new PointF();
	private Project project;
	/**
	 * Index of the layout shape hit on ACTION_DOWN, or -1 for none. The same index is the key into
	 * the project's photo map.
	 */
	private int shape;
	/**
	 * Adornment hit on ACTION_DOWN. When set, it takes precedence over shape for dragging.
	 */
	private Adornment adornment;	
	/**
	 * Becomes true once the finger passes the drag threshold and stays true for the rest of the
	 * gesture, so later small moves still drag.
	 */
	private boolean moved;
	private GestureDetector gd;
	
	Rect textBounds = new Rect();
	RectF photoBounds = new RectF();
	RectF shapeBounds = new RectF();
	Path fullPath = new Path();
	
	public ProjectEditorView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        gd = new GestureDetector(context, new Listener());
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
        		R.styleable.ProjectEditorView);
        // With base and pbase of 1, a value such as "50%" or "50%p" yields 0.5.
        maxWidthPercent = styledAttributes.getFraction(R.styleable.ProjectEditorView_horizontalShare, 1, 1, 1f);
        maxHeightPercent = styledAttributes.getFraction(R.styleable.ProjectEditorView_verticalShare, 1, 1, 1f);
        styledAttributes.recycle();
    }

    public void setProject(Project project) {
    	// Invalidating schedules onDraw, so the new project is rendered into the card bitmap.
    	this.project = project;		
		invalidate();
    }
    
    public void setController(ProjectEditorController controller) {
    	this.controller = controller;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored: the view always takes its share of the offered size. For
		// example, specs of 1080 by 1500 with shares of 1 and 0.8 give 1080 by 1200 and a scale of
		// 1080 / 960 = 1.125.
		float maxWidth = MeasureSpec.getSize(widthMeasureSpec) * maxWidthPercent;
        float maxHeight = MeasureSpec.getSize(heightMeasureSpec) * maxHeightPercent;      
        
        setMeasuredDimension((int) maxWidth, (int) maxHeight);
        
        scale = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 960.0f;    
	}
	
	public Bitmap getBitmap() {		
		// Returns the live off-screen bitmap. Its contents are whatever the last onDraw produced,
		// without the empty-card hint text.
		return this.bitmap;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
    {
		// Every event goes to the gesture detector first, so taps and double taps reach Listener
		// even though this method handles down and move itself.
		gd.onTouchEvent(event);
		
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	adornment = null;
        	shape = -1;
        	moved = false;
        	touchDown.set(event.getX(), event.getY());
        	touchLast.set(touchDown);
        	touch.set(touchDown);
        	
        	adornment = getAdornmentAt(touch);
        	if(adornment != null) {
        		if(controller != null)
        			controller.onAdornmentClicked(adornment);
        	} else {
	        	shape = getShapeIndexAt(touch);
		        if (shape != -1) {
		        	// Photos are looked up by shape index. A null result means the shape has no
		        	// photo yet.
		        	Photo photo = project.getPhotos().get(shape);
		        	if(photo != null && controller != null) {
		        		controller.onShapeClicked(shape);
		        	}
		        }
        	}
         break;
         
        case MotionEvent.ACTION_MOVE:
            float x = event.getX();
            float y = event.getY();
            touch.set(event.getX(), event.getY());
        	if(adornment != null) {
                // dst2 returns a squared distance, so 100 means the finger must move more than 10
                // pixels from touchDown before the drag starts. The delta is divided by scale to
                // get card units: 20 pixels at scale 0.5 moves the item 40 units.
                if(moved || (dst2(touchDown, x, y) > 100)) {
                    adornment.setX(adornment.getX() + (touch.x - touchLast.x) / scale);
                    adornment.setY(adornment.getY() + (touch.y - touchLast.y) / scale);
                   	moved = true;
                }

                // touchLast advances even before the threshold is passed, so the first applied
                // delta is measured from the previous move and not from touchDown. The item
                // therefore does not jump by the slop distance.
                touchLast.set(touch);
               	invalidate();                        		
        	} else {
		        if (shape != -1) {
		        	Photo photo = project.getPhotos().get(shape);
		            // The threshold still applies when the shape has no photo. In that case only
		            // moved changes, and nothing is repositioned.
		            if(moved || (dst2(touchDown, x, y) > 100)) {
		            	if(photo != null) {
		            		photo.setX(photo.getX() + (touch.x - touchLast.x) / scale);
		            		photo.setY(photo.getY() + (touch.y - touchLast.y) / scale);
		            	}
		            	moved = true;
		            }
		                
	              	touchLast.set(touch);                               	
	               	invalidate();                                        	
		        }
	        } 	
        	break;         
        case MotionEvent.ACTION_UP:
            break;
        }
 
      // Returning true for every action keeps the move events of this gesture coming to this view.
      return true; 
    }
	
    /**
     * Squared Euclidean distance, which avoids a square root; callers compare it with squared
     * thresholds. From (0,0) to (6,8) it is 100.
     */
    public static float dst2(PointF a, PointF b) {
    	return dst2(a.x, a.y, b.x, b.y );
    }

    public static float dst2(PointF a, float x2, float y2) {
    	return dst2( a.x, a.y, x2, y2 );
    }

    public static float dst2(float x1, float y1, float x2, float y2) {
    	float dx = (x2 - x1);
    	float dy = (y2 - y1);
    	return dx * dx + dy * dy;
    }
    
    /**
     * Cache keys touched during the current draw. The list is cleared at the start of onDraw and
     * used at the end to decide which App.ImageMap entries to evict.
     */
    ArrayList<String> usedUris = new ArrayList<String>();
	@Override
	protected void onDraw(Canvas realCanvas)
	{	
    	if (isInEditMode()) {
    		return;
    	}
    	
    	usedUris.clear();
    	
		// fullPath collects the outline of every layout shape for the rounded-corner border pass
		// after the loop.
		fullPath.reset();

		// BACKGROUND COLOR
		canvas.drawColor(Color.WHITE);
		
		// +BACKGROUND IMAGE
		if(project.getBackground() != null) {
			// A cache miss decodes the image and stores the result under the URI string, so later
			// draws reuse it.
			Bitmap bitmap = App.ImageMap.get(project.getBackground().getUri().toString());
			if(bitmap == null) {
				bitmap = loadBitmap(getContext(), project.getBackground().getUri());
				App.ImageMap.put(project.getBackground().getUri().toString(), bitmap);
			}
			usedUris.add(project.getBackground().getUri().toString());
			
			if(bitmap != null) {
				photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// CENTER keeps the aspect ratio and letterboxes. A 1920 by 1080 image becomes 960
				// by 540, placed at y = 210.
				shapeBounds.set(0, 0, 960.0f, 960.0f);
				// fit crop rect into shape
				matrix.setRectToRect(photoBounds, shapeBounds, ScaleToFit.CENTER);						
				canvas.drawBitmap(bitmap, matrix, null);
			}
		}
		// -BACKGROUND IMAGE
		
		paint.setColor(project.getBorders().getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(project.getBorders().getWidth());
		
		// This size affects only the measurement at the end of each shape iteration. Text
		// adornments set their own size later.
		text.setTextSize(36f);
        
        paint.setAntiAlias(true);
		
		
		Layout layout = project.getLayout();		
		if( layout != null ) {
			// A single Path is reused for each shape and reset at the top of each iteration.
			Path path = new Path();
			List<BaseShape> shapes = project.getLayout().getShapes();
			int n = shapes.size();
			for(int i=0; i<n; i++) {
				path.reset();
				BaseShape shape = shapes.get(i);
				if(shape instanceof RectangleShape) {
					RectangleShape rectShape = (RectangleShape)shape;
					// Edges are clamped inward by half the stroke width so the whole stroke stays
					// inside 0 to 960. With a width of 10, x1 is at least 5 and x2 at most 955.
					// Only the border and fullPath use the clamped values; the photo clip uses the
					// shape's own bounds.
					float x1 = Math.max(paint.getStrokeWidth()/2, rectShape.getX1());
					float x2 = Math.min(960.0f - paint.getStrokeWidth()/2, rectShape.getX2());

					float y1 = Math.max(paint.getStrokeWidth()/2, rectShape.getY1());
					float y2 = Math.min(960.0f - paint.getStrokeWidth()/2, rectShape.getY2());

					Photo photo = project.getPhotos().get(i);
					if(photo != null) {
						Uri uri = photo.getUri();
						usedUris.add(uri.toString());

						Bitmap bitmap = App.ImageMap.get(uri.toString());
						
						if(bitmap == null) {
							bitmap = loadPhoto(getContext(),photo);
							App.ImageMap.put(uri.toString(), bitmap);
						}
						
						// save and restore wrap the clip so it does not leak into later shapes or
						// adornments.
						canvas.save();
						
						if(bitmap != null)
						{
							photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
							shape.getBounds(shapeBounds);
							// fit crop rect into shape
							matrix.setRectToRect(photoBounds, shapeBounds, ScaleToFit.CENTER);
							// The fitted photo gets the user's scale and rotation about the shape
							// center, then a translation in card units. For example, an 800 by 600
							// photo fitted into a 400 by 400 shape at the origin covers y 50 to
							// 350. At scale 2 it spans x -200 to 600 and y -100 to 500, and the
							// clip trims it to the shape.
							matrix.postScale(photo.getScale(), photo.getScale(), shapeBounds.centerX(), shapeBounds.centerY());
							matrix.postRotate(photo.getRotation(), shapeBounds.centerX(), shapeBounds.centerY());
							matrix.postTranslate(photo.getX(), photo.getY());
							
							canvas.clipRect(shapeBounds);
							canvas.drawBitmap(bitmap, matrix, null);
						}
						canvas.restore();
					}
					
					if(project.getBorders().isVisible())
						canvas.drawRect(x1,y1,x2,y2,paint);

					fullPath.addRect(x1, y1, x2, y2, Path.Direction.CW);
				}

				if(shape instanceof PolygonShape) {
					PolygonShape polyShape = (PolygonShape)shape;
					float[] vertices = polyShape.getVertices();
					int vertexCount = vertices.length / 2;
					
					// Vertices are flat x,y pairs. The path starts at
					// the last vertex, visits every vertex in order including the last again, and
					// then closes.
					float x1 = vertices[(vertexCount-1)*2 + 0];
					float y1 = vertices[((vertexCount-1)*2) + 1];

					// The first vertex is clamped like the rectangle edges, so the stroke stays on
					// the card.
					x1 = Math.max(paint.getStrokeWidth()/2, x1);
					x1 = Math.min(960.0f - paint.getStrokeWidth()/2, x1);

					y1 = Math.max(paint.getStrokeWidth()/2, y1);
					y1 = Math.min(960.0f - paint.getStrokeWidth()/2, y1);

					path.moveTo(x1, y1);
					for(int k=0; k<vertexCount; k++) {
						float x2 = vertices[k*2 + 0];
						float y2 = vertices[(k*2) + 1];

						x2 = Math.max(paint.getStrokeWidth()/2, x2);
						x2 = Math.min(960.0f - paint.getStrokeWidth()/2, x2);

						y2 = Math.max(paint.getStrokeWidth()/2, y2);
						y2 = Math.min(960.0f - paint.getStrokeWidth()/2, y2);
						path.lineTo(x2, y2);
					}
					
					path.close();				
					
					Photo photo = project.getPhotos().get(i);
					if(photo != null) {						
						Uri uri = photo.getUri();
						usedUris.add(uri.toString());

						Bitmap bitmap = App.ImageMap.get(uri.toString());
						if(bitmap == null) {
							bitmap = loadPhoto(getContext(),photo);
							App.ImageMap.put(uri.toString(), bitmap);
						}
						
						if(bitmap != null) {	
							canvas.save();

							photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
							shape.getBounds(shapeBounds);
							// fit crop rect into shape
							matrix.setRectToRect(photoBounds, shapeBounds, ScaleToFit.CENTER);
							matrix.postScale(photo.getScale(), photo.getScale(), shapeBounds.centerX(), shapeBounds.centerY());
							matrix.postRotate(photo.getRotation(), shapeBounds.centerX(), shapeBounds.centerY());								
							matrix.postTranslate(photo.getX(), photo.getY());
							
							// The polygon path, not its bounding box, limits where the photo
							// shows.
							canvas.clipPath(path);
							canvas.drawBitmap(bitmap, matrix, null);
							
							canvas.restore();
						}
					}								
					if(project.getBorders().isVisible())
						canvas.drawPath(path, paint);
					
					// The polygon is added after it is drawn so the rounded border pass outlines
					// it too.
					fullPath.addPath(path);						
				}

				if(shape instanceof CircleShape) {
					CircleShape circShape = (CircleShape)shape;
					
					Photo photo = project.getPhotos().get(i);
					if(photo != null) {
						Uri uri = photo.getUri();
						usedUris.add(uri.toString());

						Bitmap bitmap = App.ImageMap.get(uri.toString());
						if(bitmap == null) {
							bitmap = loadPhoto(getContext(),photo);
							App.ImageMap.put(uri.toString(), bitmap);
						}
						
						if(bitmap != null) {
							canvas.save();
							
							// The circle path is built only when a bitmap exists, because it
							// serves solely as the photo clip. The border and fullPath below use
							// getX and getY with the radius.
							path.addCircle(shape.getCenterX(), shape.getCenterY(), circShape.getRadius(), Path.Direction.CW);

							photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
							shape.getBounds(shapeBounds);
							// fit crop rect into shape
							matrix.setRectToRect(photoBounds, shapeBounds, ScaleToFit.CENTER);
							matrix.postScale(photo.getScale(), photo.getScale(), shapeBounds.centerX(), shapeBounds.centerY());
							matrix.postRotate(photo.getRotation(), shapeBounds.centerX(), shapeBounds.centerY());
							matrix.postTranslate(photo.getX(), photo.getY());
							
							canvas.clipPath(path);
							canvas.drawBitmap(bitmap, matrix, null);
							
							canvas.restore();
						}
					}

					if(project.getBorders().isVisible())
						canvas.drawCircle(circShape.getX(), circShape.getY(), circShape.getRadius(), paint);
					
					fullPath.addCircle(circShape.getX(), circShape.getY(), circShape.getRadius(), Path.Direction.CW);					
				}
				
				text.getTextBounds("Add Picture", 0, "Add Picture".length(), textBounds);
			}
			if( project.getBorders().isVisible() ) {
				// draw full path with rounded corners
				paint.setPathEffect(new CornerPathEffect(project.getBorders().getRadius()));
				canvas.drawPath(fullPath, paint);
				paint.setPathEffect(null);
			}
		}
	
		if( project.getBorders().isVisible() ) {
			// The outer frame is inset by half the stroke width, so the full stroke is visible at
			// the card edges.
			canvas.drawRect(paint.getStrokeWidth()/2, paint.getStrokeWidth()/2, 960.0f-paint.getStrokeWidth()/2, 960.0f-paint.getStrokeWidth()/2, paint);
		}
		
		// The card shows as a square of the smaller view side. A 1080 by 1200 view gives size
		// 1080, offsetX 0 and offsetY 60.
		int size = Math.min(getWidth(), getHeight());
		
		offsetX = (getWidth() - size) / 2.0f;
		offsetY = (getHeight() - size) / 2.0f;

		List<Adornment> adornments = project.getAdornments();
		
		// photos are drawn below all other adornments
		Collections.sort(adornments, new Comparator<Adornment>()
		{
			@Override
			public int compare(Adornment adornment1, Adornment adornment2)
			{
				if((adornment1 instanceof Photo) && !(adornment2 instanceof Photo))
					return -1;
				else if((adornment2 instanceof Photo) && !(adornment1 instanceof Photo))
					return 1;
				else return 0;
			}
		});

		Bitmap bitmap;
		for(Adornment adornment : adornments) {
			if(adornment instanceof Photo) {
				Photo photo = (Photo)adornment;
				
				Uri uri = photo.getUri();
				usedUris.add(uri.toString());

				bitmap = App.ImageMap.get(uri.toString());
				
				if(bitmap == null) {
					bitmap = loadPhoto(getContext(), photo);
					if(bitmap != null) {
						// only initialize the scale, position if they aren't set 
						if(!initialDraw) {
							if(bitmap.getWidth() > 960 || bitmap.getHeight() > 960)
								photo.setScale(960.0f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
							
							// position the photo in the center of the card
							photo.setX((960 - bitmap.getWidth()) / 2.0f);
							photo.setY((960 - bitmap.getHeight()) / 2.0f);							
						}
						
						App.ImageMap.put(uri.toString(), bitmap);						
					}
				}
				
				if(bitmap != null) {
					photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	
					// The bounds start as the unscaled bitmap rectangle at x,y. The inset then
					// shrinks them by half the size change on each side, giving the scaled,
					// unrotated footprint. At scale 0.8 a 1200 by 800 bitmap is inset by 120 and
					// 80.
					RectF rect = photo.getBounds();

					rect.left = photo.getX();
					rect.top = photo.getY();
					rect.right = photo.getX() + bitmap.getWidth();
					rect.bottom = photo.getY() + bitmap.getHeight();

					float width = bitmap.getWidth() * photo.getScale();
			        float height = bitmap.getHeight() * photo.getScale();
			        float dx = (bitmap.getWidth() - width) / 2.0f;
			        float dy = (bitmap.getHeight() - height) / 2.0f;
			        
			        rect.inset(dx, dy);
							
					matrix.reset();
					shapeBounds.set(0, 0, 960.0f, 960.0f);
					// Scale and rotation happen around the bitmap's own center, then the
					// translation places its unscaled top-left at x,y. This matches the bounds
					// computed above.
					matrix.postScale(photo.getScale(), photo.getScale(), photoBounds.centerX(), photoBounds.centerY());
					matrix.postRotate(photo.getRotation(), photoBounds.centerX(), photoBounds.centerY());
					matrix.postTranslate(photo.getX(), photo.getY());
										
					canvas.drawBitmap(bitmap, matrix, null);
				}
			}
			if( adornment instanceof Text ) {
				Text adornmentText = (Text)adornment;				
				
				text.setFakeBoldText(adornmentText.isBold());
				if( adornmentText.isItalic() )
			        text.setTextSkewX(-0.25f);
				else
					text.setTextSkewX(0.0f);

				text.setUnderlineText(adornmentText.isUnderline());
			    text.setColor(adornmentText.getTextColor());
			    text.setTypeface(adornmentText.getTypeface());
			    text.setTextSize(adornmentText.getTextSize());
			    text.setShadowLayer(2f * getResources().getDisplayMetrics().density, 0, 1,  0x88000000);
			    
				float left = adornmentText.getX();
				// When the rotation is within 15 degrees of 90, counted modulo 360, the Y
				// coordinate becomes the width limit. Rotations of 90, 100 and -270 all qualify;
				// 270 gives 180 and does not.
				if(Math.abs((90f - adornmentText.getRotation()) % 360f) <= 15f)
					left = adornmentText.getY();
				
				// This is the text's natural single-line width, capped so it wraps before the
				// card's right edge, and never below 0 for a text left beyond that edge.
				float width = Math.max(0.0f, Math.min(960.0f - left, android.text.Layout.getDesiredWidth(adornmentText.getText(), text)));
				android.text.Layout.Alignment alignment = android.text.Layout.Alignment.ALIGN_NORMAL;
				// Alignment -1 maps to normal, 0 to center and 1 to opposite. Any other value
				// stays normal.
				switch(adornmentText.getAlignment()) {
					case -1:
						alignment = android.text.Layout.Alignment.ALIGN_NORMAL;
						break;

					case 1:
						alignment = android.text.Layout.Alignment.ALIGN_OPPOSITE;
						break;

					case 0:
						alignment = android.text.Layout.Alignment.ALIGN_CENTER;
						break;
				}

				StaticLayout textLayout = new StaticLayout(adornmentText.getText(), text, (int)Math.ceil(width), alignment, 1.0f, 0.0f, true);
				// Empty bounds mark a text that has not been laid out yet. Its x,y is then taken
				// as the center and moved to the top-left: a 200 by 50 layout at (480,480) moves
				// to (380,455). In both branches the bounds become the layout size at the
				// integer-truncated position.
				if(adornmentText.getBounds().isEmpty()) {
					adornmentText.setX(adornmentText.getX() - textLayout.getWidth() / 2.0f);
					adornmentText.setY(adornmentText.getY() - textLayout.getHeight() / 2.0f);
					adornmentText.getBounds().set(0.0f, 0.0f, textLayout.getWidth(), textLayout.getHeight());
					adornmentText.getBounds().offsetTo((int)adornmentText.getX(), (int)adornmentText.getY());
				} else {
					adornmentText.getBounds().set(0.0f, 0.0f, textLayout.getWidth(), textLayout.getHeight());
					adornmentText.getBounds().offsetTo((int)adornmentText.getX(), (int)adornmentText.getY());
				}
				
				// draw text centered on the text point
				if( adornmentText.getRotation() != 0.0f ) {
					canvas.save();
					// Rotation pivots on the bounds center, then the layout draws from its
					// top-left corner.
					canvas.rotate( adornmentText.getRotation(), adornmentText.getBounds().centerX(), adornmentText.getBounds().centerY());
					canvas.translate(adornmentText.getX(), adornmentText.getY());
							
					textLayout.draw(canvas);
					canvas.restore();
				}
				else {
					canvas.save();
					canvas.translate(adornmentText.getX(), adornmentText.getY()); 
					textLayout.draw(canvas);
					canvas.restore();					
				}
			}
		
			if( adornment instanceof Sticker) {
				Sticker sticker = (Sticker)adornment;
				// Stickers come from the app assets under images/ and are cached under their name,
				// not a URI.
				bitmap = App.ImageMap.get(sticker.getName());
				if(bitmap == null)
					try {
						InputStream is = getContext().getAssets().open("images/"+sticker.getName());
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
						App.ImageMap.put(sticker.getName(), bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}

				if(bitmap != null) {
					photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	
					RectF rect = sticker.getBounds();
					
					// The bounds are built from the unscaled bitmap at the sticker position, then
					// inset to the scaled size, the same way as for photos.
					sticker.getBounds().set((int)sticker.getX(), (int)sticker.getY(), (int)sticker.getX() + bitmap.getWidth(), (int)sticker.getY() + bitmap.getHeight());
					rect.left = sticker.getX();
					rect.top = sticker.getY();
					rect.right = sticker.getX() + bitmap.getWidth();
					rect.bottom = sticker.getY() + bitmap.getHeight();
			        
			        float width = bitmap.getWidth() * sticker.getScale();
			        float height = bitmap.getHeight() * sticker.getScale();
			        float dx = (bitmap.getWidth() - width) / 2.0f;
			        float dy = (bitmap.getHeight() - height) / 2.0f;
			        
			        rect.inset(dx, dy);
			        
					matrix.reset();
					matrix.postScale(sticker.getScale(), sticker.getScale(), photoBounds.centerX(), photoBounds.centerY());
					matrix.postRotate(sticker.getRotation(), photoBounds.centerX(), photoBounds.centerY());
					matrix.postTranslate(sticker.getX(), sticker.getY());
										
					canvas.drawBitmap(bitmap, matrix, null);
				}
			}
		
			// Frame adornments are fitted to the whole card, like the background, at their place
			// in the sorted order.
			if( adornment instanceof Frame ) {
				Frame frame = (Frame)adornment;				
				
				bitmap = App.ImageMap.get(frame.getUri().toString());
				
				if(bitmap == null) {
					bitmap = loadBitmap(getContext(), frame.getUri());
					App.ImageMap.put(frame.getUri().toString(), bitmap);
				}

				usedUris.add(frame.getUri().toString());
				
				if(bitmap != null) {
					photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					shapeBounds.set(0, 0, 960.0f, 960.0f);
					// fit crop rect into shape
					matrix.reset();
					matrix.setRectToRect(photoBounds, shapeBounds, ScaleToFit.CENTER);						
					canvas.drawBitmap(bitmap, matrix, null);
				}
			}
		}
		
		// The project frame is drawn after every adornment, so it sits on top of them all.
		if(project.getFrame() != null) {
			bitmap = App.ImageMap.get(project.getFrame().getUri().toString());
			
			if(bitmap == null) {
				bitmap = loadBitmap(getContext(), project.getFrame().getUri());
				App.ImageMap.put(project.getFrame().getUri().toString(), bitmap);
			}

			if(bitmap != null) {
				usedUris.add(project.getFrame().getUri().toString());
			
				photoBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				shapeBounds.set(0, 0, 960.0f, 960.0f);
				// fit crop rect into shape
				matrix.setRectToRect(photoBounds, shapeBounds, ScaleToFit.CENTER);						
				canvas.drawBitmap(bitmap, matrix, null);			
			}
		}
		
		matrix.reset();
		// The card is mapped onto the view. At scale 1.125 and offsetY 60, card point (0,0) lands
		// at view (0,60).
		matrix.postScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
		realCanvas.drawBitmap(this.bitmap, matrix, null);
		
		// The hint is drawn on the real canvas in view pixels, 75% of the view width and centered,
		// so it never appears in getBitmap.
		if(project.getType() == Project.TYPE_CARD && project.isEmpty()) {
			TextPaint paint = new TextPaint();
			int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, getResources().getDisplayMetrics());
			paint.setTextSize( textSize );
			paint.setAntiAlias(true);
			StaticLayout textLayout = new StaticLayout("Use the buttons below to add elements to your card", paint, (int)(getWidth() * .75f), android.text.Layout.Alignment.ALIGN_CENTER, 1f, 0f, true );
			realCanvas.save();
			realCanvas.translate((getWidth() - textLayout.getWidth()) / 2, (getHeight() - textLayout.getHeight()) / 2);
			textLayout.draw(realCanvas);
			realCanvas.restore();
		}
		
		// release cached bitmaps that were not used in this draw
		Set<Entry<String, Bitmap>> entries = App.ImageMap.entrySet();
        Iterator<Entry<String, Bitmap>> iter = entries.iterator();
        while(iter.hasNext()) {
            Entry<String, Bitmap> entry = iter.next();
            if(!usedUris.contains(entry.getKey())) {
    			bitmap = entry.getValue();
    			if(bitmap != null)
    				entry.getValue().recycle();

    			iter.remove();
            }
        }
        
        // From here on, photos that are newly loaded get the fit-and-center placement.
        initialDraw = false;
	}
	
	private int getShapeIndexAt(PointF p) {
		return getShapeIndexAt(p.x, p.y);
	}

	/**
	 * View coordinates become card units through (x - offsetX) / scale; with scale 1.125, view x
	 * 600 is card x 533.3. Shapes are tested from last to first, so the one drawn on top wins.
	 */
	private int getShapeIndexAt(float x, float y) {
		if( project.getLayout() != null) {
			List<BaseShape> shapes = project.getLayout().getShapes();
			for(int i = shapes.size() - 1; i >= 0; i--) {
				BaseShape shape = shapes.get(i);
					if(shape.contains((x - offsetX) / scale, (y - offsetY) / scale))
						return i;
			}
		}			
		return -1;
	}
	
	private Adornment getAdornmentAt(PointF p) {
		return getAdornmentAt(p.x, p.y);
	}	

	/**
	 * Tests from the end of the list, so the last-drawn adornment wins. After onDraw's sort, this
	 * means non-photo adornments beat photos.
	 */
	private Adornment getAdornmentAt(float x, float y) {
		List<Adornment> adornments = project.getAdornments();
		for(int i = adornments.size() - 1; i >= 0; i--) {
			Adornment adornment = adornments.get(i);
			if(adornment.contains((x - offsetX) / scale, (y - offsetY) / scale))
				return adornment;
		}
		return null;
	}
	
	private class Listener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Adornment adornment = getAdornmentAt(e.getX(), e.getY());
			if( adornment != null ) {
				controller.onAdornmentClicked(adornment);
			}
			else {
				int shape = getShapeIndexAt(e.getX(), e.getY());
				if(shape >= 0 && controller != null)
					controller.onShapeClicked(shape);
				else {
					// A background click is reported only inside the card.
					if(e.getX() >= offsetX && e.getX() < offsetX + (960.0f * scale)
							&& e.getY() >= offsetY && e.getY() < offsetY + (960.0f * scale))
						controller.onBackgroundClicked();
				}
			}
			 
			return true;
		}
	
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean result = false;
			
			Adornment adornment = getAdornmentAt(e.getX(), e.getY());
			if( adornment != null ) {
				controller.onAdornmentDoubleClicked(adornment);
				result = true;
			}
			else {
				result = super.onDoubleTap(e);			
			}
			
			return result;
		}
    }
	
	@SuppressLint("NewApi")
	public Bitmap loadPhoto(Context context, Photo photo) {		
		Bitmap bitmap = null;

		try {
			BitmapFactory.Options o = new BitmapFactory.Options();  
            o.inJustDecodeBounds = true;
           
			InputStream in = context.getContentResolver().openInputStream(photo.getUri());

		    BitmapFactory.decodeStream(in, null, o);
		    in.close();
		    
            o.inJustDecodeBounds = false;

            Bitmap fullBitmap = null;
            
            o.inSampleSize = calculateInSampleSize(o, 960, 960);			
			in = context.getContentResolver().openInputStream(photo.getUri());
            
            Rect crop = photo.getCrop();
			if(crop != null) {
				// crop covers the whole image
				if(crop.width() == o.outWidth && crop.height() == o.outHeight) {
					fullBitmap = BitmapFactory.decodeStream(in, null, o);		            
				}
				else {
					o.inSampleSize = calculateInSampleSize(o, 960, 960);

					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
						// The region decoder decodes only the crop area, applying the sample size,
						// so an area from a large image does not need a full decode.
						BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, true);
						crop.sort();
				
						if(crop.top < 0)
							crop.top = 0;
							
						if(crop.left < 0)
							crop.left = 0;
							
						if(crop.right > o.outWidth)
							crop.right = o.outWidth;
							
						if(crop.bottom > o.outHeight)
							crop.bottom = o.outHeight;
							
						fullBitmap = decoder.decodeRegion(crop, o);
						decoder.recycle();
					}
					else {
						Bitmap original = BitmapFactory.decodeStream(in);
						crop.sort();
							
						if(crop.top < 0)
							crop.top = 0;
								
						if(crop.left < 0)
							crop.left = 0;
								
						if(crop.right > o.outWidth)
							crop.right = o.outWidth;
								
						if(crop.bottom > o.outHeight)
							crop.bottom = o.outHeight;

						// createBitmap can return the source itself when the subset covers it
						// entirely. The identity check prevents recycling the bitmap that is
						// returned.
						Bitmap cropped = Bitmap.createBitmap(original, crop.left, crop.top, crop.width(), crop.height(), null, false);
						if( cropped != original ) 
							original.recycle();
									
						fullBitmap = cropped;
					}			
				}
			}
			else {
				fullBitmap = BitmapFactory.decodeStream(in, null, o);		            
			}
			bitmap = fullBitmap;
			in.close();
		}
	    catch (FileNotFoundException e) {
	    } catch (IOException e) {
		} catch(SecurityException e) {
			// Don't have permission to access the URI, so remove it from the card	    	
			Set<Entry<Integer, Photo>> entries = project.getPhotos().entrySet();
			Iterator<Entry<Integer, Photo>> iter = entries.iterator();
			while(iter.hasNext()) {
				Entry<Integer, Photo> entry = iter.next();
				if(entry.getValue().equals(photo)) {						
					iter.remove();
				}
			}
		}
		

		return bitmap;
	}
	
	@SuppressLint("NewApi")
	public Bitmap loadBitmap(Context context, Uri uri) {
		Bitmap bitmap = null;
		
		InputStream in;		
		try {
			if(uri.getScheme().equals("http")) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

				URL url = new URL(uri.toString());
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(5000);
				in = c.getInputStream();
				
				// getContentLength returns -1 when the length is unknown, which becomes an initial
				// capacity of 0.
				ByteArrayOutputStream os = new ByteArrayOutputStream(Math.max(0, c.getContentLength()));
				final byte[] buff = new byte[1024];
			    int bytesRead;
			    while ((bytesRead = in.read(buff)) != -1)
			    {
			        os.write(buff, 0, bytesRead);
			    }
			    in.close();
			    c.disconnect();
			    
			    final byte[] allData = os.toByteArray();
			    os.close();
			    
				BitmapFactory.Options o = new BitmapFactory.Options();  
				o.inJustDecodeBounds = true;
				
				// First decode with inJustDecodeBounds=true to check dimensions
			    BitmapFactory.decodeByteArray(allData, 0, allData.length, o);
			   
			    // Calculate inSampleSize
			    o.inJustDecodeBounds = false;
			    o.inSampleSize = calculateInSampleSize(o, 960, 960);

			    bitmap = BitmapFactory.decodeByteArray(allData, 0, allData.length, o);

			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().build());
			}
			else {
				BitmapFactory.Options o = new BitmapFactory.Options();  
				o.inJustDecodeBounds = true;
				
				in = context.getContentResolver().openInputStream(uri);
				// First decode with inJustDecodeBounds=true to check dimensions
			    BitmapFactory.decodeStream(in, null, o);
			    in.close();
			    
			    // Calculate inSampleSize
			    o.inJustDecodeBounds = false;
			    o.inSampleSize = calculateInSampleSize(o, 960, 960);			
			    
			    in = context.getContentResolver().openInputStream(uri);	
			    bitmap = BitmapFactory.decodeStream(in, null, o);
			    in.close();
			}
			
		}
	    catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }

		return bitmap;
	}
	
	/**
	 * Returns the smaller of the two rounded ratios, so the decoded image stays at least about the
	 * requested size on one side. For 4000 by 3000 against 960 by 960, the ratios are 4 and 3,
	 * giving 3. An image within both limits gives 1.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        // When one side is far under the limit, its ratio can round to 0. For 100 by 970 the
	        // result is 0, which the decoder treats as 1.
	        if(heightRatio < widthRatio) {
	            inSampleSize = heightRatio;
	        } else {
	            inSampleSize = widthRatio;
	        }
	    }
	    return inSampleSize;
	}
}
