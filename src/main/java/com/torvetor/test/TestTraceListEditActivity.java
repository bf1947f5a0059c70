/*
 * Shows the trace points passed in under "list" as editable rows and returns them under "backlist"
 * when confirm is pressed. The adapter holds the same list object as the activity, so its save
 * method writes edited latitude, longitude, radius and type straight into the points that are sent
 * back. Edits reach the points at three moments: when a row view is reused for another position,
 * when it moves to the scrap heap, and for every holder when confirm is pressed. The back layout
 * finishes with result code 1 and no list.
 */
package com.torvetor.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.utils.TracePointInf;

import java.util.ArrayList;
import java.util.List;

/**
 * traceList编辑窗口
 *
 */
public class TestTraceListEditActivity extends Activity {

	private TextView confirmButton;
	private LinearLayout layoutBack;
	private ListView traceListView;
	private TraceListAdapter adapter;
	public ArrayList<TracePointInf> traces;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trace_list_edit);
		
		Intent intent = this.getIntent();
		traces = intent.getParcelableArrayListExtra("list");
		adapter = new TraceListAdapter(this, traces);
		
		traceListView = (ListView)findViewById(R.id.trace_list);
		traceListView.setAdapter(adapter);
		// Saving when a view goes to the scrap heap keeps the edits of rows scrolled off screen;
		// save then marks the holder unbound (position -1), so the later save in getView on reuse
		// writes nothing twice.
		traceListView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				adapter.save((TraceListAdapter.ViewHolder)view.getTag());
			}
		});
		
		confirmButton = (TextView)findViewById(R.id.trace_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// holders has one entry per row view ever inflated, bound or not; unbound ones are
				// skipped inside save.
				for(int i = 0; i < adapter.holders.size(); i++){
					// Each holder still bound to a row writes its fields back to that row's point;
					// rows moved off screen were written when recycled, and a field that does not
					// parse keeps the point's previous value.
					adapter.save(adapter.holders.get(i));
				}
				
				Intent intent = new Intent();
				// Result code 0 carries the edited list, while the back path uses code 1 without
				// it, so the caller can tell the two apart.
				intent.putParcelableArrayListExtra("backlist", traces);
	            setResult(0,intent);
	            finish();
			}
			
		});
		
		// 返回按钮
        layoutBack = (LinearLayout) findViewById(R.id.iv_title_back_layout);
        layoutBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(1,intent);
                finish();
            }
        });
		
	}
	
	class TraceListAdapter extends BaseAdapter {
		private ArrayList<TracePointInf> traces;  //tracePoint数据
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Every ViewHolder created, in creation order; entries are never removed, and confirm
		 * walks them all.
		 */
		private List<ViewHolder> holders = new ArrayList<ViewHolder>();
		
		public TraceListAdapter(Context context, ArrayList<TracePointInf> traces){
			this.context = context;
			this.traces = traces;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return traces.size();
		}

		@Override
		public Object getItem(int position) {
			return traces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent){
			final ViewHolder holder;
			if(convertView == null){
				// A fresh view gets a new holder, stored both as its tag and in holders.
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.history_trace_item, null);
				holder.timeText = (TextView)convertView.findViewById(R.id.item_time);
				holder.latText = (EditText)convertView.findViewById(R.id.lat_txt);
				holder.lngText = (EditText)convertView.findViewById(R.id.lng_txt);
				holder.radiusText = (EditText)convertView.findViewById(R.id.radis_txt);
				holder.typeText = (EditText)convertView.findViewById(R.id.type_txt);
				
				convertView.setTag(holder);
				holders.add(holder);
			}else{
				// A reused view still carries the previous row's text, so it is saved to that
				// row's point before the fields are overwritten with this position's values.
				holder = (ViewHolder)convertView.getTag();
				save(holder);
			}
			// Bound only after save, because save resets position to -1; setting it earlier would
			// write the old row's text into the new row's point.
			holder.position = position;
			
			// Takes characters 8-9 and 10-11 of the timestamp joined by a colon, so a timestamp of
			// at least 12 characters is required; for a yyyyMMddHHmm... layout this shows HH:mm.
			holder.timeText.setText(traces.get(position).timestamp.substring(8, 10) + ":" + traces.get(position).timestamp.substring(10, 12));
			holder.latText.setText(String.valueOf(traces.get(position).latitude));
			holder.lngText.setText(String.valueOf(traces.get(position).longitude));
			holder.radiusText.setText(String.valueOf(traces.get(position).radius));
			holder.typeText.setText(String.valueOf(traces.get(position).type));
			
			return convertView;
		}
		
		/**
		 * Writes each edit field back to the point at holder.position, then unbinds the holder.
		 * Latitude and longitude parse as Double and radius as Integer; text that does not parse,
		 * for example "12.5" as a radius or an empty field, leaves that value unchanged, while
		 * type is copied as typed, even when empty.
		 */
		private void save(ViewHolder holder) {
			// A null or unbound holder has nothing to save, which also makes repeated saves of the
			// same holder harmless.
			if(holder == null || holder.position < 0){
				return;
			}
			TracePointInf point = traces.get(holder.position);
			try { point.latitude = Double.valueOf(holder.latText.getText().toString()); } catch (NumberFormatException e) { }
			try { point.longitude = Double.valueOf(holder.lngText.getText().toString()); } catch (NumberFormatException e) { }
			try { point.radius = Integer.valueOf(holder.radiusText.getText().toString()); } catch (NumberFormatException e) { }
			point.type = holder.typeText.getText().toString();
			holder.position = -1;
		}
		
		class ViewHolder{

			/**
			 * -1 marks a holder not bound to any row.
			 */
			int position = -1;
			TextView timeText;
			EditText latText;
			EditText lngText;
			EditText radiusText;
			EditText typeText;
            
		}
	}

}
