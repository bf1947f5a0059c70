/*
 * Extends SimpleAdapter's data binding to mark one row, the index passed to the constructor, as
 * selected with an icon and a text colour.
 */
package chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.List;
import java.util.Map;

public class SelectAdapter extends SimpleAdapter{
    private int selectedIndex=0;
    Context context;

    public SelectAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to,int selected) {
		super(context, data, resource, from, to);
		this.context = context;
		this.selectedIndex = selected;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // The parent binds the from/to data first. Then the selected row shows iv_selectimg1 and
		 // uses the opaque colour 0xFF12A7E5, while every other row hides the image with
		 // INVISIBLE, keeping its space, and uses dark_grey. Both branches set both properties, so
		 // recycled rows keep no earlier highlight.
		 View view = super.getView(position, convertView, parent);
		ImageView iv_selectimg1=(ImageView) view.findViewById(R.id.iv_selectimg1);
		TextView iv_selecttext1=(TextView) view.findViewById(R.id.iv_selecttext1);
		if (position == selectedIndex) {
			  iv_selectimg1.setVisibility(View.VISIBLE);
			  iv_selecttext1.setTextColor(0xFF12A7E5);
		} else {
			iv_selectimg1.setVisibility(View.INVISIBLE);
			iv_selecttext1.setTextColor(
					context.getResources().getColor(R.color.dark_grey));
		}

        return view;
         
    }

  

}
