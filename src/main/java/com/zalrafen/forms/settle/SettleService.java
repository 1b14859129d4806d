/*
 * Computes settlement totals from the local database and broadcasts them to the Settle screen.
 * Each start command opens the application's shared database, then runs CalcSettlement and
 * onComplete on the calling thread, so the broadcast carries that run's finished totals.
 * CalcSettlement walks the invoice header rows and splits each Prebill amount and adjustment into
 * ctotl buckets (sent as COD) and ltotl buckets (sent as Charge), based on the current and
 * original pay type. It then sums the cash delay payments and the total cash. The cursor field c
 * is shared with paytype and getitem, which read its current row.
 */
package com.zalrafen.forms.settle;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenApplication;

public class SettleService extends Service {


protected ZalrafenDB adb;
/**
 * Holds whichever query is being walked; it is closed and set to null after each one.
 */
private Cursor c;
private SystemOptions so;

private int SettledInvoiceCount;
/**
 * The ctotl_*, ltotl_* and tot_adj buckets are reset for every invoice row before that row fills
 * them.
 */
private double ctotl_pb=0.0,ltotl_pb=0.0,
       ctotl_spec=0.0,ltotl_spec=0.0,
       tot_adj=0.0,ctotl_adj=0.0,ltotl_adj=0.0;
/**
 * Route totals: the rte_* ones are reset at the start of CalcSettlement, and the rt_* ones at the
 * start of the cash delay step.
 */
private double rte_tol_adj=0.0,rte_ctotl_adj=0.0,rte_ltotl_adj=0.0,
       rte_ltotl_pb=0.0,rte_ctotl_pb=0.0, 
       rte_ltotl_spec=0.0,rte_ctotl_spec=0.0,
       rte_ctotl_cash=0.0,rte_ltotl_cash=0.0,
       rt_Delay_COD=0.0,rt_Delay_Chg=0.0,rt_TotalCash=0.0,rt_Delay_Chg_totl=0.0,rt_Delay_COD_totl=0.0;
 
@Override
public void onCreate() {
  super.onCreate();
}

 @Override
 public IBinder onBind(Intent intent) {
    // Returning null means the service can be started but not bound.
    return null;
 }

 protected void onComplete(){
  Intent in=new Intent();
  in.setAction("com.zalrafen.custom.intent.action.service.success");
  // setPackage restricts delivery to this app's receivers, such as the one in Settle.
  in.setPackage(getPackageName());
  
  Bundle convert=new Bundle();
  convert.putInt("SettledInvoiceCount",this.SettledInvoiceCount);
  // Each key string must match what Settle's receiver reads: the ltotl totals go to the Charge
  // keys and the ctotl totals to the COD keys.
  convert.putDouble("txtPrebillCharge",this.rte_ltotl_pb);
  convert.putDouble("txtSpecialRedateCharge",this.rte_ltotl_spec);
  convert.putDouble("txtAdjustmentCharge",this.rte_ltotl_adj);
  convert.putDouble("txtCashCollectedCharge",this.rte_ltotl_cash);
  convert.putDouble("txtPrebillCOD",this.rte_ctotl_pb);
  convert.putDouble("txtSpecialRedateCOD",this.rte_ctotl_spec);
  convert.putDouble("txtAdjustmentCOD",this.rte_ctotl_adj);
  convert.putDouble("txtCashCollectedCOD",this.rte_ctotl_cash);
  convert.putDouble("txtCashDelayCOD",this.rt_Delay_COD_totl);
  convert.putDouble("txtCashDelayCharge",this.rt_Delay_Chg_totl);
  convert.putDouble("txtTotalCash",this.rt_TotalCash);
  in.putExtras(convert);
  sendBroadcast(in);
 }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
     adb=((ZalrafenApplication) this.getApplication()).adb;
     // Opened before CalcSettlement, whose queries use it.
     adb.open();
     
     // onStartCommand runs on the main thread, so the calculation and broadcast finish before it
     // returns.
     CalcSettlement();
     onComplete();
     
     return super.onStartCommand(intent,flags,startId);
  }
  
  private void CalcSettlement(){
    // Reset so that a second start command does not add onto the previous run's totals.
    rte_ctotl_pb = 0; rte_ctotl_spec = 0; rte_ctotl_adj = 0;
    rte_ltotl_pb = 0; rte_ltotl_spec = 0; rte_ltotl_adj = 0;
    rte_ctotl_cash = 0; rte_ltotl_cash= 0;
    c = null;

    try{
          // Positional reads depend on this column order: 1 is hh_paytype (read through
          // paytype()), 2 hh_origcc, 3 hh_origdt, 4 hh_redtdt, 5 hh_redate and 6 hh_special; the
          // other columns are read by name through getitem.
          String sql = "SELECT hh_invoice,hh_paytype,hh_origcc,hh_origdt,hh_redtdt,hh_redate,hh_special,Prebill,hh_dtl_adj,"+
                       "hh_st_adj+hh_st_adj_lines AS adjTax,hh_ec_adj+hh_ev_adj+hh_oc_adj+hh_sm_adj+hh_hc_adj+hh_dc_adj as adj, cashCollected FROM rainvhhd";
          c = adb.rawQuery(sql);
          // Every row of rainvhhd is counted, with no filter; this is sent as SettledInvoiceCount.
          this.SettledInvoiceCount = c.getCount();
          if (c.getCount()>0) {
                c.moveToFirst();
                for(int i=0; i<c.getCount(); i++){
                    tot_adj=0.0;
                    ctotl_pb=0.0; ctotl_spec=0.0; ctotl_adj=0.0;
                    ltotl_pb=0.0; ltotl_spec=0.0; ltotl_adj=0.0;
                    
                    // For example, adj 3 plus hh_dtl_adj 1 plus adjTax 1.004 passed through
                    // Helper.round with 2 gives tot_adj.
                    tot_adj=getitem("adj")+getitem("hh_dtl_adj")+Helper.round(getitem("adjTax"),2);

                    // Any pay type other than "C", including a null read as "", goes to the ltotl
                    // buckets; an hh_origcc of "C" moves the Prebill amount across to the ctotl
                    // side.
                    if (!paytype().equals("C")){
                        //IN
                        if (!c.getString(2).trim().equals("C") && c.getInt(6)==0
                            && ((c.getInt(5)==1 && !c.isNull(4) && c.isNull(3)) || c.getInt(5)==0)) {ltotl_pb=getitem("Prebill");}
                        // Example with hh_origcc "C", Prebill 100, tot_adj 5, hh_special 0, and
                        // hh_redate 1 with hh_redtdt set and hh_origdt null: ltotl_adj=100,
                        // ctotl_adj=-100 and ctotl_pb=100, then the test below sets
                        // ltotl_spec=-105.
                        if (c.getString(2).trim().equals("C")) {
                          if (c.getInt(5)==1 && !c.isNull(4) && c.isNull(3)) {ltotl_adj=getitem("Prebill");}
                          else {ltotl_adj=getitem("Prebill") + tot_adj;}
                          ctotl_adj=getitem("Prebill")*-1;
                          if (c.getInt(6)==1) {ctotl_spec=getitem("Prebill");} else {ctotl_pb=getitem("Prebill");}
                        }
                        // The ifs that follow can overwrite ltotl_spec set earlier, so their order
                        // decides the row's result.
                        if (!c.getString(2).trim().equals("C") && (c.getInt(5)==0 || c.isNull(4))) {ltotl_adj=tot_adj;}
                        if (!c.getString(2).trim().equals("C") && c.getInt(5)==1 && !c.isNull(3) && c.isNull(4)) {ltotl_spec=getitem("Prebill");}
                        if ((c.getString(2).trim().equals("C") && c.getInt(5)==1 && !c.isNull(4) && c.isNull(3)) ||
                            (!c.getString(2).trim().equals("C") && c.getInt(6)==0 && c.getInt(5)==1 && !c.isNull(4) && c.isNull(3))) {
                          ltotl_spec=getitem("Prebill")*-1 + tot_adj*-1;
                        }
                        // hh_special 1 with hh_redate 0 and no hh_redtdt sets ltotl_spec to the
                        // full Prebill amount.
                        if (!c.getString(2).trim().equals("C") && c.getInt(6)==1 && c.getInt(5)==0 && c.isNull(4)) {ltotl_spec=getitem("Prebill");}                      
                        // Cash collected on these rows always goes to the Charge cash total,
                        // whatever the other columns hold.
                        rte_ltotl_cash+=getitem("cashCollected");
                    } else {
                        //COD
                        if (!c.getString(2).trim().equals("L") && c.getInt(6)==0
                            && ((c.getInt(5)==1 && !c.isNull(4) && c.isNull(3)) || c.getInt(5)==0)) {ctotl_pb=getitem("Prebill");}
                        // Mirrors the branch above with "L" in place of "C" and the ctotl and
                        // ltotl buckets swapped.
                        if (c.getString(2).trim().equals("L")) {
                          if (c.getInt(5)==1 && !c.isNull(4) && c.isNull(3)) {ctotl_adj=getitem("Prebill");}
                          else {ctotl_adj=getitem("Prebill") + tot_adj;}
                          ltotl_adj=getitem("Prebill")*-1;
                          if (c.getInt(6)==1) {ltotl_spec=getitem("Prebill");} else {ltotl_pb=getitem("Prebill");}
                        }
                        if (!c.getString(2).trim().equals("L") && (c.getInt(5)==0 || c.isNull(4))) {ctotl_adj=tot_adj;}
                        if (!c.getString(2).trim().equals("L") && c.getInt(5)==1 && !c.isNull(3) && c.isNull(4)) {ctotl_spec=getitem("Prebill");}
                        if ((c.getString(2).trim().equals("L") && c.getInt(5)==1 && !c.isNull(4) && c.isNull(3)) ||
                            (!c.getString(2).trim().equals("L") && c.getInt(6)==0 && c.getInt(5)==1 && !c.isNull(4) && c.isNull(3))) {
                          ctotl_spec=getitem("Prebill")*-1 + tot_adj*-1;
                        }
                        if (!c.getString(2).trim().equals("L") && c.getInt(6)==1 && c.getInt(5)==0 && c.isNull(4)) {ctotl_spec=getitem("Prebill");}                      
                        // Cash collected on these rows goes to the COD cash total.
                        rte_ctotl_cash+=getitem("cashCollected");
                    }
                    

                    // The row's buckets are added to the route totals before the cursor moves on.
                    rte_ctotl_pb+=ctotl_pb; rte_ctotl_spec+=ctotl_spec; rte_ctotl_adj+=ctotl_adj;
                    rte_ltotl_pb+=ltotl_pb; rte_ltotl_spec+=ltotl_spec; rte_ltotl_adj+=ltotl_adj;
                    c.moveToNext();
               }  
           }
     }catch (Exception e){}
       
    // Reached after the loop or after an exception, which stops reading the remaining rows but
    // keeps the totals already summed.
    if(c!=null) c.close();
    c = null;

    // Cash Verification
    try{
        
        // Cash Delay Charges and Credits
        rt_Delay_COD=0.0; rt_Delay_Chg=0.0; rt_TotalCash=0.0; rt_Delay_Chg_totl=0.0; rt_Delay_COD_totl=0.0;
        // cd_paytype is at column 1, so paytype() reads it just as it read hh_paytype; the Paid
        // alias is the name getitem looks up.
        String sql = "select cd_paid_hh [Paid], cd_paytype from cashdelay";
        c = adb.rawQuery(sql);
        if (c.getCount()>0) {
            c.moveToFirst();
            for(int i=0; i<c.getCount(); i++){    
                rt_Delay_COD=0.0; rt_Delay_Chg=0.0;
                
                // A pay type of "C" counts as COD and "L" as charge; any other value adds to
                // neither total.
                if (paytype().equals("C")) {rt_Delay_COD=getitem("Paid");}
                if (paytype().equals("L")) {rt_Delay_Chg=getitem("Paid");}

                rt_Delay_COD_totl=rt_Delay_COD_totl+rt_Delay_COD;
                rt_Delay_Chg_totl=rt_Delay_Chg_totl+rt_Delay_Chg;

                c.moveToNext();
            }
        }
     }catch (Exception e){} 
    
    if(c!=null) c.close();
    c = null;
    
    // For example, 20 delay COD plus 300 COD cash plus 10 delay charge plus 50 charge cash gives
    // 380.
    rt_TotalCash=rt_Delay_COD_totl+rte_ctotl_cash + rt_Delay_Chg_totl+rte_ltotl_cash;
  }
  
  /**
   * Reads the paytype at column 1 of the current row of c, trimmed; a null paytype reads as "".
   */
  private String paytype(){
    String s=c.getString(1);
    return s==null ? "" : s.trim();
  }

  /**
   * Looks the column up by name on the current row of c, so it works for aliases such as adjTax
   * and Paid.
   */
  private double getitem(String field){
	    return c.getDouble(c.getColumnIndex(field));
  }
  
}
