/*
 * Fills a ListView from an array of RZTableRow, giving each row up to six text cells in the
 * rztablerow layout. Callers set the column count in the constructor, and per-column widths,
 * gravity, single-line flags and an optional fixed height through the setters. getView reads these
 * fields each time it binds a row, so a change applies to rows bound afterwards. Cells beyond the
 * column count are hidden, and the exit text, buttons and nested list in the layout are hidden on
 * every row. Rows alternate between two backgrounds unless a row is highlighted.
 */
package com.zalrafen.rztable;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;

public class RZTableAdapter extends ArrayAdapter<RZTableRow> 
{
	/**
	 * The same array handed to ArrayAdapter; getView indexes it directly by position.
	 */
	private RZTableRow[] rzLines = null;
	
    /**
     * Used only to get the layout inflater in getView.
     */
    Context parentContext;
    
    /**
     * The col widths are copied unchanged into each cell's LayoutParams.width, so LayoutParams
     * constants such as MATCH_PARENT work too; they are 0 until setWidths runs.
     */
    int col0width;
    
    int col1width;
    
    int col2width;
    
    int col3width;
    
    int col4width;
    
    int col5width;
    
    
    /**
     * All six flags are set to true by both constructors.
     */
    boolean singleline0;
    
    boolean singleline1;
    
    boolean singleline2;
    
    boolean singleline3;
    
    boolean singleline4;
    
    boolean singleline5;
    
    
    /**
     * Each gravity is ORed with CENTER_VERTICAL when applied. They are 0 until setGravity runs,
     * which leaves only the vertical centring.
     */
    int col0gravity;
    
    int col1gravity;
    
    int col2gravity;
    
    int col3gravity;
    
    int col4gravity;
    
    int col5gravity;
    
    
    /**
     * Only values above 0 override the cell height; 0 keeps the height from the layout, or
     * whatever an earlier binding of a recycled view left.
     */
    int rowHeight = 0;
    
    /**
     * Cells 0 to numOfColumns - 1 are shown. For example, 3 shows cells 0, 1 and 2 and hides 3, 4
     * and 5; any value of 6 or more shows all six.
     */
    int numOfColumns;
    
    
    public void setWidths(int pc0, int pc1, int pc2, int pc3, int pc4, int pc5) {
    	               
    	this.col0width = pc0;
    	       
    	this.col1width = pc1;
    	
    	this.col2width = pc2;
    	
    	this.col3width = pc3;
    	
    	this.col4width = pc4;
    	
    	this.col5width = pc5;
    }
    
    public void setSingleLine(boolean pc0, boolean pc1, boolean pc2, boolean pc3, boolean pc4, boolean pc5) {
    	
    	this.singleline0 = pc0;
        
    	this.singleline1 = pc1;
    	
    	this.singleline2 = pc2;
    	
    	this.singleline3 = pc3;
    	
    	this.singleline4 = pc4;
    	
    	this.singleline5 = pc5;
    }
    
    public void setGravity(int pc0, int pc1, int pc2, int pc3, int pc4, int pc5) {
    	
    	this.col0gravity = pc0;
        
    	this.col1gravity = pc1;
    	
    	this.col2gravity = pc2;
    	
    	this.col3gravity = pc3;
    	
    	this.col4gravity = pc4;
    	
    	this.col5gravity = pc5;
    }
    
    public int getRowHeight() {
   
    	return this.rowHeight;
    }
    
    public void setRowHeight(int pc) {
    	
    	this.rowHeight = pc;
    }
    
    
    /**
     * This constructor leaves numOfColumns at 0, so every cell in every row is hidden.
     */
    public RZTableAdapter(Context context, int textViewResourceId, RZTableRow[] Strings)
    {
    	super(context, textViewResourceId, Strings);
     
    	this.rzLines = Strings;
        
    	this.parentContext = context;
    	
    	this.singleline0 = true;
        
    	this.singleline1 = true;
    	
    	this.singleline2 = true;
    	
    	this.singleline3 = true;
    	
    	this.singleline4 = true;
    	
    	this.singleline5 = true;
    }
    
    public RZTableAdapter(Context context, int textViewResourceId, RZTableRow[] Strings, int pnNumOfColumns)
    {
    	super(context, textViewResourceId, Strings);
     
    	this.rzLines = Strings;
        
    	this.parentContext = context;
    	
    	this.singleline0 = true;
        
    	this.singleline1 = true;
    	
    	this.singleline2 = true;
    	
    	this.singleline3 = true;
    	
    	this.singleline4 = true;
    	
    	this.singleline5 = true;
    	
    	this.numOfColumns = pnNumOfColumns;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        
        // The inflater is looked up on every call, including calls that reuse convertView.
        LayoutInflater mInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              
        // A recycled row keeps its old state; the code below sets the background, visibility, text
        // and layout of each cell again so nothing from the earlier row shows.
        if (rowView == null)
        {
            rowView = mInflater.inflate(R.layout.rztablerow, null);
        }
         
         
        //alternate the background color of a row
        if (position % 2 != 0)
        {
        	// Odd positions get rztablebg and even ones rztablebg2, so position 0 uses rztablebg2.
        	// This is set before the highlight check, so a recycled row that was highlighted goes
        	// back to normal.
        	rowView.setBackgroundResource(R.drawable.rztablebg);
        }
        else
        {
          	rowView.setBackgroundResource(R.drawable.rztablebg2);
        }
        
        
        // If the entry is null, only the background is updated and the cells keep whatever a
        // recycled view held.
        RZTableRow lineStr = rzLines[position];
        
        if (lineStr != null)
        {
        	
        	if (lineStr.getHighlightRow() == true)
        	{
        		// Highlighting replaces the alternating background for this row.
        		rowView.setBackgroundResource(R.drawable.bluebuttonbackground);
        	}
        	
        	//for column 0
        	TextView cell0 = (TextView)rowView.findViewById(R.id.tv_rowcell0);
        	
        	// The null checks let a layout without this cell bind without error; the same pattern
        	// repeats for cells 1 to 5.
        	if (this.numOfColumns < 1 && cell0 != null)
        	{
        		cell0.setVisibility(View.GONE);
        	}
        	else if (cell0 != null)
        	{
        		cell0.setVisibility(View.VISIBLE);
        		
        		// Each shown cell's text must be non-null, because trim is called on it.
        		cell0.setText(lineStr.getCell0().trim());
                	
        		cell0.setSingleLine(singleline0);
                
        		if (singleline0)
        		{
        			cell0.setMaxLines(1);
        		}
        		
        		// For example, Gravity.RIGHT yields text on the right and centred vertically.
        		cell0.setGravity(col0gravity | Gravity.CENTER_VERTICAL);
        		
        		// The params object is changed in place and then set back, so the view is laid out
        		// again with the new size.
        		ViewGroup.LayoutParams dim = cell0.getLayoutParams();
            
        		dim.width = col0width;
        		
        		if (this.getRowHeight() > 0)
        		{
        			dim.height = this.getRowHeight();
        		}
        		
        		cell0.setLayoutParams(dim);
        	}
        	
        	//for column 1
        	TextView cell1 = (TextView)rowView.findViewById(R.id.tv_rowcell1);
        	
        	if (this.numOfColumns < 2 && cell1 != null)
        	{
        		cell1.setVisibility(View.GONE);
        	}
        	else if (cell1 != null)
        	{
        		// Cells 1 to 5 get 5 px horizontal and 2 px vertical padding; cell 0 keeps the
        		// padding from the layout.
        		cell1.setPadding(5, 2, 5, 2);
            
        		cell1.setVisibility(View.VISIBLE);
            
        		cell1.setText(lineStr.getCell1().trim());
            
        		cell1.setSingleLine(singleline1);
            
        		if (singleline1)
        		{
        			cell1.setMaxLines(1);
        		}
        		
        		cell1.setGravity(col1gravity | Gravity.CENTER_VERTICAL);
                    	    	
        		ViewGroup.LayoutParams dim = cell1.getLayoutParams();
            
        		dim.width = col1width;
        		
        		if (this.getRowHeight() > 0)
        		{
        			dim.height = this.getRowHeight();
        		}
        		
        		cell1.setLayoutParams(dim);
        	}
        	
        	//for column 2
        	TextView cell2 = (TextView)rowView.findViewById(R.id.tv_rowcell2);
        	
        	if (this.numOfColumns < 3 && cell2 != null)
        	{
        		cell2.setVisibility(View.GONE);
        	}
        	else if (cell2 != null)
        	{
        		cell2.setPadding(5, 2, 5, 2);
            
        		cell2.setVisibility(View.VISIBLE);
            
        		cell2.setText(lineStr.getCell2().trim());
                
        		
        		cell2.setSingleLine(singleline2);
            
            
        		if (singleline2)
        		{
        			cell2.setMaxLines(1);        
        		}
        		
        		cell2.setGravity(col2gravity | Gravity.CENTER_VERTICAL);
        		
        		ViewGroup.LayoutParams dim = cell2.getLayoutParams();
            
        		dim.width = col2width;
        		
        		if (this.getRowHeight() > 0)
        		{
        			dim.height = this.getRowHeight();
        		}
         
        		cell2.setLayoutParams(dim);
        	}
        	
        	//for column 3
        	TextView cell3 = (TextView)rowView.findViewById(R.id.tv_rowcell3);
        	
        	if (this.numOfColumns < 4 && cell3 != null)
        	{
        		cell3.setVisibility(View.GONE);
        	}
        	else if (cell3 != null) 
        	{	
        		cell3.setPadding(5, 2, 5, 2);
            
        		cell3.setVisibility(View.VISIBLE);
            
        		cell3.setText(lineStr.getCell3().trim());
                
        		cell3.setSingleLine(singleline3);
            
        		if (singleline3)
            	{
                	cell3.setMaxLines(1);        
            	}
        		
        		cell3.setGravity(col3gravity | Gravity.CENTER_VERTICAL);
                    
        		ViewGroup.LayoutParams dim = cell3.getLayoutParams();
            
        		dim.width = col3width;
        		
        		if (this.getRowHeight() > 0)
        		{
        			dim.height = this.getRowHeight();
        		}
        		
        		cell3.setLayoutParams(dim);
        	}
        	
        	//for column 4
        	TextView cell4 = (TextView)rowView.findViewById(R.id.tv_rowcell4);
        	
        	if (this.numOfColumns < 5 && cell4 != null)
        	{
        		cell4.setVisibility(View.GONE);
        	}
        	else if (cell4 != null) 
        	{
        		cell4.setPadding(5, 2, 5, 2);
            
        		cell4.setVisibility(View.VISIBLE);
            
        		cell4.setText(lineStr.getCell4().trim());
                
        		cell4.setSingleLine(singleline4);
            
        		if (singleline4)
        		{
        			cell4.setMaxLines(1);
        		}
        		
        		cell4.setGravity(col4gravity | Gravity.CENTER_VERTICAL);
                
        		ViewGroup.LayoutParams dim = cell4.getLayoutParams();
            
        		dim.width = col4width;
        		
        		if (this.getRowHeight() > 0)
        		{
        			dim.height = this.getRowHeight();
        		}
        		
        		cell4.setLayoutParams(dim);
        	}
        	
        	//for column 5
        	TextView cell5 = (TextView)rowView.findViewById(R.id.tv_rowcell5);
        	
        	if (this.numOfColumns < 6 && cell5 != null)
        	{
        		cell5.setVisibility(View.GONE);
        	}
        	else if (cell5 != null) 
        	{
        		
        		cell5.setPadding(5, 2, 5, 2);
            
        		cell5.setVisibility(View.VISIBLE);
            
        		cell5.setText(lineStr.getCell5().trim());
                
        		cell5.setSingleLine(singleline5);
            
        		if (singleline5)
        		{
        			cell5.setMaxLines(1);
        		}
        		
        		cell5.setGravity(col5gravity | Gravity.CENTER_VERTICAL);
                
        		ViewGroup.LayoutParams dim = cell5.getLayoutParams();
            
        		dim.width = col5width;
        		
        		if (this.getRowHeight() > 0)
        		{
        			dim.height = this.getRowHeight();
        		}
        		
        		cell5.setLayoutParams(dim);
            }
         
            // These views in rztablerow are hidden on every bound row, whatever the column count.
            TextView clickHoldExit = (TextView)rowView.findViewById(R.id.tv_clickholdexit);
            
            if (clickHoldExit != null)
            {
           	 	clickHoldExit.setVisibility(View.GONE);
            }
           
            ImageButton increase = (ImageButton)rowView.findViewById(R.id.btn_table_increase);
            
            if (increase != null)
            {
            	increase.setVisibility(View.GONE);
            }
            
            ImageButton decrease = (ImageButton)rowView.findViewById(R.id.btn_table_decrease);
            
            if (decrease != null)
            {
            	decrease.setVisibility(View.GONE);
            }
            
            ListView lv = (ListView)rowView.findViewById(R.id.lv_table);
            
            if (lv != null)
            {
            	lv.setVisibility(View.GONE);
            }
        }
        
        // Returned even when the row entry is null.
        return rowView;
    }
}
