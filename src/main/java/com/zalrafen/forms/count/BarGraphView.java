/*
 * Custom view that fills a bar from the bottom up, with the bar's height set as a percentage of
 * the view, painted with a diagonal green-to-red gradient that spans the whole view. onLayout
 * builds the gradient and paint from the current size, and setPercentage stores the value and
 * requests a redraw.
 */
package com.zalrafen.forms.count;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class BarGraphView extends View
{
	private int viewHeight, viewWidth,percent;
    private LinearGradient g;
    private Paint p;
 
    public BarGraphView(Context context)
    {
        super(context);
    }
 
    public BarGraphView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
 
    public BarGraphView(Context context, AttributeSet attrs, int e) 
    {
        super(context, attrs, e);
    }
 
    private void initGradient()
    {
    	viewHeight = getHeight();
        viewWidth = getWidth();
        // The gradient is fixed to the view's full size, so the colour at a given point does not
        // change with the percentage.
        g = new LinearGradient(0, 0, viewWidth, viewHeight, Color.GREEN, Color.RED, Shader.TileMode.CLAMP);
        if(p == null)
        {
            p = new Paint();
            p.setDither(true);
        }
        p.setShader(g);    	
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
		// Rebuilt when the bounds change, or while no size has been recorded yet.
		if(changed || viewHeight == 0 || viewWidth == 0)
		{
			initGradient();
		}
    }
    
    public void setPercentage(int pct) 
    {
        percent = pct;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
        // Uses integer arithmetic: a height of 200 at 25 percent gives a top edge of 200 - 50 =
        // 150.
        canvas.drawRect(0, viewHeight - (percent * viewHeight / 100), viewWidth, viewHeight, p);
    }

}
