/*
 * Signature pad view: touch strokes go into an offscreen white bitmap the size of the view, but
 * only a centered box with a 240:135 ratio is shown and exported. onSizeChanged sizes that box,
 * scales the stroke width to it and paints any queued signature into it once. A live Path is drawn
 * over the bitmap until the finger lifts, and is then committed to it. IsSigned gates getSig, and
 * getSig's result in turn gates relayout.
 */
package com.zalrafen.parents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class PaintView extends View {
    
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path    mPath;
    private Paint   mBitmapPaint;
    private Paint   mPaint;
    /**
     * Signature waiting to be stretched into the box on the next relayout.
     */
    private Bitmap tempSig;
    private int screenWidth;
    private int screenHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    private int leftOffSet;
    private int topOffSet;
    /**
     * Box ratio, and the export size getSig uses when DefaultLabel is true.
     */
    private double defaultWidth = 240 ;
    private double defaultHeight = 135 ;
    private double maxWidth = 600 ;
    private double maxHeight = 338 ;
    private int strokeWidth = 3;
	private boolean editable = true;

    public PaintView(Context c, Bitmap image) {
        super(c);
        
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);

        mBitmap = image;
        tempSig = mBitmap;
   }   

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Relayout happens only while getSig returns null, so once signed, a size change keeps the
    	// old bitmap and box.
    	if (getSig(true, true) == null) {
	        super.onSizeChanged(w, h, oldw, oldh);
	        screenHeight =h;
	        screenWidth = w;
	        
	        // Example: w=480, h=200 gives height 270, which is too tall, so height becomes 200 and
	        // width round(200*240/135)=356; the offsets are then top 0 and left 62.
	        bitmapHeight = (int) Math.round(w * (defaultHeight / defaultWidth));
	        bitmapWidth = w;
	        if (bitmapHeight > h){
	        	bitmapHeight = h;
	        	bitmapWidth = (int) Math.round(h * (defaultWidth / defaultHeight));
	        }
	        
	        if (bitmapHeight >= screenHeight){
	            topOffSet = 0;
	        }
	        else 
	        	topOffSet = (int) Math.round((screenHeight - bitmapHeight) / 2.0);
	        
	        if (bitmapWidth >= screenWidth){
	            leftOffSet = 0;
	        }
	        else 
	        	leftOffSet = (int) Math.round((screenWidth - bitmapWidth) / 2.0);
	        
	        // Calculate the stroke width from the bitmap width
	        strokeWidth = (int) Math.round(bitmapWidth / 200.0);
	        // Width 480 gives round(2.4)=2; boxes under 100 px wide would round to 0.
	        if (strokeWidth < 1)
	        	strokeWidth = 1;
	        
	        mPaint.setStrokeWidth(strokeWidth); 
	        
	        
	        // Covers the whole view, so touch coordinates need no translation.
	        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        mBitmap.eraseColor(Color.WHITE);
	        mCanvas = new Canvas(mBitmap);
	        if (tempSig != null) {
	            try {
	                Bitmap resizedTempSig = resizeBitmap(tempSig, bitmapHeight, bitmapWidth);
	                
	                mCanvas.drawBitmap(resizedTempSig, leftOffSet, topOffSet, mBitmapPaint);
	                IsSigned = true; 
	            }
	            catch(Exception ex){
	            	ex.getMessage().trim();
	            }
	            finally {
	            	// Cleared even on failure, so it is painted at most once.
	            	tempSig = null;
	            }
	        }
        }
    }
    

    /**
     * Height comes before width, and the axes scale independently; for example, 480x270 to 240x135
     * uses 0.5 and 0.5.
     */
    public Bitmap resizeBitmap(Bitmap originalBitmap, int newHeight, int newWidth){
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix to be used to scale the original bitmap
        Matrix matrix = new Matrix();
        //resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        //recreate the new bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
            width, height, matrix, false);
        return resizedBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The right and bottom edges mirror the offsets, leaving only the centered box visible.
        canvas.clipRect(new Rect(leftOffSet, topOffSet, screenWidth - leftOffSet, screenHeight - topOffSet));
        
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }
    
    public void clear() {
        // Without a canvas (no relayout and no mutable setBitmap) nothing changes, IsSigned
        // included.
        if (mCanvas != null) {
            mCanvas.drawColor(Color.WHITE);
            invalidate();
            IsSigned = false;
        }
    }
    
    public void setBitmap(Bitmap b) {
    	mBitmap = b;
    	// A Canvas can only wrap a mutable bitmap.
    	if (b != null && b.isMutable()) {
    		mCanvas = new Canvas(b);
    	}
    }
    
    public Bitmap getBitmap() {
    	return mBitmap;
    }
    
    public void setSig(Bitmap b) {
    	tempSig = b;
    }
    
    public Bitmap getSig(Boolean DefaultLabel, Boolean trimmed) {
    	
    	if (IsSigned){
    	    
    	    try{
		    	// Crops the box from the full-view bitmap. DefaultLabel wins; otherwise trimmed
		    	// shrinks only boxes over 600 wide or 338 tall. Any failure yields null.
		    	Bitmap trimmedSig = Bitmap.createBitmap(mBitmap, leftOffSet, topOffSet, bitmapWidth, bitmapHeight);
		    	if (DefaultLabel) 
		    		return resizeBitmap(trimmedSig, (int)defaultHeight, (int)defaultWidth);
		    	else if (trimmed && (bitmapWidth > maxWidth || bitmapHeight > maxHeight))
		    		return resizeBitmap(trimmedSig, (int) maxHeight, (int)maxWidth);
		    	else
		    		return trimmedSig;
		}	
    	catch(Exception ex){
    		ex.getMessage().trim();
    		return null;
        }
    	}
    	
    	return null;
    }
    
    public void setEditable(boolean isEditable){
    	editable = isEditable;
    }
    
    public boolean getEditable(){
    	return editable;
    }

    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Set by strokes or a loaded signature, and cleared by clear().
     */
    public boolean IsSigned;

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    
    /**
     * Steps under 4 px on both axes are dropped without moving mX/mY, so they add up. Example:
     * going from (10,10) to (20,14) adds a curve controlled by (10,10) that ends at (15,12).
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            IsSigned = true;
        }
    }
    
    private void touch_up() {
        // Needs mCanvas, so the view must be laid out or given a mutable bitmap first; a tap with
        // no movement still counts as signed.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
        IsSigned = true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (editable) {
	    	
	        float x = event.getX();
	        float y = event.getY();
	
	        // Returning true keeps the rest of the gesture coming; other actions are ignored.
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                touch_start(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                touch_move(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	                touch_up();
	                invalidate();
	                break;
	            }
	        return true;
    	}
    	else {
    		return false;
    	}
    }
 
}
