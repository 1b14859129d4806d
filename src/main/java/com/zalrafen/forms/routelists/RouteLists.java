/*
 * Shows every route list of one type, optionally for one customer, and opens the one the user
 * taps. The list type, customer id and incompleteOnly flag come from the intent. The lists come
 * from RouteListOperations.getAllLists as Bundles, and the same array feeds both the adapter and
 * the click handler. On a tap, the list's Status decides how its id and current item are obtained.
 * Unfinished lists that require a reason code go either to a choice dialog or, in incompleteOnly
 * mode, straight to RouteListIncompleteCodes. All other lists continue through goToNextListItem.
 * The inner ListAdapter draws each row's description, type, coloured status, action label, item
 * count and signature text.
 */
package com.zalrafen.forms.routelists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenForm;

public class RouteLists extends ZalrafenForm {

   private Enumerations.RouteListTypes listType;
   /**
    * Holds a customer id only for CustomerStart lists; every other type uses -1.
    */
   private int Cuid;
   private RouteListOperations rlOps;   
   private ArrayAdapter<Bundle> listAdapter;
   private ListView lvRouteListsMain;
   /**
    * Indexed by the clicked row position, so it must stay in the same order as the adapter's
    * array.
    */
   private Bundle[] lists;
   private boolean incompleteOnly;
   
   @Override
   protected void setScreen() {  
	  listType = (Enumerations.RouteListTypes) getIntent().getExtras().get("ListType");
	  // Defaults to false when the caller does not pass the extra.
	  incompleteOnly = (getIntent().getExtras().get("incompleteOnly") != null) ? getIntent().getExtras().getBoolean("incompleteOnly"): false;
	  if (listType == Enumerations.RouteListTypes.CustomerStart) {
		  Cuid = getIntent().getExtras().getInt("Cuid");
	  } else {  
		  Cuid = -1;  
	  }
	  setContentView(R.layout.route_lists_main);
	  rlOps = new RouteListOperations(adb);
   }

   @Override
   protected void initializeControls() {
      lvRouteListsMain = (ListView)findViewById(R.id.lvRouteListsMain);
   }
   
   @Override
   protected void startEventHandlers() {
      if (lvRouteListsMain != null) {
         lvRouteListsMain.setOnItemClickListener(listClickListener);
      }
   }

   @Override
   protected void bindData() {
      // Get all of the lists for this list type
      lists = rlOps.getAllLists(listType, Cuid);
      listAdapter = new ListAdapter(this, R.layout.route_list, lists);
      lvRouteListsMain.setAdapter(listAdapter);
   }
   
   private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {   
      @Override
      public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
          Bundle listInfo           = lists[position];
          final String finalListCode      = listInfo.getString("rl_code");
          int finalListID           = 0;
          int finalCurrentItem      = 0;
    	  // Status selects how the list id is obtained. Any status outside 0 to 3 leaves both the
    	  // id and the current item at 0.
    	  switch (listInfo.getInt("Status")) {
          	case 0: // Not started - Route list treated as never opened
          		// Starting a list creates its id. The id is written into the Bundle, which is the
          		// same object held in lists, so later steps and the incomplete code screen see it.
          		finalListID = rlOps.startList(finalListCode, (Enumerations.RouteListTypes) listInfo.getSerializable("ListType"), Cuid);
          		listInfo.putInt("rl_ID", finalListID);
          		break;
          	case 1: // Has started - Route list underway
          		//get current list item
          		finalListID = listInfo.getInt("rl_ID");  
          		// Resumes at the item where the list was left.
          		finalCurrentItem = rlOps.getCurrentListItem(finalListCode, finalListID);
          		break;
          	case 2: // Has finished - Route list completed
          		finalListID = listInfo.getInt("rl_ID");  
          		break;
          	// Status 3 reuses the stored id like Status 2, but the reason-code checks below test
          	// only for 2, so a Status 3 list can still be routed to the reason-code prompts.
          	case 3:
          		finalListID = listInfo.getInt("rl_ID");  
        		break;
          }               
          
          // If a reason code is required, ask whether to complete the list or provide an incomplete code.
          if (listInfo.getString("rl_requireReasonCode").equals("1") && (listInfo.getInt("Status") != 2) && !incompleteOnly) {
       	   AlertDialog.Builder ab = new AlertDialog.Builder(parent.getContext());
       	   ab.setTitle("Zalrafen Mobile");
       	   ab.setMessage("This is an optional route list, would you like to complete it?");
       	   // Anonymous listeners can capture only final or effectively final locals, and
       	   // finalListID is reassigned in the switch, so these final copies are needed.
       	   final int finalListID1 = finalListID;  
       	   final int finalCurrentItem1 = finalCurrentItem;
       	   final Bundle finalList = lists[position];
       	   ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
       		   @Override
       		   public void onClick(DialogInterface dialog, int which) {
       				// Choosing Yes opens the list exactly as a list without a reason code would.
       				rlOps.goToNextListItem(RouteLists.this, finalListCode, finalListID1, finalCurrentItem1, finalList);
       		   }
       	   });
       	   ab.setNegativeButton("Provide Incomplete Code", new DialogInterface.OnClickListener() {
       	   	   @Override
       	   	   public void onClick(DialogInterface dialog, int which) {
       	   		   Intent incompleteIntent = new Intent(RouteLists.this, RouteListIncompleteCodes.class);
       	   		   incompleteIntent.putExtra("listCode", finalListCode);
       	   		   incompleteIntent.putExtra("listID", finalListID1);
       	   		   incompleteIntent.putExtra("listInfo", finalList);
       	   		   startActivity(incompleteIntent);
       	   	   }
       	   });
       	   ab.show();
       	   // Without this return, goToNextListItem below would run at once, before the user
       	   // answers the dialog.
       	   return;
          }
                          
          // When only incomplete codes are wanted, go straight to the incomplete code screen unless the list is finished.
          if (listInfo.getString("rl_requireReasonCode").equals("1") && (listInfo.getInt("Status") != 2) && incompleteOnly) {
        	  Intent incompleteIntent = new Intent(RouteLists.this, RouteListIncompleteCodes.class);
        	  incompleteIntent.putExtra("listCode", finalListCode);
        	  incompleteIntent.putExtra("listID", finalListID);
        	  incompleteIntent.putExtra("listInfo", listInfo);
        	  startActivity(incompleteIntent);
        	  return;
          }
          // Reached when the list needs no reason code or has Status 2.
          rlOps.goToNextListItem(RouteLists.this, finalListCode, finalListID, finalCurrentItem, listInfo);
      }      
   };
   
   /**
    * Keeps its own reference to the array so getView can read Bundles by position.
    */
   private class ListAdapter extends ArrayAdapter<Bundle> {
      private Bundle[] routeLists;
      public ListAdapter(Context context, int textViewResourceId, Bundle[] objects) {
         super(context, textViewResourceId, objects);
           routeLists = objects;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         // Get this specific list
         Bundle b = routeLists[position];
         if (b != null) {
            // A recycled row view is reused; a new one is inflated only when none is supplied.
            if (v == null) {
               LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(R.layout.route_list, null);
            }
            
            TextView tv = (TextView)v.findViewById(R.id.tvListDescription);
            if (tv != null) {
               tv.setText(b.getString("rl_desc"));
            }
            
            tv = (TextView)v.findViewById(R.id.tvType);
            if (tv != null) {
               // rl_type "0" means Optional; any other value is shown as Required.
               if (b.getString("rl_type").equals("0")) {
                  tv.setText("Optional");  
               } else {
                  tv.setText("Required");
               }
            }
            
            tv = (TextView)v.findViewById(R.id.tvStatus);
            if (tv != null) {
               tv.setText(b.getString("StatusString"));
               // Statuses 2 and 3 are dark green; any other status is orange for optional lists
               // and red for required ones.
               if ((b.getInt("Status") == 2) || (b.getInt("Status") == 3)) {
                  tv.setTextColor(Color.rgb(0, 99, 0));
               } else if (b.getString("rl_type").equals("0")) {
                  tv.setTextColor(Color.rgb(255, 165, 0));
               } else {
                  tv.setTextColor(Color.RED);
               }
            }
            
            tv = (TextView)v.findViewById(R.id.tvStart); 
            if (tv != null) {
                // Statuses other than 0, 1 and 2, such as 3, show no action label.
                switch (b.getInt("Status")) {
               	case 0: // Not started - Route list treated as never opened
               		tv.setText("Start");
               		break;
               	case 1: // Has started - Route list underway
               		tv.setText("Continue");
               		break;
               	case 2: // Has finished - Route list completed
               		tv.setText("Review");
               		break;
               	default:
               		tv.setText("");
               		break;
               }
            }
            
            tv = (TextView)v.findViewById(R.id.tvItems);
            if (tv != null) {
               int totalItems = b.getInt("Items");
               // Pluralises the count, so 1 gives "1 item" and 0 or 5 give "0 items" or "5 items".
               tv.setText(Integer.toString(totalItems) + " item" + (totalItems == 1 ? "" : "s"));
            }
            
            tv = (TextView)v.findViewById(R.id.tvSignature); 
            if (tv != null) {
               tv.setText(b.getString("Signature"));
            }
         }
         return v;
      }
   }
   
}
