/*
 * Shows a list of offline map cities, one row per city with its name and its size in megabytes.
 * Each row is inflated once, and its two text views are cached in a holder kept in the view tag so
 * that recycled rows skip findViewById.
 */
package chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.torvetor.client.R;

import java.util.List;

public class CityListAdapter extends BaseAdapter{
	private List<OfflineMapCity> cities;
	private LayoutInflater inflater;
	private Context context;
	public CityListAdapter(Context context,List<OfflineMapCity> cities){
		this.cities=cities;
		this.context=context;
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int arg0) {
		return cities.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row id is just the position, so an id moves to another city whenever the list is
		// reordered or shortened.
		return arg0;
	}
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		final OfflineMapCity city = cities.get(arg0);
		SearchCityHolder holder;
		if(arg1==null){
			arg1 = inflater.inflate(R.layout.search_city_item, null);
			holder = new SearchCityHolder();
			holder.cityName = (TextView)arg1.findViewById(R.id.city_name);
			holder.citySize = (TextView)arg1.findViewById(R.id.city_size);;
			arg1.setTag(holder);
		}else{
			holder = (SearchCityHolder)arg1.getTag();
		}
		holder.cityName.setText(city.getCity());
		// The size is truncated to one decimal, not rounded. For 1,234,567 bytes: that is 1.177
		// MB, times 10 is 11.77, the cast gives 11, and dividing by 10.0 shows "1.1MB".
		holder.citySize.setText((int)(city.getSize()/1024.0/1024.0*10)/10.0+"MB");
		return arg1;
	}
	
	class SearchCityHolder{
		TextView cityName;
		TextView citySize;
	}
	

}
