/*
 * Shows trace points passed in the launching intent as markers on an AMap view, with one icon per
 * point type, and then frames all of them. Tapping a marker moves a single device marker onto it
 * and writes the matching point's timestamp, address, radius and type into the detail text. The
 * activity forwards its lifecycle calls to the MapView, which needs them in order to run. Pressing
 * back returns RESULT_CANCELED.
 */
package com.torvetor.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.NormalActivity;
import com.torvetor.client.utils.TracePointInf;

import java.util.ArrayList;

public class GPSSpgDetailActivity extends NormalActivity implements AMap.OnMarkerClickListener {
	
	private TorvetorApp app25;
	
	private MapView mapView = null;
	private AMap aMap = null;
	
	private Marker deviceMarker;
	private TextView detailView;
	
	private ArrayList<TracePointInf> tracePoints;
	
	/**
	 * Holds every trace marker in trace order; it is used only to compute the framing bounds.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	
	private void zoomToMarkers(){
		// The bounds grow to cover each marker position, and the camera then animates over 500 ms
		// to fit them with 18 pixels of padding.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		//把所有标记放进区域.
		if (markers.size() > 0 ){
			for (int i = 0; i < markers.size(); i++) {
				builder.include(markers.get(i).getPosition());
			}
		}
		aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 
			18),500,null);
	}
	
	private void addTraceMarkers() {
		// Removes anything already drawn before one marker is added per trace point.
		aMap.clear();
		for (int i = 0;i <tracePoints.size();i++) {
			// The centred anchor and flat setting keep the icon on its coordinate; a point whose
			// type matches none of the four labels keeps the default icon.
			MarkerOptions options = new MarkerOptions().anchor(0.5f,0.5f).setFlat(true);
			if (tracePoints.get(i).type.equals("高德打点")) {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_4));
			}else if (tracePoints.get(i).type.equals("高德基站打点")) {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_3));
			} else if (tracePoints.get(i).type.equals("GPSspg单基站打点")) {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_2));
			} else if (tracePoints.get(i).type.equals("GPSspg多基站打点")) {
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_5));
			}
			options.position(new LatLng(tracePoints.get(i).latitude,tracePoints.get(i).longitude));
			Marker marker = aMap.addMarker(options);
			// The timestamp is attached to the marker, but clicks are matched by position rather
			// than by this object.
			marker.setObject(tracePoints.get(i).timestamp);
			markers.add(marker);
		}
		
		// Framing is posted with a 500 ms delay on the current thread, so the camera moves only
		// after all the markers are in place.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				zoomToMarkers();
			}
        }, 500);
	
	}
	
	private void initMap(){
		// The first call fetches the map and sets its UI options once; later calls only clear it.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false); // hide default
																// zoom
																// control
			aMap.getUiSettings().setRotateGesturesEnabled(false); // disable
																	// rotate
			aMap.getUiSettings().setTiltGesturesEnabled(false); // disable
																// tilt
			
			aMap.setOnMarkerClickListener(this);

		} else {
			aMap.clear();
		}
	}
	
	private void updateDeviceMarker(LatLng latLng) {
		
		// The device marker is created on the first click and only moved after that; z-index 1
		// keeps it ranked above the trace markers.
		if (deviceMarker == null) {
			MarkerOptions options = new MarkerOptions();
			
			options.anchor(0.5f,0.5f);
			
			BitmapDescriptor deviceIcon = BitmapDescriptorFactory.fromResource(R.drawable.history_track_device);
			options.icon(deviceIcon);
			options.position(latLng);
			
			deviceMarker = aMap.addMarker(options);
			deviceMarker.setZIndex(1.0f);
		} else {
			deviceMarker.setPosition(latLng);
			deviceMarker.setZIndex(1.0f);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(GPSSpgDetailActivity.this,TestGPSspgActivity.class);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpsspg_detail);

		mapView = (MapView) findViewById(R.id.amap);
		// The MapView must receive its own onCreate, with the saved state, before getMap is used
		// in initMap.
		mapView.onCreate(savedInstanceState);
		

		app25 = (TorvetorApp) this.getApplication();
		initMap();

		detailView = (TextView) findViewById(R.id.detail);
		

		// The points must arrive as a parcelable list under the key list before any markers can be
		// drawn.
		tracePoints = this.getIntent().getParcelableArrayListExtra("list");
		addTraceMarkers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		updateDeviceMarker(marker.getPosition());

		// Matching uses exact coordinate equality; if several points share the clicked position,
		// the text of the last one wins.
		for (int i = 0;i <tracePoints.size();i++) {
			LatLng latLng = new LatLng(tracePoints.get(i).latitude,tracePoints.get(i).longitude);	
			if (marker.getPosition().equals(latLng)) {
				detailView.setText(tracePoints.get(i).timestamp+" | "+tracePoints.get(i).address+" | " + tracePoints.get(i).radius+" | " +tracePoints.get(i).type );
			}
		}
		// Returning true consumes the click, so the map skips its default handling for the marker.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
}
