/*
 * Shows a settlement summary: binding the data opens a progress dialog, loads the system options
 * and starts SettleService, which computes the totals and broadcasts them back. The nested
 * receiver is registered only between onResume and onPause. It stores the settled invoice count
 * from either broadcast. On success it also fills the charge and COD amounts and hides the cash
 * delay rows the system options turn off. Either broadcast closes the dialog, and the menu key
 * later reports the stored count in a toast.
 */
package com.zalrafen.forms.settle;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;

import java.text.DecimalFormat;

public class Settle extends ZalrafenForm{

 /**
  * Hidden as a whole when so.rt_cashDelay is false.
  */
 private RelativeLayout CashDelayLayout;
 private TextView txtPrebillCOD,txtSpecialRedateCOD,txtAdjustmentCOD,txtCashCollectedCOD,txtPrebillCharge,
                  txtSpecialRedateCharge,txtAdjustmentCharge,txtCashCollectedCharge,txtCashDelayCOD,
                  txtCashDelayCharge,lblCashDelayCharge,txtTotalCash,lblCashDelayCOD,lblSettled;
 /**
  * Created in bindData and dismissed by the receiver on either the fail or the success broadcast.
  */
 private ProgressDialog pdialogSETTLE;

 /**
  * Loaded in bindData before the service is started, because the receiver reads its cash delay
  * flags when the success broadcast arrives.
  */
 private SystemOptions so;
 /**
  * Overwritten by every broadcast the receiver takes; it stays 0 until the first one arrives, so
  * the menu toast then reads "0 SETTLED Invoices".
  */
 private int SettledInvoiceCount;
 /**
  * One instance for the screen's lifetime, because unregisterReceiver must get the same object
  * that registerReceiver got.
  */
 RetrieveBroadcastReceiver retrieveReceiver = new RetrieveBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
          super.onPause();
          // Pairs with the registration in onResume, so broadcasts sent while the screen is paused
          // do not reach this receiver.
          this.unregisterReceiver(retrieveReceiver);
    }
    
    @Override
    protected void onResume() {
          super.onResume();
          // The success action is the one SettleService.onComplete sends, with the package set to
          // this app.
          IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
          filter.addAction("com.zalrafen.custom.intent.action.service.success");
          // From TIRAMISU on, RECEIVER_NOT_EXPORTED limits senders to this app and the system.
          // Older versions instead take only broadcasts from senders holding
          // OWN_BROADCAST_PERMISSION.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
              this.registerReceiver(retrieveReceiver, filter, RECEIVER_NOT_EXPORTED);
          }else{
              this.registerReceiver(retrieveReceiver, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
          }
    }
   
    @Override
    protected void setScreen() {
          setContentView(R.layout.settlefinish);
    }

    @Override
    protected void initializeControls() {
         this.txtPrebillCOD=(TextView)this.findViewById(R.id.txtPrebillCOD);
         this.txtSpecialRedateCOD=(TextView)this.findViewById(R.id.txtSpecialRedateCOD);
         this.txtAdjustmentCOD=(TextView)this.findViewById(R.id.txtAdjustmentCOD);
         this.txtCashCollectedCOD=(TextView)this.findViewById(R.id.txtCashCollectedCOD);
         this.txtPrebillCharge=(TextView)this.findViewById(R.id.txtPrebillCharge);
         this.txtSpecialRedateCharge=(TextView)this.findViewById(R.id.txtSpecialRedateCharge);
         this.txtAdjustmentCharge=(TextView)this.findViewById(R.id.txtAdjustmentCharge);
         this.txtCashCollectedCharge=(TextView)this.findViewById(R.id.txtCashCollectedCharge);
         this.txtCashDelayCOD=(TextView)this.findViewById(R.id.txtCashDelayCOD);
         this.txtCashDelayCharge=(TextView)this.findViewById(R.id.txtCashDelayCharge);
         this.lblCashDelayCharge=(TextView)this.findViewById(R.id.lblCashDelayCharge);
         this.txtTotalCash=(TextView)this.findViewById(R.id.txtTotalCash);
         this.CashDelayLayout=(RelativeLayout)this.findViewById(R.id.CashDelayLayout);
         this.lblCashDelayCOD=(TextView)this.findViewById(R.id.lblCashDelayCOD);
         this.lblSettled=(TextView)this.findViewById(R.id.lblSettled);
    }

    @Override
    protected void bindData() {
          // Indeterminate dialog with no title; it stays up until the receiver dismisses it.
          pdialogSETTLE = ProgressDialog.show(this,"","Calculating Settlement...", true);
          this.so=this.adb.getSystemOptions();
          // calculate the settlement in the background service
          Intent retrieveservice = new Intent(Settle.this, SettleService.class);
          // startService returns at once, so the totals arrive later through
          // RetrieveBroadcastReceiver rather than here.
          startService(retrieveservice);
    }

    @Override
    protected void startEventHandlers() {
    
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
          // Only the menu key is consumed (returns true); other keys go to the parent. Example: a
          // count of 1 gives "1 SETTLED Invoice", and 3 gives "3 SETTLED Invoices".
          if(keyCode == KeyEvent.KEYCODE_MENU){
              String message="";
              if(this.SettledInvoiceCount == 1){
                  message=Integer.toString(this.SettledInvoiceCount) + " SETTLED Invoice";
              }else{
                  message=Integer.toString(this.SettledInvoiceCount) + " SETTLED Invoices";
              }
              Toast toast=Toast.makeText(this,message,Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0,0);
      toast.show();
              return true;
          }
          
          return super.onKeyDown(keyCode,event);
    }
    
/**
 * Handles both the fail and success actions, but only the success action fills the totals.
 * Either action dismisses the progress dialog.
 */
public class RetrieveBroadcastReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {
             Bundle convert = intent.getExtras();
             // Read for both actions; Bundle.getInt yields 0 when the key is absent.
             SettledInvoiceCount = convert.getInt("SettledInvoiceCount");
             
             if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success")){
              // "$" is a literal prefix in this pattern. For example, 7.5 shows as "$7.50" and
              // -3.2 as "-$3.20".
              DecimalFormat df=new DecimalFormat("$0.00");
              // The Charge keys carry the service's ltotl route totals, and the COD keys carry its
              // ctotl totals.
              if(txtPrebillCharge!=null)txtPrebillCharge.setText(df.format(convert.getDouble("txtPrebillCharge")));
              if(txtSpecialRedateCharge!=null)txtSpecialRedateCharge.setText(df.format(convert.getDouble("txtSpecialRedateCharge")));
              if(txtAdjustmentCharge!=null)txtAdjustmentCharge.setText(df.format(convert.getDouble("txtAdjustmentCharge")));
              if(txtCashCollectedCharge!=null)txtCashCollectedCharge.setText(df.format(convert.getDouble("txtCashCollectedCharge")));
              if(txtPrebillCOD!=null)txtPrebillCOD.setText(df.format(convert.getDouble("txtPrebillCOD")));
              if(txtSpecialRedateCOD!=null)txtSpecialRedateCOD.setText(df.format(convert.getDouble("txtSpecialRedateCOD")));
              if(txtAdjustmentCOD!=null)txtAdjustmentCOD.setText(df.format(convert.getDouble("txtAdjustmentCOD")));
              if(txtCashCollectedCOD!=null)txtCashCollectedCOD.setText(df.format(convert.getDouble("txtCashCollectedCOD")));
              if(txtCashDelayCOD!=null)txtCashDelayCOD.setText(df.format(convert.getDouble("txtCashDelayCOD")));
              if(txtCashDelayCharge!=null)txtCashDelayCharge.setText(df.format(convert.getDouble("txtCashDelayCharge")));
              if(txtTotalCash!=null)txtTotalCash.setText(df.format(convert.getDouble("txtTotalCash")));
              // When cash delay is off, the whole cash delay block is hidden, whatever the next
              // flag says.
              if(!so.rt_cashDelay)if(CashDelayLayout!=null)CashDelayLayout.setVisibility(View.GONE);
              // With cash delay on but this flag off, the charge amount and both labels are
              // hidden, while txtCashDelayCOD stays visible.
              if(!so.rt_CashDelayCrgCusts){
                if(txtCashDelayCharge!=null)txtCashDelayCharge.setVisibility(View.GONE);
                if(lblCashDelayCharge!=null)lblCashDelayCharge.setVisibility(View.GONE);
                if(lblCashDelayCOD!=null)lblCashDelayCOD.setVisibility(View.GONE);
              }
              // The label keeps its layout text unless InvoiceOperations.invoicesSettled reports
              // false.
              if(!InvoiceOperations.invoicesSettled(adb))lblSettled.setText("UNSETTLED");
     }
     // Runs for both actions, so a fail broadcast also closes the dialog, with the amounts left as
     // they were.
     pdialogSETTLE.dismiss();
  }
 }
    
}
