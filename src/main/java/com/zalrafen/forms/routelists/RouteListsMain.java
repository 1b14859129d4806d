/*
 * Shows the top-level route list menu with two fixed categories, Route Start and Route End. Each
 * time a row is drawn, the adapter asks RouteListOperations.getListCounts for that category and
 * shows four colour-coded counts. It also stores the sum in the entry's total and the category in
 * the row view's tag. The click handler relies on both values: a total of 0 shows an alert,
 * otherwise the tag's category is passed to RouteLists as ListType.
 */
package com.zalrafen.forms.routelists;

import android.content.Context;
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
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class RouteListsMain extends ZalrafenForm {
   
   private ListView lvRouteListsMain;
   /**
    * Position in this list matches the row position in the ListView.
    */
   private ArrayList<RouteListEntry> routeLists;
   private ArrayAdapter<RouteListEntry> listAdapter;
   private RouteListOperations rlOps;
   
   @Override
   protected void setScreen() {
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
      routeLists = new ArrayList<RouteListEntry>();
      
      // Only these two categories are offered from this screen.
      routeLists.add(new RouteListEntry("Route Start", Enumerations.RouteListTypes.RouteStart));  
      routeLists.add(new RouteListEntry("Route End", Enumerations.RouteListTypes.RouteEnd));
      
      listAdapter = new ListAdapter(this, R.layout.route_lists_main_item, routeLists);
      lvRouteListsMain.setAdapter(listAdapter);
   }
   
   private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {   
      @Override
      public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
         // If there are no lists don't allow them to move forward.
    	  if (routeLists.get(position).total == 0) {             
    		  Helper.showAlert(RouteListsMain.this, "Zalrafen Mobile", "No lists available");
    		  return;
          }
          // The type is read from the tag getView set on the row, not from the entry.
          Enumerations.RouteListTypes listType = (Enumerations.RouteListTypes)item.getTag();
          Intent iRouteListsMain = new Intent(RouteListsMain.this, RouteLists.class);
          // No Cuid or incompleteOnly extras are sent, so RouteLists uses a customer id of -1 and
          // incompleteOnly false for these types.
          iRouteListsMain.putExtra("ListType", listType);
          RouteListsMain.this.startActivity(iRouteListsMain);
      }      
   };   
   
   private class ListAdapter extends ArrayAdapter<RouteListEntry> {
      private ArrayList<RouteListEntry> routeLists;
      
      public ListAdapter(Context context, int textViewResourceId, ArrayList<RouteListEntry> objects) {
         super(context, textViewResourceId, objects);
           routeLists = objects;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;
         RouteListEntry b = routeLists.get(position);
         if (b != null) {
            if (v == null) {
               LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(R.layout.route_lists_main_item, null);
            }
            // The counts are queried again on every redraw of the row, so they stay current as
            // lists change.
            Bundle listCounts = rlOps.getListCounts(b.listType);
            TextView tv = (TextView)v.findViewById(R.id.tvListType);
            if (tv != null) {
               tv.setText(b.title);
            }
            tv = (TextView)v.findViewById(R.id.tvRequiredComplete);
            if (tv != null) {
               tv.setText(Integer.toString(listCounts.getInt("RequiredComplete")));
               // Complete counts above 0 are green, incomplete required counts red and incomplete
               // optional counts orange; any zero count is grey.
               if (listCounts.getInt("RequiredComplete") > 0) { 
                  tv.setTextColor(Color.rgb(0, 99, 0));
               } else {
                  tv.setTextColor(Color.rgb(88, 88, 88));
               }
            }
            tv = (TextView)v.findViewById(R.id.tvRequiredIncomplete);
            if (tv != null) {
               tv.setText(Integer.toString(listCounts.getInt("RequiredIncomplete")));
               if (listCounts.getInt("RequiredIncomplete") > 0) { 
                  tv.setTextColor(Color.RED);
               } else {
                  tv.setTextColor(Color.rgb(88, 88, 88));
               }
            }
            tv = (TextView)v.findViewById(R.id.tvOptionalComplete);
            if (tv != null) {
               tv.setText(Integer.toString(listCounts.getInt("OptionalComplete")));
               if (listCounts.getInt("OptionalComplete") > 0) { 
                  tv.setTextColor(Color.rgb(0, 99, 0));
               } else {
                  tv.setTextColor(Color.rgb(88, 88, 88));
               }
            }
            tv = (TextView)v.findViewById(R.id.tvOptionalIncomplete);
            if (tv != null) {
               tv.setText(Integer.toString(listCounts.getInt("OptionalIncomplete")));
               if (listCounts.getInt("OptionalIncomplete") > 0) { 
                  tv.setTextColor(Color.rgb(255, 165, 0));
               } else {
                  tv.setTextColor(Color.rgb(88, 88, 88));
               }
            }
            
            // For example, counts of 2, 1, 0 and 3 give a total of 6, which lets the click
            // proceed; all zeros block it.
            b.total = listCounts.getInt("RequiredComplete") + listCounts.getInt("RequiredIncomplete")
                + listCounts.getInt("OptionalComplete") + listCounts.getInt("OptionalIncomplete");  
            
            v.setTag(b.listType);
         }
         return v;
      }
   }  
   
   /**
    * A menu entry: a display title, the category it opens, and a count total that getView fills in
    * and the click handler checks.
    */
   private class RouteListEntry {
      public String title;
      public Enumerations.RouteListTypes listType;
      public int total;
      
      public RouteListEntry(String title, Enumerations.RouteListTypes listType) {
         this.title = title;
         this.listType = listType;
      }
   }
   
}
