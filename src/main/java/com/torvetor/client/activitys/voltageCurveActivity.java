/*
 * Fetches and plots a battery voltage curve for the user's focused device in four user-driven
 * steps. The send button asks the device to prepare the data, and the broadcast receiver stores
 * the returned key in a shared field. The get button asks for the curve data by that key, or by a
 * path built from the device id and today's date. onResponse then decodes the Base64 gzip payload
 * and writes it to a date-named file, and the show button reads that file back into the line
 * chart.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.views.MyMarkerView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import app.model.RequestState;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.TimeUtil;
import app.util.JsonMessages;
import app.util.ToastHelper;
import app.util.DensityUtil;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.network.ResponseListener;

public class voltageCurveActivity extends NormalActivity implements View.OnClickListener,ResponseListener,OnChartGestureListener,OnChartValueSelectedListener {
	private ImageButton backButton;
	private Button sendVoltageButton,getVoltageButton,showCurveButton;
	private BroadcastReceiver receiver6=null;//接收到发出的电压信息报文返回的信息由receiver6接收，获得key值，设置到key中。
	/**
	 * Stays null until a broadcast arrives with a non-negative Exception; while null, the get
	 * button falls back to a path built by buildBatteryPath.
	 */
	private String key=null;
	private Typeface typeface;
	private TextView rebackInfo;
	private LineChart chart;
	/**
	 * Must run after initViews, since onReceive writes into rebackInfo.
	 */
	private void registerVoltageReceiver() {
		receiver6=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.torvetor.client.action.receive.voltage.curve.notice")) {
					JSONObject broadMessage=(JSONObject) JSONValue.parse(intent.getStringExtra("json_msg"));
					JSONObject	pl = (JSONObject) broadMessage.get("PL");
					// A missing Exception value leaves exception null, so neither branch runs and
					// the message is ignored.
					Integer exception = (Integer) pl.get("Exception");
					// Any non-negative value counts as success, so 0 stores the key and a negative
					// value only reports the code.
					if(exception!=null&&exception>=0) {
						key=(String) pl.get("Key");
						String timeStamp=(String) pl.get("timestamp");
						LogUtil.info("Exception:timeStamp:key:::::"+exception+":"+timeStamp+":"+key);
						rebackInfo.setText("收到报文，获取到的key为："+key+":请点击c2e请求......");
						
					}else if(exception!=null) {
						rebackInfo.setText("收到报文，但设备发生异常，异常值为："+exception);
					}
				}
			}
		};
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.torvetor.client.action.receive.voltage.curve.notice");
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver6, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(receiver6, filter);
	}

	private void initViews() {
		TextView title = findViewById(R.id.tv_title);
		title.setText(getString(R.string.voltage_curve));
		backButton = findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		sendVoltageButton=(Button) findViewById(R.id.btn_send_voltage);
		sendVoltageButton.setOnClickListener(this);
		getVoltageButton=(Button) findViewById(R.id.btn_get_voltage);
		getVoltageButton.setOnClickListener(this);
		showCurveButton=(Button) findViewById(R.id.btn_show_curve);
		showCurveButton.setOnClickListener(this);
		rebackInfo= findViewById(R.id.reback_info);
		
	}
	private void sendVoltageRequest() {
		RequestState request=new RequestState();
		// No callback is attached, so this activity's onResponse is not tied to this request; the
		// key comes back through the broadcast receiver instead.
		request.setCallback(null);
		JSONObject param = new JSONObject();
		String[] eidList={app.getCurrentUser().getFocusDevice().getEid()};
		String timeStamp = TimeUtil.getTimeStamp();
		param.put("sub_action",304);
		param.put("EID",eidList);
		param.put("timestamp", timeStamp);
		// The sequence number is the timestamp narrowed to int, keeping only its low 32 bits.
		JSONObject msgPrototype = JsonMessages.buildEidRequest(30011, Long.valueOf(TimeUtil.getTimeStamp()).intValue(),
				app.getToken(), null, eidList, param);
		request.setResponse(msgPrototype);
		// When the network service is null the request is dropped without any message to the user.
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(request);
		}
	}
	/**
	 * xVals and yVals are index-matched: entry i is drawn above label i, and legend becomes the
	 * label of the single dataset.
	 */
	private void setChartData(ArrayList<String> xVals,ArrayList<Entry> yVals,String legend) {
		LineDataSet set1 = new LineDataSet(yVals, legend);
		set1.setColor(Color.rgb(18, 167, 229));
		set1.setCircleColor(Color.BLACK);
		set1.setLineWidth(1f);
		set1.setDrawCircles(true);
		set1.setCircleSize(3f);
		set1.setCircleColor(Color.rgb(18, 167, 229));
		set1.setCircleColorHole(Color.rgb(18, 167, 229));
		set1.setFillAlpha(10);
		set1.setFillColor(Color.rgb(18, 167, 229));
		set1.setDrawFilled(true);
		set1.setDrawValues(false);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set1); // add the datasets
		// create a data object with the datasets
		ChartData<LineDataSet> data = new LineData(xVals, dataSets);
		data.setDrawValues(false);
		// set data
		chart.setData(data);
	}
	// Decompresses gzip data into a fixed 16 MB buffer; returns null on failure
	public static byte[] gunzip(byte[] data) {
		byte[] b = null;
		GZIPInputStream gzip = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			gzip = new GZIPInputStream(bis);
			byte[] buf = new byte[1024*1024*16];
			int num = -1;
			DataInputStream ds = new DataInputStream(gzip);
			int st = 0;
			// Reads in chunks of at most 4096 bytes until end of stream or a full buffer. For
			// example, 10000 decompressed bytes may arrive as 4096 + 4096 + 1808, leaving st =
			// 10000.
			while (st < buf.length && (num = ds.read(buf, st, Math.min(4096, buf.length - st))) != -1) {
				st = st + num;
			}
			// A full buffer is ambiguous, so one more byte is read; if one exists, the throw is
			// caught below and the method returns null.
			if (st == buf.length && ds.read() != -1) {
				throw new IOException("decompressed data exceeds buffer size");
			}

			// Only the filled part of the large work buffer is copied, so the result length equals
			// the decompressed size.
			b = new byte[st];
			System.arraycopy(buf, 0, b, 0, st);
			ds.close();
			gzip.close();
			bis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the stream on the failure path too; on the normal path it is closed a second
			// time, and GZIPInputStream ignores repeated closes.
			if (gzip != null) {
				try {
					gzip.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
		return b;
	}
	private String buildBatteryPath(String eid, String timestamp) {
		    // For eid "A1" and date part "12345678" this returns "EP/A1/BATTERY/12345678".
		    return "EP/" + eid + "/BATTERY/" + timestamp;
		}
	private int requestCurveData(String key) {
	    RequestState request = new RequestState();
	    // Registering this activity as callback routes the reply to onResponse, which handles it
	    // under CID 40152. The returned sequence number is not used by onClick.
	    request.setCallback(this);
	    JSONObject payload = new JSONObject();
	    payload.put("Key", key);
	    int sn = Long.valueOf(TimeUtil.getTimeStamp()).intValue();
	    JSONObject msg = JsonMessages.buildRequest(40151, sn, app.getToken(), payload);
	    request.setResponse(msg);
	    if (app.getNetService() != null) {
	        app.getNetService().sendRequest(request);
	    }
	    return sn;
	}
	/**
	 * Each line must look like "stamp,value": the first 8 characters of stamp become the legend,
	 * and characters 8 to 11 become the x label. For a second field of "3700" on the first line,
	 * the result is Entry(3700, 0).
	 */
	private void loadCurveFile(String fileName) {
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals = new ArrayList<Entry>();
		float val;
		// Keeps its initial value only when the file has no lines.
		String date="20160527";
		BufferedReader br=null;
		try {
			File curveFile=new File(fileName);
			FileInputStream in=new FileInputStream(curveFile);
			InputStreamReader instr=new InputStreamReader(in);
			br=new BufferedReader(instr);
			String line="";
			int count=0;
			while((line=br.readLine())!=null) {
				String[] firstLine=line.split(",");
				// Indexing [1] needs a comma on every line; a line without one throws, and the
				// catch below leaves the chart unchanged.
				System.out.println(firstLine[0]+":"+firstLine[1]);
				date=firstLine[0].substring(0,8);
				xVals.add(firstLine[0].substring(8,12));
				val = Float.parseFloat(firstLine[1]);
				yVals.add(new Entry(val, count));
				count++;
			}
			// Repeats the left-axis calls from setupChart with 6000f in place of 150f, before the
			// data is set.
			YAxis leftAxis = chart.getAxisLeft();
			leftAxis.t();
			leftAxis.P(6000f);
			leftAxis.Q(0f);
			leftAxis.R(3);
			leftAxis.i(10f, 10f, 0f);
			leftAxis.u(false);
			leftAxis.w(true);
			setChartData(xVals,yVals,date);
			// Offsets are given in dp and converted to pixels, so the margins keep the same
			// physical size on any screen density.
			chart.setViewPortOffsets(DensityUtil.dip2px(this, 55f), 
			        DensityUtil.dip2px(this, 10f), DensityUtil.dip2px(this, 33f)
			        , DensityUtil.dip2px(this, 46f));
			chart.g(0, Easing.EasingOption.EaseInOutQuart);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
		
	}
	private void setupChart() {
		chart = (LineChart) findViewById(R.id.chart2);
		chart.setOnChartGestureListener(this);
		chart.setOnChartValueSelectedListener(this);
		chart.setDrawGridBackground(false);
		// The typeface is loaded from assets once and applied to the left axis below.
		typeface = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
		chart.setDescription("");
		chart.setNoDataTextDescription("还没有电压数据信息");
		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		chart.setHighlightEnabled(false);
		chart.setScaleXEnabled(true);
		chart.setPinchZoom(false);
		// The marker view is attached here, but setHighlightEnabled(false) above governs whether
		// selections happen at all.
		MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
		chart.setMarkerView(mv);
		XAxis xAxis = chart.getXAxis();
		xAxis.u(true);
		xAxis.D(XAxis.XAxisPosition.BOTTOM);
		xAxis.w(true);
		xAxis.v(false);
		xAxis.E(1);
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.h(typeface);
		leftAxis.t();
		leftAxis.P(150f);
		leftAxis.Q(0f);
		leftAxis.R(3);
		leftAxis.i(10f, 10f, 0f);
		leftAxis.u(false);
		leftAxis.w(true);
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.g(false);
	}
	@Override
	public void onResponse(JSONObject requestMsg, JSONObject respondMsg) {
		int cid=(Integer) respondMsg.get("CID");
		int rc=JsonMessages.getResultCode(respondMsg);
		// Only replies with CID 40152 are handled; responses with any other CID are ignored.
		if(cid==40152) {
			rebackInfo.setText("收到数据返回，rc值为："+rc);
			if(rc==1) {
				// Built from the data directory, the device id, the first 8 characters of the
				// timestamp and ".gtxt". This is the same formula the show button uses, so it
				// finds this file when both run on the same date prefix.
				String data_path=TorvetorApp.getDataPath()+"/"+app.getCurrentUser().getFocusDevice().getEid()+TimeUtil.getTimeStamp().substring(0,8)+".gtxt";
				JSONObject payload=(JSONObject) respondMsg.get("PL");
				try {
					String data_gz=(String) payload.get("BAT_LOG");
					// NO_WRAP matches a payload without line breaks. The decoded bytes are gzip
					// data that gunzip inflates.
					byte[] data_gz_byte=Base64.decode(data_gz, Base64.NO_WRAP);
					// gunzip returns null on failure; write then throws, the generic catch absorbs
					// it, and the success text is not shown.
					byte[] data=gunzip(data_gz_byte);
					File data_file=new File(data_path);
					// Opening the stream without append mode replaces any earlier file for the
					// same device and date.
					FileOutputStream out=new FileOutputStream(data_file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					LogUtil.info("数据下载成功  查看数据是否正常。");
					rebackInfo.setText("收到文件，请点击图表显示......");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(rc==-201) {
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),Toast.LENGTH_SHORT);
			}else if(rc==-200) {
				ToastHelper.showMultilineToast(this, getString(R.string.data_sync_timeout), Toast.LENGTH_SHORT);
			}
			else if(rc==-12) {
				LogUtil.info("securityzone  图片加载失败！");
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//获得底层发送来的可以拿到文件数据的Key值
		case R.id.btn_send_voltage:
			rebackInfo.setText("发送报文完毕，请等待接收返回.......");
			sendVoltageRequest();
			break;
		case R.id.btn_get_voltage:
			rebackInfo.setText("发送报文完毕，请等待接收文件.......");
			// Without a key, the request uses the path for today, taken from the first 8
			// characters of the formatted current time.
			if(key==null) {
				String data = TimeUtil.getFormattedTime(null);
				data=data.substring(0, 8);
				requestCurveData(buildBatteryPath(app.getCurrentUser().getFocusDevice().getEid(),data));
			}else {
				requestCurveData(key);
			}
			break;
		//加载本地数据文件
		case  R.id.btn_show_curve:
			// Must match the path written in onResponse; if either formula changes, the show
			// button will not find the downloaded file.
			String curveFile=TorvetorApp.getDataPath()+"/"+app.getCurrentUser().getFocusDevice().getEid()+TimeUtil.getTimeStamp().substring(0,8)+".gtxt";
			loadCurveFile(curveFile);
			break;		
		case R.id.iv_title_back:
			finish();
			break;
		default:break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voltage_curve);
		// Views come first because the chart setup and the receiver both use the views initViews
		// and setupChart look up.
		initViews();
		setupChart();		
		registerVoltageReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver6);
		} catch (Exception e) {
			// receiver may already be unregistered
		}
	}
	/**
	 * The gesture and selection callbacks below have empty bodies, so chart touches and value
	 * selections trigger no extra action in this activity.
	 */
	@Override
	public void onChartLongPressed(MotionEvent me) {
		
	}
	@Override
	public void onChartDoubleTapped(MotionEvent motionEvent) {
		
	}
	@Override
	public void onChartSingleTapped(MotionEvent motionEvent) {
		
	}
	@Override
	public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
		
	}
	@Override
	public void onChartScale(MotionEvent me, float velocityX, float velocityY) {
		
	}
	@Override
	public void onChartTranslate(MotionEvent me, float scaleX, float scaleY) {
		
	}
	@Override
	public void onNothingSelected() {
		
	}
	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		
	}
}
