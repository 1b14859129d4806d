/*
 * Lists the carts of one invoice, each with its cart id, total pounds and item count, and opens a
 * cart's lines when a row is tapped. bindData reads the distinct non-zero cart numbers and then
 * enriches each cart's Bundle with two more queries. The first reads the cart's LBS line, giving
 * the cart id, the weight and the delivery-unit text. The second counts the distinct items on the
 * cart's other lines. CartAdapter renders those same Bundles, and list positions map one to one
 * onto the carts array, which onItemClick relies on. A "Go To Cart" menu entry opens a numeric
 * dialog that scrolls the list to a chosen cart.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.invoicedetail.InvoiceLines;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

public class InvoiceCarts extends ZalrafenForm implements AdapterView.OnItemClickListener {

	/**
	 * Menu item id compared in onMenuItemSelected.
	 */
	private static final int MENU_GOTOCART = 0;
	
	private TextView txt_hh_name;
	private TextView txtDeliveryUnit; 
	private TextView txtBatch; 
	private TextView txt_hh_stop; 
    private ListView lvCarts;
    
    /**
     * Rows from the cart-number query. bindData adds CartID, TotalLBS and ItemCount to each Bundle
     * in place for the adapter.
     */
    private Bundle[] carts;
    private String Invoice;
    private String Date;
    private String ReadableDate;

    private SystemOptions so;
    
    private Bundle headerInfo;
    
    private AlertDialog gotoDialog;
    private ZalrafenEditText txtCart;

    @Override
    protected void setScreen() {
    	setContentView(R.layout.invoicecarts);
    	
        Bundle b = this.getIntent().getExtras();
        Invoice = b.getString("Invoice");
        Date = b.getString("Date");
        ReadableDate = Helper.sqlDateToReadableDate(Date);

        so = adb.getSystemOptions();
        
        // bindData depends on so and on this header record, both loaded here.
        headerInfo = adb.getRecord("SELECT hh_name, hh_stop, hh_batch FROM rainvhhd WHERE hh_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(Date) + ";");
    }

    @Override
    protected void initializeControls() {
    	txt_hh_name = (TextView)findViewById(R.id.txt_hh_name);
    	txtDeliveryUnit = (TextView)findViewById(R.id.txtDeliveryUnit); 
    	txtBatch = (TextView)findViewById(R.id.txtBatch); 
    	txt_hh_stop = (TextView)findViewById(R.id.txt_hh_stop); 
    	
    	lvCarts = (ListView)findViewById(R.id.lvCarts);
    }

    @Override
    protected void startEventHandlers() {
        lvCarts.setOnItemClickListener(this);
    }

    @Override
    protected void bindData() {
        // ORDER BY gives ascending cart numbers, and that array order becomes the list order used
        // by onItemClick and the go-to dialog.
        String sql = "SELECT DISTINCT hd_cartNo FROM rainvhdt WHERE hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_cartNo<>0 ORDER BY hd_cartNo;";
        carts = adb.getRecords(sql);
      
        Bundle temp;
        Bundle[] temp2;
        String DeliveryUnits = "";
        
        for (Bundle b : carts)
        {
            // Each cart's weight line is the one whose hd_sku is the padded "LBS " or "LBS+"
            // value, and it supplies the cart id, quantities and message.
            temp = adb.getRecord("SELECT hd_trn_qty, hd_adj_qty, hd_cart, hd_msg FROM rainvhdt WHERE hd_cartNo=" + b.getString("hd_cartNo") + " AND hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND (hd_sku='      LBS ' OR hd_sku='      LBS+');");
            
            // The delivery-unit text comes from the first cart that has a non-empty hd_msg. Later
            // carts do not overwrite it.
            if (DeliveryUnits.equals(""))
                DeliveryUnits = temp.getString("hd_msg");
            
            // TotalLBS, set next from this same row, is hd_trn_qty plus hd_adj_qty, so 120 and -5
            // give 115.
            b.putString("CartID", temp.getString("hd_cart"));

            //Get Total LBS for this cart
            b.putInt("TotalLBS", Integer.parseInt(temp.getString("hd_trn_qty")) + Integer.parseInt(temp.getString("hd_adj_qty")) );

            String sql2 = "SELECT DISTINCT trim(hd_empl), trim(hd_sku), trim(hd_size_a), trim(hd_size_b), ";
            // When so.onARA2T is false, the item id column becomes the constant 0, so distinct
            // rows depend only on employee, SKU and sizes. For example, two lines with the same
            // employee, SKU and sizes but different hd_ItemID values count as 2 items when the
            // option is on and 1 when it is off.
            if (!so.onARA2T)
                sql2 = sql2 + "0 AS ";
            sql2 = sql2 + "hd_ItemID FROM rainvhdt WHERE hd_cartNo=" + b.getString("hd_cartNo") + " AND hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_sku<>'      LBS ' AND hd_sku<>'      LBS+';";
            temp2 = adb.getRecords(sql2);

            // ItemCount is the number of distinct rows, not a sum of quantities.
            b.putInt("ItemCount", temp2.length);
        }
        
        if (txt_hh_name != null)
            txt_hh_name.setText(headerInfo.getString("hh_name"));
        
        if (txtDeliveryUnit != null)
            txtDeliveryUnit.setText(DeliveryUnits);

        if (txtBatch != null)
            txtBatch.setText("Batch: " + headerInfo.getString("hh_batch"));

        if (txt_hh_stop != null)
            txt_hh_stop.setText("Stop: " + headerInfo.getString("hh_stop"));

        if (lvCarts != null)
            lvCarts.setAdapter(new CartAdapter(carts));
    }

    /**
     * arg2 is the row position, which indexes carts directly because the adapter shows the carts
     * in array order.
     */
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        //Go to cart details
        Intent details = new Intent(this, InvoiceLines.class);

        String id = "";
        Bundle currentItem = carts[arg2];
        id = currentItem.getString("hd_cartNo");

        details.putExtra("Invoice", Invoice);
        details.putExtra("Date", Date);
        details.putExtra("CartNo", id);
        // Status and HighlightPT17Lines are passed through unchanged from this screen's own
        // intent.
        details.putExtra("Status", getIntent().getIntExtra("Status", 0));
        details.putExtra("HighlightPT17Lines", getIntent().getStringExtra("HighlightPT17Lines"));

        startActivity(details);
    }

    /**
     * Reads the enriched Bundles. It keeps the array reference, so it shows whatever bindData
     * stored there.
     */
    private class CartAdapter extends BaseAdapter
    {
        private Bundle[] cartList;

	    public CartAdapter(Bundle[] list)
	    {
	        cartList = list;
	    }

	    public int getCount() {
            return cartList.length;
	    }

	    /**
	     * Rows are never fetched through getItem. onItemClick reads the carts array itself.
	     */
	    public Object getItem(int arg0) {
            return null;
	    }

	    public long getItemId(int arg0) {
	    	
	    	if(cartList.length < arg0)
	    		return 0;
	    	
	    	String id = cartList[arg0].getString("hd_cartNo");
	    	
	        // The row id is the cart number parsed as an integer.
	        return Integer.parseInt(id);
	    }

	    public View getView(int arg0, View arg1, ViewGroup arg2) {
	        // A new row is inflated on every call. The recycled view in arg1 is ignored.
	        View v = getLayoutInflater().inflate(R.layout.invoicecartrow, null);
	        TextView label;
	        
	        label = (TextView)v.findViewById(R.id.lblCartNo);
	        label.setText(cartList[arg0].getString("hd_cartNo"));

	        label = (TextView)v.findViewById(R.id.lblCartID);
	        label.setText(cartList[arg0].getString("CartID"));
	        
	        label = (TextView)v.findViewById(R.id.lblItemCount);
	        label.setText("Items: " + Integer.toString(cartList[arg0].getInt("ItemCount")));
	        
	        label = (TextView)v.findViewById(R.id.lblTotalLBS);
	        label.setText(Integer.toString(cartList[arg0].getInt("TotalLBS")));
	        
	        // The tag holds the cart number as a string.
	        v.setTag(cartList[arg0].getString("hd_cartNo"));
	        
	        return v;
	    }

    }

    @Override
    protected void onPrepareZalrafenMenu(ZalrafenMenu menu)
    {
    	// Clears any inherited items so "Go To Cart" comes first, then lets the parent add its
    	// own.
    	menu.clearItems();
    	
    	menu.addItem("Go To Cart", MENU_GOTOCART);
    	super.onPrepareZalrafenMenu(menu);
    }

    @Override
    protected void onMenuItemSelected(ZalrafenMenuItem item) {
    	if (item.ID == MENU_GOTOCART)
    	{
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle("Go To Line");

        	LinearLayout myLayout = new LinearLayout(this);
        	myLayout.setOrientation(LinearLayout.HORIZONTAL);

        	TextView lblPromptTwo = new TextView(this);
        	lblPromptTwo.setText("Cart: ");
        	lblPromptTwo.setTextColor(Color.WHITE);
        	myLayout.addView(lblPromptTwo);
        	
        	txtCart = new ZalrafenEditText(this);
        	txtCart.setText("1");
        	txtCart.setInputType(InputType.TYPE_CLASS_NUMBER);
        	txtCart.setSelectAllOnClick(true);
        	txtCart.setSelectAllOnFocus(true);
        	// gotoDialog is assigned when the dialog is shown below, so Back in the field closes
        	// the dialog without leaving the screen.
        	txtCart.setOnBackPressedListener(new ZalrafenEditText.OnBackPressedListener() {
				
				public boolean backPressed() {
					gotoDialog.dismiss();
					return true;
				}
			});
            myLayout.addView(txtCart);

            alert.setView(myLayout);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The entry is one-based and is clamped to the list. For example, with 3
                    // carts, entering 5 gives 4, which clamps to 2 (the third row), and entering 0
                    // gives -1, which clamps to 0.
                    int newCart = txtCart.getIntValue() - 1;

                    if (newCart < 0)
                        newCart = 0;
                    else if (newCart > lvCarts.getCount() - 1)
                        newCart = lvCarts.getCount()- 1;

                    lvCarts.setSelection(newCart);
                }
            });

            gotoDialog = alert.show();
            // Keeps the soft keyboard open so the cart number can be typed at once.
            gotoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	}
    	
    	// The parent sees every menu selection, including this one.
    	super.onMenuItemSelected(item);
    }
}
