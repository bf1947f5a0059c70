/*
 * Reads EIDs from a text file on external storage, requests trace records for each over recent
 * days, runs the records through PointFilter and shows and saves a table of how many points each
 * filter removed. Pressing readEid fills the static eidList; pressing analys then sends one
 * request per EID. Each CID 50052 response is parsed into PathPoints, counted into a new
 * AnalysisResult, and its EID is removed from eidList. When eidList becomes empty, exportResults
 * sorts the results, shows them and writes RESULT.txt. eidList and results are static, so they are
 * shared across instances and cleared only by the two button handlers.
 */
package com.torvetor.test;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.NormalActivity;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import app.model.RequestState;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

import app.util.JsonMessages;
import app.util.PathPoint;
import app.util.PointFilter;
import app.util.TimeUtil;
import app.util.ToastHelper;

import org.apache.http.util.EncodingUtils;

public class TraceFilterStatistics extends NormalActivity implements ResponseListener{

	/**
	 * Both files live under the external storage root; EIDS.txt holds one EID per line.
	 */
	public static final String EID_FILE_PATH = Environment.getExternalStorageDirectory()+"/Torvetor/EIDS.txt";
	public static final String RESULT_FILE_PATH = Environment.getExternalStorageDirectory()+"/Torvetor/RESULT.txt";
	
	/**
	 * Also serves as the set of outstanding requests: onResponse removes each answered EID and
	 * exports once the list is empty.
	 */
	public static ArrayList<String> eidList = new ArrayList<String>();
	public static ArrayList<AnalysisResult> results = new ArrayList<AnalysisResult>();
	
	private TextView resultView;
	private Button readEidButton;
	private Button analysButton;
	
	private TorvetorApp app;
	
	/**
	 * Day count of the current analysis, set by requestStatistics and copied into each
	 * AnalysisResult.
	 */
	private int days = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_tracefilterstatistics);
		app = (TorvetorApp) getApplication();
		
		initViews();
	}
	
	private void initViews(){
		resultView = (TextView)findViewById(R.id.result);
		
		readEidButton = (Button)findViewById(R.id.readEid);
		readEidButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clearing first makes a reload replace the previous list rather than append to
				// it. A missing or empty file leaves the list empty and the view unchanged.
				eidList.clear();
				loadEidList();
				if(eidList.size() > 0){
					String eids = "";
					for(int i = 0; i < eidList.size(); i++){
						eids += eidList.get(i)+"\n";
					}
					resultView.setText(eids);
				}
			}
			
		});
		
		analysButton = (Button)findViewById(R.id.analys);
		analysButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Analysis always covers 7 days; with an empty eidList no request is sent and
				// exportResults never runs.
				results.clear();
				requestStatistics(7);
			}
			
		});
	}
	
	/**
	 * Turns one trace record into a PathPoint, or returns null when status is not "1", the result
	 * has no location, or the coordinates do not parse. timeStr, the record's key in the payload,
	 * becomes the record's timestamp only when the record has none.
	 */
	private PathPoint parseTraceRecord(JSONObject item, String timeStr) {
        JSONObject efenceInfo;
        JSONObject locationInfo;
        int locType = 0;

        PathPoint tmpPoint = new PathPoint();
        
        
        if (item.get("timestamp") == null) {
            item.put("timestamp", timeStr);
        }
        tmpPoint.timestamp = (String) item.get("timestamp");
        efenceInfo = (JSONObject) item.get("EFence");
        locationInfo = (JSONObject) item.get("result");

        // status must be present and result must be an object, or this line throws
        // NullPointerException.
        if (item.get("status").equals("1") && locationInfo.get("location") != null) {
            String desc;
            // A desc that is missing or cannot be cast to String falls back to the same
            // unknown-location text.
            if (locationInfo.get("desc") != null) {
                try {
                    desc = (String) locationInfo.get("desc");
                    tmpPoint.addressDesc = desc;
                } catch (Exception e) {
                    tmpPoint.addressDesc = "未知位置";
                }
            } else {
                // 未获取到地址
                tmpPoint.addressDesc = "未知位置";
            }

            if (locationInfo.get("radius") != null) {
                tmpPoint.radius = Integer.valueOf((String) locationInfo.get("radius"));
            } else {
                // Records without a radius get 10.
                tmpPoint.radius = 10;
            }
            // The location is lng,lat, optionally followed by a bar and more text: "116.3,39.9|x"
            // gives lng 116.3 and lat 39.9, and without a bar lat is the rest of the string after
            // the comma.
            String location = (String) locationInfo.get("location");
            StringBuilder loc = new StringBuilder(location);
            int lngEnd = loc.indexOf(",");
            int latEnd = loc.indexOf("|");
            double lat = 0;
            double lng = 0;
            try {
                lng = Double.valueOf(loc.substring(0, lngEnd));
                if (latEnd > 0) {
                    lat = Double.valueOf(loc.substring(lngEnd + 1, latEnd));
                } else {
                    lat = Double.valueOf(loc.substring(lngEnd + 1));
                }
                tmpPoint.position = new LatLng(lat, lng);
            } catch (NumberFormatException e) {
                LogUtil.error("get location error,status=" + item.get("status") + " info="
                        + item.get("info"));
                e.printStackTrace();
                return null;
            }

            if (efenceInfo != null) {
                // Type, SOS and loctype must be Integer objects in the JSON, or these casts throw
                // ClassCastException.
                tmpPoint.efenceType = (Integer) efenceInfo.get("Type");
                tmpPoint.efenceName = (String) efenceInfo.get("Name");
            }

            if (item.get("SOS") != null) {
                tmpPoint.sosType = (Integer) item.get("SOS");
            }

            if (item.get("loctype") != null) {
                locType = (Integer) item.get("loctype");
                tmpPoint.locType = locType;
            }

            int type = 0;
            if (locationInfo.get("type") != null) {
                type = Integer.valueOf((String) locationInfo.get("type"));
            }
            // Maps numeric type 0-5 to a one-letter code; a missing type or any value outside 0-5
            // gives "N", the same as 0.
            switch (type) {
                case 0: {
                    tmpPoint.type = "N";
                    break;
                }
                case 1: {
                    tmpPoint.type = "G";
                    break;
                }
                case 2: {
                    tmpPoint.type = "W";
                    break;
                }
                case 3: {
                    tmpPoint.type = "H";
                    break;
                }
                case 4: {
                    tmpPoint.type = "C";
                    break;
                }
                case 5: {
                    tmpPoint.type = "O";
                    break;
                }
                default: {
                    tmpPoint.type = "N";
                    break;
                }
            }
        } else {
            LogUtil.error("get location error,status=" + item.get("status") + " info="
                    + item.get("info"));
            return null;
        }
        return tmpPoint;
    }
	
	private void exportResults(){
		
		// Both outputs use the shared results, sorted ascending by totalRemoved.
		Collections.sort(results, resultComparator);
		
		String baseText = "";
		String resultText = "";
		for(int i = 0; i < results.size(); i++){
			// The displayed EID is its last five characters (27-31 of a 32-character EID).
			baseText += "..." + results.get(i).eid.substring(Math.max(0, results.get(i).eid.length() - 5)) + "        " + results.get(i).totalRemoved + "          " + results.get(i).gpsCount + "          " + results.get(i).distanceRemoved + "           " + results.get(i).angleRemoved + "          " + results.get(i).cellRemoved + "\n";
			// File rows use the full EID and screen rows the shortened one, under the same header.
			resultText += results.get(i).eid + "        " + results.get(i).totalRemoved + "          " + results.get(i).gpsCount + "          " + results.get(i).distanceRemoved + "           " + results.get(i).angleRemoved + "          " + results.get(i).cellRemoved + "\n";
		}
		
		File resultFile = new File(RESULT_FILE_PATH);
		boolean saved = true;
		
		// FileOutputStream replaces any previous RESULT.txt; if writing fails, the table is still
		// shown and the toast says the file was not saved.
		try {
			FileOutputStream fos = new FileOutputStream(resultFile);
			fos.write(("    EID     ALLNUM   GPSNUM     DISNUM      ANGNUM      CELLNUM\n" + resultText).getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			saved = false;
			e.printStackTrace();
		} catch (IOException e) {
			saved = false;
			e.printStackTrace();
		}
		
		resultView.setText("    EID     ALLNUM   GPSNUM     DISNUM      ANGNUM      CELLNUM\n" + baseText);
		ToastHelper.showMultilineToast(TraceFilterStatistics.this, saved ? "analys finish." : "analys finish, result file not saved.", 1);
	}
	
	/**
	 * Sends one CID 50051 request carrying the EID and the date array, with this activity as
	 * callback. If there is no network service, nothing is sent, so that EID never leaves eidList
	 * and no export happens.
	 */
	private void requestEidStatistics(String[] date, String EID){
		RequestState requestState = new RequestState();
        requestState.setTimeout(20000);
        requestState.setCallback(this);
        // intValue narrows the long serial to int, keeping its low 32 bits.
        int msgId = Long.valueOf(TimeUtil.getSerial()).intValue();
        JSONObject payload = new JSONObject();
        payload.put("EID", EID);
        payload.put("Date", date);
        JSONObject request = JsonMessages.buildRequest(50051, msgId, app.getSessionId(), payload);
        requestState.setResponse(request);

        if (app.getNetService() != null) {
            app.getNetService().sendRequest(requestState);
        }
	}
	
	private void requestStatistics(int days){
		this.days = days;
		
        String eid = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Dates run newest first: date[0] is today's yyyyMMdd (the first 8 characters of the
        // 17-character format), and with 7 days date[6] is six days earlier.
        String[] date = new String[days];
        Calendar ca = Calendar.getInstance();
        for(int i = 0; i < days; i++){
        		date[i] = sdf.format(ca.getTime()).toString().substring(0, 8);
        		ca.add(Calendar.DATE, -1);
        }
        
        for(int i = 0; i < eidList.size(); i++){
        	eid = eidList.get(i);
        	requestEidStatistics(date, eid);	
        }
	}
	
	/**
	 * Runs PointFilter over one EID's points and copies the counters it reports after filter()
	 * into a new AnalysisResult appended to results. analysisTime records when the response was
	 * processed, in the 17-digit format.
	 */
	private void addStatistics(ArrayList<PathPoint> points, String eid){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
		PointFilter pFilter = new PointFilter(points);
		AnalysisResult result = new AnalysisResult();
		result.eid = eid;
		result.days = days;
		result.analysisTime = sdf.format(Calendar.getInstance().getTime());
		
		pFilter.filter();
		
		result.totalRemoved = pFilter.getTotalRemoved();
		result.distanceRemoved = pFilter.getDistanceFilterCount();
		result.angleRemoved = pFilter.getAngleFilterCount();
		result.gpsCount = pFilter.getGPointCount();
		result.cellRemoved = pFilter.getCellFilterCount();
	
		
		results.add(result);
	}
	
	private Comparator<AnalysisResult> resultComparator = new Comparator<AnalysisResult>() 
	{ 
		public int compare(AnalysisResult p1, AnalysisResult p2) 
		{
			// Returns 0 for equal counts; ascending by totalRemoved.
			return Integer.compare(p1.totalRemoved, p2.totalRemoved);
		} 
	}; 

	@Override
	public void onResponse(JSONObject request, JSONObject response) {
		// The EID comes from the request echoed back with the response, so the result is tied to
		// its EID without reading the response body.
		String eid = (String)((JSONObject)request.get("PL")).get("EID");
        int ret = JsonMessages.getResultCode(response);
        
        // Responses with any other CID are ignored entirely; only 50052 removes an EID and can
        // trigger export.
        int cid = (Integer)response.get("CID");
        if(cid == 50052){
        	// 请求轨迹列表成功
            if (1 == ret) {
            	HashMap<String, Object> payload = (JSONObject)response.get("PL");
            	JSONObject recordList = (JSONObject) payload.get("List");
                ArrayList<PathPoint> todayPoints = new ArrayList<PathPoint>();
                
            	// Iterates the whole payload, not recordList, in time order (the filters compare
            	// neighbouring points), so every payload entry must be a JSONObject or the cast throws.
            	Set<java.util.Map.Entry<String, Object>> set = new java.util.TreeMap<String, Object>(payload).entrySet();
            	Iterator<java.util.Map.Entry<String, Object>> it = set.iterator();
                while(it.hasNext()){
                	java.util.Map.Entry<String, Object> entry = it.next();
                	String key = entry.getKey();
                	JSONObject obj = (JSONObject) entry.getValue();
                	
                	JSONObject item = (JSONObject) (entry.getValue());
                	// The payload key serves as the fallback timestamp for records that lack one.
                	PathPoint tmpPoint=parseTraceRecord(item, key);
                	
                	todayPoints.add(tmpPoint); 
                }
                
                addStatistics(todayPoints, eid);
            }
            
            // Drops the answered EID from the pending list.
            for(int i = 0; i < eidList.size(); i++){
            		if(eidList.get(i).equals(eid))
            			eidList.remove(i);
            }
            
            // Only the response that empties the list triggers export.
            if(eidList.size() == 0){
            		//输出所有的
            		exportResults();
            }
        }
	}
	
	/**
	 * Appends the lines of EIDS.txt, decoded as UTF-8, to eidList. A missing file only logs a
	 * warning, and a read error leaves str empty, so nothing is added.
	 */
	public void loadEidList(){
		File eidFile = new File(EID_FILE_PATH);
		if(!eidFile.exists()){
			LogUtil.warn("file do not exists.");
			return;
		}
		
		FileInputStream fis;
		String str = "";
		try {
			fis = new FileInputStream(eidFile);
            // The buffer is sized from available() and filled by a single read() call.
            int len = fis.available();  
            byte[] buffer = new byte[len];
            fis.read(buffer);       
            str = EncodingUtils.getString(buffer, "UTF-8");  
            fis.close();  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
            
        if(str != null && !str.equals("")){

    		// Splits on CRLF or LF line endings, and a trailing
    		// newline adds no empty entry.
    		Pattern p = Pattern .compile("\r?\n");   
    		String[]  eids  = p.split(str);
    		for(int i = 0; i < eids.length; i++){
    			eidList.add(eids[i]);
    		}
        }
	}
	
	/**
	 * Per-EID counts from one filter pass; the screen and file tables print eid and the five count
	 * fields.
	 */
	public class AnalysisResult{
		public AnalysisResult(){}
		
		public String eid;
		public String analysisTime; //分析时刻
		public int days = 0; //分析天数
		public int totalRemoved = 0; //总滤除点个数
		public int distanceRemoved = 0; //距离原因滤除个数
		public int angleRemoved = 0; //角度原因滤除个数
		public int gpsCount = 0; //当天GPS数据总数
		public int cellRemoved = 0; //基站原因滤除个数
	}
}
