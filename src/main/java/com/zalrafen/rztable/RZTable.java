/*
 * Draws a table header of up to six cells above a ListView, with vertical grid lines between the
 * visible columns, and lets the user change a column's pixel width. XML attributes give the column
 * count, per-column gravity, single-line flags and default width fractions, which reach the
 * adapter along with the widths through refreshListView. Long-clicking a header cell toggles its
 * edit mode, where the increase and decrease buttons step that cell and the list together by 15
 * pixels, save the widths and redraw the list at its former scroll position. Widths are stored in
 * RZGraphicsDB, keyed by the table's id, the cell's id and the display rotation, and are reloaded
 * when the column count changes and on window focus changes. When no width is stored, the defaults
 * computed from the list's measured width are used instead.
 */
package com.zalrafen.rztable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.R;

public class RZTable extends RelativeLayout {

	String TAG = "RZTable";
	private RelativeLayout rzpanel;
	private TextView tv_cell0;
	private TextView tv_cell1;
	private TextView tv_cell2;
	private TextView tv_cell3;
	private TextView tv_cell4;
	private TextView tv_cell5;
	/**
	 * Visible column count from attribute index 12, or -1 when the attribute is absent; it drives
	 * visibility, long-click listeners, the far-right border and which grid lines are set.
	 */
	private int numOfColumns;
	/**
	 * Kept after construction because setDefaultWidths reads the width fractions from it later;
	 * refreshListView only pushes gravity and single-line settings while it is non-null.
	 */
	private TypedArray typedArray;
	/**
	 * Id of the header cell in edit mode; the int default 0 and the value -2 match no cell, so
	 * getTextViewInEditMode then returns null.
	 */
	private int editViewResourceId;
	/**
	 * Set while a width button's handler runs, so a click that arrives during that handling is
	 * ignored.
	 */
	private boolean buttonLock = false;
	/**
	 * The last visible header cell, which gets the top-right border drawable instead of the plain
	 * top border.
	 */
	private TextView tv_farRight;
	private ListView lv_table;
	private RZGraphicsDB database;
	private RZTableAdapter rzAdapt;
	private ImageButton btn_increase;
	private ImageButton btn_decrease;
	private TextView tv_exitlabel;
	private RZGridLines lines;
	private boolean customWidths;
	/**
	 * Pixel widths used by loadWidths when no width is stored for the current rotation; filled
	 * from the width fractions once the list has been laid out.
	 */
	private int defaultWidth0 = 0;
	private int defaultWidth1 = 0;
	private int defaultWidth2 = 0;
	private int defaultWidth3 = 0;
	private int defaultWidth4 = 0;
	private int defaultWidth5 = 0;
	private String gravity0 = "";
	private String gravity1 = "";
	private String gravity2 = "";
	private String gravity3 = "";
	private String gravity4 = "";
	private String gravity5 = "";
	private boolean singleLine0 = true;
	private boolean singleLine1 = true;
	private boolean singleLine2 = true;
	private boolean singleLine3 = true;
	private boolean singleLine4 = true;
	private boolean singleLine5 = true;
	/**
	 * Fractions of the list's measured width per column; 0 means unset, letting the matching XML
	 * attribute fill it in.
	 */
	double widthPercent0 = 0;
	double widthPercent1 = 0;
	double widthPercent2 = 0;
	double widthPercent3 = 0;
	double widthPercent4 = 0;
	double widthPercent5 = 0;
	/**
	 * Scroll state restored by refreshListView: the adapter position of the first visible row and
	 * that row's top offset in pixels.
	 */
	private int lvPosition = -1;
	private int lvTop = -1;

	public RZTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this makes the layout's views children of the table, so the findViewById
		// calls below locate them.
		inflater.inflate(R.layout.rztable, this);
		
		// we do not want an IDE to create a RZTable Database :)
		if (!isInEditMode()) {

			rzpanel = (RelativeLayout) findViewById(R.id.rz_tablelayout);
			tv_cell5 = (TextView) findViewById(R.id.tv_cell5);
			tv_cell4 = (TextView) findViewById(R.id.tv_cell4);
			tv_cell3 = (TextView) findViewById(R.id.tv_cell3);
			tv_cell2 = (TextView) findViewById(R.id.tv_cell2);
			tv_cell1 = (TextView) findViewById(R.id.tv_cell1);
			tv_cell0 = (TextView) findViewById(R.id.tv_cell0);
			lv_table = (ListView) findViewById(R.id.lv_table);
			lines = (RZGridLines) findViewById(R.id.rz_lines);

			// Attribute indices used here: 12 is the column count, even indices 0–10 the gravity
			// strings, odd indices 1–11 the single-line flags and 13–18 the width fractions.
			typedArray = context.obtainStyledAttributes(attrs, R.styleable.RZTable, -1, 0);
			numOfColumns = typedArray.getInt(12, -1);
			lines.setNumberOfColumns(numOfColumns);

			// get all the attributes values
			gravity0 = typedArray.getString(0);
			// getString returns null for an absent attribute, which getGravity maps to left.
			gravity1 = typedArray.getString(2);
			gravity2 = typedArray.getString(4);
			gravity3 = typedArray.getString(6);
			gravity4 = typedArray.getString(8);
			gravity5 = typedArray.getString(10);
			singleLine0 = typedArray.getBoolean(1, true);
			singleLine1 = typedArray.getBoolean(3, true);
			singleLine2 = typedArray.getBoolean(5, true);
			singleLine3 = typedArray.getBoolean(7, true);
			singleLine4 = typedArray.getBoolean(9, true);
			singleLine5 = typedArray.getBoolean(11, true);

			// tv_farRight is needed by the border logic below. Counts outside 1–6 show all six
			// cells, so cell 5 is then the far right.
			setFurthestRightCell();

			if (numOfColumns == -1)
				Log.v(TAG, "Number of rows for RZTable not found");

			// The database has to be open before setNumberOfVisibleColumns, because its loadWidths
			// call reads the stored widths.
			database = new RZGraphicsDB(context);
			database.open();

			// set up the visible columns and load their saved widths
			setNumberOfVisibleColumns(numOfColumns);

			// These lookups must come before turnOffEditMode below, which hides the views they
			// find.
			btn_increase = (ImageButton) findViewById(R.id.btn_table_increase);
			btn_decrease = (ImageButton) findViewById(R.id.btn_table_decrease);
			tv_exitlabel = (TextView) findViewById(R.id.tv_clickholdexit);

			// Widens the cell in edit mode, saves all widths, then redraws the list at its current
			// scroll position.
			btn_increase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (buttonLock) return;
						buttonLock = true;

						increaseCellWidth(getTextViewInEditMode());
						saveWidths();
	
						// Scroll state is captured before refreshListView re-sets the adapter, so
						// the list comes back at the same row and pixel offset.
						lvPosition = lv_table.getFirstVisiblePosition();
	
						View v = lv_table.getChildAt(0);
	
						lvTop = (v == null) ? 0 : v.getTop();
						
						refreshListView();
	
						buttonLock = false;
					}
			});

			btn_decrease.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (buttonLock)
						return;
					buttonLock = true;

					// Same steps as the increase button, except that the list is refreshed before
					// the widths are saved.
					decreaseCellWidth(getTextViewInEditMode());

					lvPosition = lv_table.getFirstVisiblePosition();

					View v = lv_table.getChildAt(0);

					lvTop = (v == null) ? 0 : v.getTop();

					refreshListView();

					saveWidths();

					buttonLock = false;

				}
			});

			turnOffEditMode();
			
			lv_table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Marks the clicked row selected, both through its index among the visible
					// children and through the passed view.
					parent.getChildAt(position - parent.getFirstVisiblePosition()).setSelected(true);
					view.setSelected(true);
					parent.getId();
				}
			});

			lv_table.setSelection(lvPosition);
		}

	}
	
	/**
	 * Hands the adapter the header cells' current layout widths before attaching it, so row cells
	 * line up with the header columns; it is kept as rzAdapt for refreshListView.
	 */
	public void setAdapter(RZTableAdapter adapter) {
		adapter.setWidths(tv_cell0.getLayoutParams().width, tv_cell1.getLayoutParams().width, tv_cell2.getLayoutParams().width, tv_cell3.getLayoutParams().width, tv_cell4.getLayoutParams().width, tv_cell5.getLayoutParams().width);
		lv_table.setAdapter(adapter);
		rzAdapt = adapter;
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Toggles edit mode for a header cell. A second long click on the same cell restores its
	 * border, by position (left, far right or middle), and leaves edit mode. A long click on
	 * another cell moves edit mode to that cell.
	 */
	public void doLongClick(TextView textView) {

		// is this view in edit mode?
		if (editViewResourceId == textView.getId()) {
			// editViewResourceId= -2 just means it's not in edit mode
			turnOffEditMode();

			if (textView.getId() == tv_cell0.getId())
				textView.setBackgroundResource(R.drawable.cellborders_topleft);
			else if (textView.getId() == tv_farRight.getId())
				textView.setBackgroundResource(R.drawable.cellborders_topright);
			else
				textView.setBackgroundResource(R.drawable.cellborders_top);

			editViewResourceId = -2;

			return;

		}

		editViewResourceId = textView.getId();

		textView.setBackgroundResource(R.drawable.cellborders_i);

		// Resets the borders of all other cells, so at most one cell shows the edit highlight.
		setEditModeOffForOtherViews(getTextViewInEditMode());

		turnOnEditMode();

		return;

	}
	
	/**
	 * tv_farRight is one of the six cells, so resetting it last overrides the plain top border it
	 * may just have received; the given cell is highlighted at the end.
	 */
	private void setEditModeOffForOtherViews(TextView textView) {
		if (tv_cell0.getId() != textView.getId())
			tv_cell0.setBackgroundResource(R.drawable.cellborders_topleft);

		if (tv_cell1.getId() != textView.getId())
			tv_cell1.setBackgroundResource(R.drawable.cellborders_top);

		if (tv_cell2.getId() != textView.getId())
			tv_cell2.setBackgroundResource(R.drawable.cellborders_top);

		if (tv_cell3.getId() != textView.getId())
			tv_cell3.setBackgroundResource(R.drawable.cellborders_top);

		if (tv_cell4.getId() != textView.getId())
			tv_cell4.setBackgroundResource(R.drawable.cellborders_top);

		if (tv_cell5.getId() != textView.getId())
			tv_cell5.setBackgroundResource(R.drawable.cellborders_top);
		
		if (tv_farRight.getId() != textView.getId())
			tv_farRight.setBackgroundResource(R.drawable.cellborders_topright);

		textView.setBackgroundResource(R.drawable.cellborders_i);

	}

	/**
	 * Attached to each visible header cell by setNumberOfVisibleColumns; returning false reports
	 * the long click as not consumed.
	 */
	class editOnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {

			doLongClick((TextView) v);
			return false;
		}
	}

	/**
	 * Grows the list and the cell by 15 pixels each, so the header sum and list width stay equal;
	 * for example a 100-pixel cell becomes 115.
	 */
	private void increaseCellWidth(TextView textview) {

		// widen the list along with the cell
		ViewGroup.LayoutParams parms = lv_table.getLayoutParams();
		parms.width = parms.width + 15;
		lv_table.setLayoutParams(parms);

		// setCellWidth also resets the cell's border, which is why refreshListView re-applies the
		// edit highlight afterwards.
		setCellWidth(textview, textview.getLayoutParams().width + 15);

	}

	/**
	 * For example a 30-pixel cell shrinks to 15, while a 28-pixel cell would reach 13 and is left
	 * alone, as is the list width.
	 */
	private void decreaseCellWidth(TextView textview) {

		// it cannot get smaller than 15
		ViewGroup.LayoutParams parms = textview.getLayoutParams();
		if (parms.width - 15 < 15)
			return;

		setCellWidth(textview, parms.width - 15);

		parms = lv_table.getLayoutParams();
		parms.width = parms.width - 15;
		lv_table.setLayoutParams(parms);

	}

	/**
	 * Sets the cell's layout width and restores its normal border by position: top-left for cell
	 * 0, top-right for the far-right cell, plain top otherwise.
	 */
	private void setCellWidth(TextView textview, int width) {

		ViewGroup.LayoutParams parms = textview.getLayoutParams();
		parms.width = width;
		textview.setLayoutParams(parms);

		if (textview.getId() == tv_cell0.getId())
			textview.setBackgroundResource(R.drawable.cellborders_topleft);
		else if (textview.getId() == tv_farRight.getId())
			textview.setBackgroundResource(R.drawable.cellborders_topright);
		else
			textview.setBackgroundResource(R.drawable.cellborders_top);

	}

	// pass the current widths and settings to the adapter and redraw the list
	public void refreshListView() {

		// Nothing reaches the adapter until setAdapter has stored it; the scroll position is still
		// restored below.
		if (rzAdapt != null) {
			rzAdapt.setWidths(tv_cell0.getLayoutParams().width, tv_cell1.getLayoutParams().width, tv_cell2.getLayoutParams().width, tv_cell3.getLayoutParams().width, tv_cell4.getLayoutParams().width, tv_cell5.getLayoutParams().width);
			if (typedArray != null) {
				rzAdapt.setGravity(getGravity(gravity0), getGravity(gravity1), getGravity(gravity2), getGravity(gravity3), getGravity(gravity4), getGravity(gravity5));
				rzAdapt.setSingleLine(singleLine0, singleLine1, singleLine2, singleLine3, singleLine4, singleLine5);
				
			}
			// Re-sets the adapter so rows are rebuilt with the new widths; this resets the list's
			// scroll, which the setSelectionFromTop call below restores.
			setAdapter(rzAdapt);
			rzAdapt.notifyDataSetChanged();
		}

		// keep the header cell being edited highlighted
		TextView editView = getTextViewInEditMode();
		if (editView != null)
			editView.setBackgroundResource(R.drawable.cellborders_i);

		// Uses the position and offset captured by the width buttons or set through
		// setListViewPositionFromTop.
		lv_table.setSelectionFromTop(lvPosition, lvTop);

	}

	/**
	 * Hides the width buttons and the hint label; called from the constructor and when doLongClick
	 * leaves edit mode.
	 */
	private void turnOffEditMode() {

		// hide the width controls
		btn_decrease.setVisibility(View.GONE);
		btn_increase.setVisibility(View.GONE);
		tv_exitlabel.setVisibility(View.GONE);

		// center the table
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lv_table.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lv_table.setLayoutParams(params);

	}

	/**
	 * Shows the width buttons and the hint label for the cell that doLongClick just put into edit
	 * mode.
	 */
	private void turnOnEditMode() {

		btn_increase.setVisibility(View.VISIBLE);
		btn_decrease.setVisibility(View.VISIBLE);
		tv_exitlabel.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lv_table.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		lv_table.setLayoutParams(params);

	}

	/**
	 * Matches editViewResourceId against the six cell ids; returns null when no cell is in edit
	 * mode.
	 */
	private TextView getTextViewInEditMode() {

		if (editViewResourceId == tv_cell0.getId())
			return tv_cell0;
		else if (editViewResourceId == tv_cell1.getId())
			return tv_cell1;
		else if (editViewResourceId == tv_cell2.getId())
			return tv_cell2;
		else if (editViewResourceId == tv_cell3.getId())
			return tv_cell3;
		else if (editViewResourceId == tv_cell4.getId())
			return tv_cell4;
		else if (editViewResourceId == tv_cell5.getId())
			return tv_cell5;

		return null;
	}

	/**
	 * Writes each cell width of at least 15 pixels as a string, so the 0 default of an unsized
	 * cell is never stored.
	 */
	private void saveWidths() {

		// Display rotation as a string, for example "1", so each rotation keeps its own set of
		// widths.
		String orientation = Integer.toString(((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());

		if (tv_cell0 != null && tv_cell0.getLayoutParams().width >= 15)
			database.updateOrInsertRow(Integer.toString(getId()), Integer.toString(tv_cell0.getId()), "width", orientation, Integer.toString(tv_cell0.getLayoutParams().width));

		if (tv_cell1 != null && tv_cell1.getLayoutParams().width >= 15)
			database.updateOrInsertRow(Integer.toString(getId()), Integer.toString(tv_cell1.getId()), "width", orientation, Integer.toString(tv_cell1.getLayoutParams().width));

		if (tv_cell2 != null && tv_cell2.getLayoutParams().width >= 15)
			database.updateOrInsertRow(Integer.toString(getId()), Integer.toString(tv_cell2.getId()), "width", orientation, Integer.toString(tv_cell2.getLayoutParams().width));

		if (tv_cell3 != null && tv_cell3.getLayoutParams().width >= 15)
			database.updateOrInsertRow(Integer.toString(getId()), Integer.toString(tv_cell3.getId()), "width", orientation, Integer.toString(tv_cell3.getLayoutParams().width));

		if (tv_cell4 != null && tv_cell4.getLayoutParams().width >= 15)
			database.updateOrInsertRow(Integer.toString(getId()), Integer.toString(tv_cell4.getId()), "width", orientation, Integer.toString(tv_cell4.getLayoutParams().width));
		
		if (tv_cell5 != null && tv_cell5.getLayoutParams().width >= 15)
			database.updateOrInsertRow(Integer.toString(getId()), Integer.toString(tv_cell5.getId()), "width", orientation, Integer.toString(tv_cell5.getLayoutParams().width));

	}

	/**
	 * Reads each cell's width for the current rotation and the table's id, then sizes the list to
	 * match the header.
	 */
	private void loadWidths() {

		String orientation = Integer.toString(((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());

		if (tv_cell0 != null) {
			String width = database.getValue(Integer.toString(getId()), Integer.toString(tv_cell0.getId()), "width", orientation);
			// An empty result means no stored width, so the pixel default from setDefaultWidths is
			// used, which is 0 until the list has been measured.
			if (!width.equals(""))
				setCellWidth(tv_cell0, Integer.parseInt(width));
			else
				setCellWidth(tv_cell0, defaultWidth0);
		}

		if (tv_cell1 != null) {
			String width = database.getValue(Integer.toString(getId()), Integer.toString(tv_cell1.getId()), "width", orientation);
			if (!width.equals(""))
				setCellWidth(tv_cell1, Integer.parseInt(width));
			else
				setCellWidth(tv_cell1, defaultWidth1);
		}

		if (tv_cell2 != null) {
			String width = database.getValue(Integer.toString(getId()), Integer.toString(tv_cell2.getId()), "width", orientation);
			if (!width.equals(""))
				setCellWidth(tv_cell2, Integer.parseInt(width));
			else
				setCellWidth(tv_cell2, defaultWidth2);
		}

		if (tv_cell3 != null) {
			String width = database.getValue(Integer.toString(getId()), Integer.toString(tv_cell3.getId()), "width", orientation);
			if (!width.equals(""))
				setCellWidth(tv_cell3, Integer.parseInt(width));
			else
				setCellWidth(tv_cell3, defaultWidth3);
		}

		if (tv_cell4 != null) {
			String width = database.getValue(Integer.toString(getId()), Integer.toString(tv_cell4.getId()), "width", orientation);
			if (!width.equals(""))
				setCellWidth(tv_cell4, Integer.parseInt(width));
			else
				setCellWidth(tv_cell4, defaultWidth4);
		}

		if (tv_cell5 != null) {
			String width = database.getValue(Integer.toString(getId()), Integer.toString(tv_cell5.getId()), "width", orientation);
			if (!width.equals(""))
				setCellWidth(tv_cell5, Integer.parseInt(width));
			else
				setCellWidth(tv_cell5, defaultWidth5);
		}

		// Makes the list as wide as the header cells just sized.
		setListViewWidth();

		return;

	}

	/**
	 * A null header leaves that cell's existing text unchanged.
	 */
	public void setColumnHeaders(String header0, String header1, String header2, String header3, String header4, String header5) {

		if (header0 != null && tv_cell0	!= null)
			tv_cell0.setText(header0);
		if (header1 != null&& tv_cell1 != null)
			tv_cell1.setText(header1);
		if (header2 != null&& tv_cell2 != null)
			tv_cell2.setText(header2);
		if (header3 != null&& tv_cell3 != null)
			tv_cell3.setText(header3);
		if (header4 != null&& tv_cell4 != null)
			tv_cell4.setText(header4);
		if (header5!= null&& tv_cell5 != null)
			tv_cell5.setText(header5);

	}

	/**
	 * Stores the count, picks the far-right cell, wires and borders the visible cells, shows or
	 * hides them, then loads their widths.
	 */
	public void setNumberOfVisibleColumns(int numberOfColumns) {

		numOfColumns = numberOfColumns;
		setFurthestRightCell();

		// Cases fall through from the count down to 1, so each visible cell gets a long-click
		// listener and its border; for 3, cells 2, 1 and 0 are wired and cell 2 gets the top-right
		// border. Counts outside 1–6 match no case.
		switch (numOfColumns) {

		case 6:
			tv_cell5.setOnLongClickListener(new editOnLongClickListener());
			if (tv_cell5.getId() == tv_farRight.getId())
				tv_cell5.setBackgroundResource(R.drawable.cellborders_topright);
			else tv_cell5.setBackgroundResource(R.drawable.cellborders_top);
		case 5:
			tv_cell4.setOnLongClickListener(new editOnLongClickListener());
			if (tv_cell4.getId() == tv_farRight.getId())
				tv_cell4.setBackgroundResource(R.drawable.cellborders_topright);
			else tv_cell4.setBackgroundResource(R.drawable.cellborders_top);
		case 4:
			tv_cell3.setOnLongClickListener(new editOnLongClickListener());
			if (tv_cell3.getId() == tv_farRight.getId())
				tv_cell3.setBackgroundResource(R.drawable.cellborders_topright);
			else tv_cell3.setBackgroundResource(R.drawable.cellborders_top);
		case 3:
			tv_cell2.setOnLongClickListener(new editOnLongClickListener());
			if (tv_cell2.getId() == tv_farRight.getId())
				tv_cell2.setBackgroundResource(R.drawable.cellborders_topright);
			else tv_cell2.setBackgroundResource(R.drawable.cellborders_top);
		case 2:
			tv_cell1.setOnLongClickListener(new editOnLongClickListener());
			if (tv_cell1.getId() == tv_farRight.getId())
				tv_cell1.setBackgroundResource(R.drawable.cellborders_topright);
			else tv_cell1.setBackgroundResource(R.drawable.cellborders_top);
		case 1:
			tv_cell0.setOnLongClickListener(new editOnLongClickListener());
			tv_cell0.setBackgroundResource(R.drawable.cellborders_topleft);

					break;
		}
		
		// Cell 0 is never hidden; counts outside 1–6 leave visibility unchanged.
		switch (numOfColumns) {
		case 6:
			tv_cell1.setVisibility(View.VISIBLE);
			tv_cell2.setVisibility(View.VISIBLE);
			tv_cell3.setVisibility(View.VISIBLE);
			tv_cell4.setVisibility(View.VISIBLE);
			tv_cell5.setVisibility(View.VISIBLE);
			break;
		case 5:
			tv_cell1.setVisibility(View.VISIBLE);
			tv_cell2.setVisibility(View.VISIBLE);
			tv_cell3.setVisibility(View.VISIBLE);
			tv_cell4.setVisibility(View.VISIBLE);
			tv_cell5.setVisibility(View.GONE);
			break;
		case 4:
			tv_cell1.setVisibility(View.VISIBLE);
			tv_cell2.setVisibility(View.VISIBLE);
			tv_cell3.setVisibility(View.VISIBLE);
			tv_cell4.setVisibility(View.GONE);
			tv_cell5.setVisibility(View.GONE);
			break;
		case 3:
			tv_cell1.setVisibility(View.VISIBLE);
			tv_cell2.setVisibility(View.VISIBLE);
			tv_cell3.setVisibility(View.GONE);
			tv_cell4.setVisibility(View.GONE);
			tv_cell5.setVisibility(View.GONE);
			break;
		case 2:
			tv_cell1.setVisibility(View.VISIBLE);
			tv_cell2.setVisibility(View.GONE);
			tv_cell3.setVisibility(View.GONE);
			tv_cell4.setVisibility(View.GONE);
			tv_cell5.setVisibility(View.GONE);
			break;
		case 1:
			tv_cell1.setVisibility(View.GONE);
			tv_cell2.setVisibility(View.GONE);
			tv_cell3.setVisibility(View.GONE);
			tv_cell4.setVisibility(View.GONE);
			tv_cell5.setVisibility(View.GONE);
		break;
	}
					
		// With one column the far-right cell is cell 0, so this replaces the top-left border set
		// above.
		tv_farRight.setBackgroundResource(R.drawable.cellborders_topright);
		
		// Widths are loaded after visibility is set, with the rotation current at this call.
		loadWidths();
		
		tv_cell0.invalidate();
		tv_cell1.invalidate();
		tv_cell2.invalidate();
		tv_cell3.invalidate();
		tv_cell4.invalidate();
		tv_cell5.invalidate();
		
	}

	/**
	 * Maps the column count to the last visible cell: count 3 gives cell 2. Any count outside 1–5
	 * gives cell 5.
	 */
	private void setFurthestRightCell() {

		switch (numOfColumns) {

		case 1:
			tv_farRight = tv_cell0;
			break;
		case 2:
			tv_farRight = tv_cell1;
			break;
		case 3:
			tv_farRight = tv_cell2;
			break;
		case 4:
			tv_farRight = tv_cell3;
			break;
		case 5:
			tv_farRight = tv_cell4;
			break;
		case 6:
		default:
			tv_farRight = tv_cell5;
			break;

		} // end of switch to calculate farRight cell

		return;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	
	/**
	 * Sums the layout widths of all six header cells, whether visible or not; a sum of 0 leaves
	 * the list width unchanged.
	 */
	private void setListViewWidth() {
		
		int width = tv_cell5.getLayoutParams().width + tv_cell4.getLayoutParams().width
				+ tv_cell3.getLayoutParams().width + tv_cell2.getLayoutParams().width
				+ tv_cell1.getLayoutParams().width + tv_cell0.getLayoutParams().width;

		if (tv_farRight != null && lv_table != null && width != 0) {
			ViewGroup.LayoutParams parms = lv_table.getLayoutParams();
			parms.width = width;
			lv_table.setLayoutParams(parms);
		}
		
	}

	/**
	 * Converts width fractions to pixel defaults using the list's measured width; for example a
	 * 600-pixel list with fraction 0.25 gives 150 pixels.
	 */
	private void setDefaultWidths() {
		
		int tableWidth = lv_table.getWidth();

		// A fraction is read from the attributes only for a visible column whose fraction is still
		// 0, so values from the public setDefaultWidths take precedence.
		if (!customWidths) {
			if (widthPercent0 == 0 && numOfColumns >= 1) widthPercent0 = typedArray.getFloat(13, 0);
			if (widthPercent1 == 0 && numOfColumns >= 2) widthPercent1 = typedArray.getFloat(14, 0);
			if (widthPercent2 == 0 && numOfColumns >= 3) widthPercent2 = typedArray.getFloat(15, 0);
			if (widthPercent3 == 0 && numOfColumns >= 4) widthPercent3 = typedArray.getFloat(16, 0);
			if (widthPercent4 == 0 && numOfColumns >= 5) widthPercent4 = typedArray.getFloat(17, 0);
			if (widthPercent5 == 0 && numOfColumns >= 6) widthPercent5 = typedArray.getFloat(18, 0);
			
			// turn the width percentages into pixel widths of the table
			if (widthPercent0 != 0) defaultWidth0 = (int) (tableWidth * widthPercent0);
			// Casting to int truncates: 0.333 of 600 pixels gives 199.
			if (widthPercent1 != 0) defaultWidth1 = (int) (tableWidth * widthPercent1);
			if (widthPercent2 != 0) defaultWidth2 = (int) (tableWidth * widthPercent2);
			if (widthPercent3 != 0) defaultWidth3 = (int) (tableWidth * widthPercent3);
			if (widthPercent4 != 0) defaultWidth4 = (int) (tableWidth * widthPercent4);
			if (widthPercent5 != 0) defaultWidth5 = (int) (tableWidth * widthPercent5);

		}
		
	}
	
	/**
	 * Stores width fractions for all six columns; they become pixel defaults at the next window
	 * focus change after layout.
	 */
	public void setDefaultWidths(double width0, double width1, double width2, double width3, double width4, double width5) {
		
		widthPercent0 = width0;
		widthPercent1 = width1;
		widthPercent2 = width2;
		widthPercent3 = width3;
		widthPercent4 = width4;
		widthPercent5 = width5;
		
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus) {
		
		// A width of 0 means the list has not been laid out yet, so no defaults can be computed.
		if (lv_table.getWidth() == 0) {
			super.onWindowFocusChanged(hasWindowFocus);
			return;
		}
		
		// Defaults first, so loadWidths can fall back to them; then the list is rebuilt with the
		// resulting widths.
		setDefaultWidths();
		loadWidths();
		refreshListView();
		super.onWindowFocusChanged(hasWindowFocus);
		
	}
	
	/**
	 * Trimmed "center" and "right" map to their horizontal gravity; null or any other text gives
	 * left, so " right " yields right.
	 */
	private int getGravity(String gravity) {
		
		if (gravity == null) return Gravity.LEFT;
		
		if (gravity.trim().equals("center"))
			return Gravity.CENTER_HORIZONTAL;
		else if (gravity.trim().equals("right"))
			return Gravity.RIGHT;
		else
			return Gravity.LEFT;

	}
	
	private void setGridLines() {
		
		switch(numOfColumns) {
		
		case 6:
			lines.setLineCoordinates(4, tv_cell4.getRight()-1, tv_cell4.getBottom(), tv_cell4.getRight()-1, lv_table.getBottom());
		case 5:
			lines.setLineCoordinates(3, tv_cell3.getRight()-1, tv_cell3.getBottom(), tv_cell3.getRight()-1, lv_table.getBottom());
		case 4:
			lines.setLineCoordinates(2, tv_cell2.getRight()-1, tv_cell2.getBottom(), tv_cell2.getRight()-1, lv_table.getBottom());
		case 3:
			lines.setLineCoordinates(1, tv_cell1.getRight()-1, tv_cell1.getBottom(), tv_cell1.getRight()-1, lv_table.getBottom());
		case 2:
			lines.setLineCoordinates(0, tv_cell0.getRight()-1, tv_cell0.getBottom(), tv_cell0.getRight()-1, lv_table.getBottom());
		
		}
		
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		// Coordinates are updated before the children, including the lines view, are drawn, so the
		// lines follow the current cell positions.
		setGridLines();
		
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Stores the row position and pixel offset that the next refreshListView scrolls to.
	 */
	public void setListViewPositionFromTop(int top, int y) {
		
		lvPosition = top;
		lvTop = y;
		
	}
	
	/**
	 * Changes only the row position; the stored top offset is kept.
	 */
	public void setListViewPosition(int top) {
		
		lvPosition = top;
		
	}
	
}
