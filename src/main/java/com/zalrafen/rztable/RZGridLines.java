/*
 * Custom view that draws up to five column-divider lines over its content. A caller stores each
 * divider's endpoints with setLineCoordinates and the column count with setNumberOfColumns.
 * dispatchDraw then draws the dividers that the count calls for, on top of the children.
 * Coordinates that were never set stay at zero. New values show when the view next redraws.
 */
package com.zalrafen.rztable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RZGridLines extends View {
	 
    /**
     * Endpoints of divider 0, in this view's pixel coordinates; the c1 to c4 groups below hold
     * dividers 1 to 4 the same way.
     */
    private int c0x1;
    private int c0y1;
    private int c0x2;
    private int c0y2;
	
    
    private int c1x1;
    private int c1y1;
    private int c1x2;
    private int c1y2;
    
    
    private int c2x1;
    private int c2y1;
    private int c2x2;
    private int c2y2;
    

    private int c3x1;
    private int c3y1;
    private int c3x2;
    private int c3y2;
    

    private int c4x1;
    private int c4y1;
    private int c4x2;
    private int c4y2;
    
    
    /**
     * 0, or any value outside 2 to 6, makes dispatchDraw draw no line.
     */
    private int numOfColumns = 0;
        
	public RZGridLines(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNumberOfColumns(int numOfColumns)
	{
		this.numOfColumns = numOfColumns;
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {
		
		// Children are drawn first, so the dividers end up on top of them.
		super.dispatchDraw(canvas);
		
		Paint linePaint = new Paint();
		
		// colour of the column divider lines
		linePaint.setColor(Color.rgb(163, 174, 186));
	
		// cases fall through: n columns need the n - 1 dividers below them
		switch (numOfColumns)
		{
		// For example, numOfColumns 4 enters case 4 and falls through to draw dividers 2, 1 and 0,
		// which is three lines.
		case 6:
			canvas.drawLine(c4x1, c4y1, c4x2, c4y2, linePaint);
		case 5:
			canvas.drawLine(c3x1, c3y1, c3x2, c3y2, linePaint);
		case 4:
			canvas.drawLine(c2x1, c2y1, c2x2, c2y2, linePaint);
		case 3:
			canvas.drawLine(c1x1, c1y1, c1x2, c1y2, linePaint);
		case 2:
			canvas.drawLine(c0x1, c0y1, c0x2, c0y2, linePaint);	
			
        }
		
    }
	
	
	 /**
	  * lineNumber 0 to 4 selects the divider; any other value changes nothing.
	  */
	 public void setLineCoordinates(int lineNumber, int x1, int y1, int x2, int y2) {
		 
		switch (lineNumber)
		{
		case 0:
			this.c0x1 = x1;
			this.c0y1 = y1;
			this.c0x2 = x2;
			this.c0y2 = y2;
			break;
		case 1:
			this.c1x1 = x1;
			this.c1y1 = y1;
			this.c1x2 = x2;
			this.c1y2 = y2;
			break;
		case 2:
			this.c2x1 = x1;
			this.c2y1 = y1;
			this.c2x2 = x2;
			this.c2y2 = y2;
			break;
		case 3:
			this.c3x1 = x1;
			this.c3y1 = y1;
			this.c3x2 = x2;
			this.c3y2 = y2;
			break;
		case 4:
			this.c4x1 = x1;
			this.c4y1 = y1;
			this.c4x2 = x2;
			this.c4y2 = y2;
			break;
		}	
	}	
}
