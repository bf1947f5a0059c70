package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.utils.TracePointInf;

import java.util.ArrayList;
import java.util.List;

public class HistoryTraceListActivity extends NormalActivity {
    
    private ListView traceListView;

    private LinearLayout backLayout;
    
    private TracePointAdapter traceAdapter;
    
    /**
     * The string the caller marked as current. It is compared with each point's timestamp to highlight and
     * preselect that row, and it is returned unchanged when the user backs out.
     */
    private String currentPoint;
    
    public ArrayList<TracePointInf> tracePoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_trace_list);
        // The caller must supply both extras. A missing list or ptime causes a
        // NullPointerException below, in the adapter or in getView.
        tracePoints = getIntent().getParcelableArrayListExtra("list");
        currentPoint = getIntent().getStringExtra("ptime");
        
        traceAdapter = new TracePointAdapter(this, tracePoints);
        traceListView = (ListView) findViewById(R.id.trace_list);
        traceListView.setAdapter(traceAdapter);
        
        traceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HistoryTraceListActivity.this, HistoryTraceActivity.class);
                // The chosen point's timestamp goes back under cur_point. The title-bar back button and
                // the system back key return the original currentPoint instead.
                intent.putExtra("cur_point", tracePoints.get(position).timestamp);
                setResult(0, intent);
                finish();
            }
            
        });
        
        // Scrolls to the first point whose timestamp equals currentPoint. If none matches, the list stays
        // at the top.
        for (int i = 0; i < tracePoints.size(); i ++) {
            if (tracePoints.get(i).timestamp.equals(currentPoint)) {
                traceListView.setSelection(i);
                break;
            }
        }
        
        backLayout = (LinearLayout) findViewById(R.id.iv_title_back_layout);
        
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryTraceListActivity.this, HistoryTraceActivity.class);
                intent.putExtra("cur_point", currentPoint);
                setResult(0, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HistoryTraceActivity.class);
        intent.putExtra("cur_point", currentPoint);
        setResult(0, intent);
        // setResult must come before super.onBackPressed, because the default behavior finishes
        // the activity and delivers whatever result is already set.
        super.onBackPressed();
    }

    class TracePointAdapter extends BaseAdapter {

        private Context context;
        
        private LayoutInflater inflater;
        
        /**
         * Every holder that is created is collected here. This list is only ever appended to.
         */
        private List<ViewHolder> holders = new ArrayList<ViewHolder>();
        
        private ArrayList<TracePointInf> points;
        
        public TracePointAdapter(Context c, ArrayList<TracePointInf> p) {
            context = c;
            points = p;
            inflater = LayoutInflater.from(c);
        }
        
        @Override
        public int getCount() {
            return points.size();
        }
        
        @Override
        public Object getItem(int position) {
            return points.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the item root's layout params from XML are
                // ignored.
                convertView = inflater.inflate(R.layout.history_trace_item_1, null);
                holder.timeView = (TextView) convertView.findViewById(R.id.item_time);
                holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
                convertView.setTag(holder);
                holders.add(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // currentPoint is the receiver here, so a null timestamp on a point does not throw. A null
            // currentPoint does.
            if (currentPoint.equals(points.get(position).timestamp)) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.device_list_focus_name));        
            } else {
                holder.textView.setTextColor(Color.BLACK);
            }
            holder.textView.setText(points.get(position).address);
            // Characters 8–9 and 10–11 of the timestamp are shown as "xx:yy". Any timestamp shorter than 12 characters
            // throws StringIndexOutOfBoundsException.
            holder.timeView.setText(points.get(position).timestamp.substring(8, 10) + ":" +
                    points.get(position).timestamp.substring(10, 12));
            return convertView;
        }
        
        class ViewHolder {
            // 时间
            TextView timeView;
            // 文本
            TextView textView;
        }
    }
}
