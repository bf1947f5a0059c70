/*
 * Lets the user pick an incoming-call ring for the owner given by the "id" extra, either from
 * eight bundled asset rings or from voice recordings made here, and returns the choice as a "path"
 * result extra. loadRingList rebuilds ringItems from the fixed defaults plus recordEntries, which
 * loadLocalRings and saveLocalRings persist as JSON under the owner's key. RingAdapter renders
 * ringItems and marks the row whose path equals selectedPath. Recordings come from a
 * press-and-hold button in a bottom dialog; each is passed through CipherUtil, added to
 * recordEntries and previewed. When the incoming path is a recording under the app root that is
 * missing locally, a placeholder row is shown, the file is fetched from the server and written to
 * disk, and the list is rebuilt.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.views.TimeoutButton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.model.RecordEntry;
import app.model.RequestState;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.network.ResponseListener;

import app.util.JsonMessages;
import app.util.DialogFactory;
import app.util.DialogFactory.IndexListener;
import app.util.ToastHelper;
import app.util.BackgroundTask;
import app.util.MediaPlayerManager;
import util.VoiceRecorder;
import app.util.CipherUtil;

public class PhonePromptActivity extends NormalActivity implements OnClickListener, ResponseListener {

	private TextView titleView;
	private ImageView backButton;
	private View addButton;
	ListView ringList;
	private RingAdapter adapter;
	private String ownerId;
	/**
	 * Either a "DEFAULT/n" id of a bundled ring or an absolute recording path. The adapter checks
	 * rows against it, and every selection sends it back as the "path" result extra.
	 */
	private String selectedPath;
	/**
	 * Path of the incoming selection relative to the app root, used as the key in the server
	 * request. It is set only when that selection lies under the root.
	 */
	private String relativePath;
	private long pressStartTime;
	private long releaseTime;
	/**
	 * Length in whole seconds of the last accepted recording. It is fixed at 15 when the button's
	 * time flag ends the recording.
	 */
	private int duration;
	private View recordLayout;
	private ImageView recordAnimView;
	private Dialog recordDialog;
	private MediaPlayer player;

	private MediaPlayer previewPlayer;
	private AssetManager assetManager;
	AssetFileDescriptor assetFileDescriptor;
	FileDescriptor fileDescriptor;
	/**
	 * Uptime in milliseconds of the last ACTION_DOWN, ignored presses included. A press or a
	 * release within 1000 ms of it is rejected.
	 */
	private long lastTouchTime = 0l;
	private boolean toastEnabled = true;
	private TimeoutButton recordButton;
	private File recordFile;
	private BackgroundTask<String, Integer, String> recordTask = null;
	/**
	 * Rows shown in the list: the eight defaults always come first, then the recordings.
	 */
	private ArrayList<RingItem> ringItems = new ArrayList<RingItem>();
	/**
	 * Recordings kept for this owner. The whole list is written by saveLocalRings after each add
	 * or remove.
	 */
	private ArrayList<RecordEntry> recordEntries = new ArrayList<RecordEntry>();
	/**
	 * Holds the incoming selection when it is a recording under the app root; otherwise it stays
	 * null.
	 */
	private String recordPath;
	/**
	 * True from sending a ring request until a 40152 answer arrives, so repeated list rebuilds
	 * cannot send duplicate requests.
	 */
	private boolean syncing = false;

	/**
	 * Renders ringItems by position. getItem returns null, so the click handlers read ringItems
	 * directly by position.
	 */
	class RingAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public RingAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return ringItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			// Rows are recycled: a new row is inflated only when none is passed in, and its two
			// views are cached in a ViewHolder set as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ring_sel_item, null);
				h = new ViewHolder();
				h.nameText = (TextView) convertView.findViewById(R.id.bell_selecttext1);
				h.iconView = (ImageView) convertView.findViewById(R.id.bell_selectimg1);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
			h.nameText.setText(ringItems.get(position).title);
			String p = ringItems.get(position).path;
			// The check icon goes only on the row whose path equals selectedPath; a null path
			// never matches.
			if (p != null && p.equals(selectedPath)) {
				h.iconView.setImageResource(R.drawable.select_0);
			} else {
				h.iconView.setImageResource(R.drawable.select_item_2);
			}
			return convertView;
		}

		class ViewHolder {
			TextView nameText;
			ImageView iconView;
		}

	}

	/**
	 * Appends the entry and persists the list at once, so the stored list never lags behind
	 * memory.
	 */
	private void addRecord(String path) {
		RecordEntry e = new RecordEntry();
		e.path = path;
		recordEntries.add(e);
		saveLocalRings();
	}

	/**
	 * Removes the last entry whose path matches, since the loop does not stop at the first match.
	 * The list is saved only when it was non-empty, and the file is deleted from disk in every
	 * case.
	 */
	private void removeRecord(String path) {
		if (recordEntries.size() > 0) {
			RecordEntry e, foundEntry = null;
			for (Iterator it = recordEntries.iterator(); it.hasNext();) {
				e = (RecordEntry) it.next();
				if (e.path.equals(path)) {
					foundEntry = e;
				}
			}
			if (foundEntry != null) {
				recordEntries.remove(foundEntry);
			}
			saveLocalRings();
		}
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

	}

	/**
	 * Returns what follows the app root and its separator, with each underscore turned into a
	 * slash, or null when the root is not contained. Example: root /r/app and path /r/app/a_b.amr
	 * give a/b.amr.
	 */
	private String toRelativePath(String path) {
		String rootPath = TorvetorApp.getRootDir().getAbsolutePath();
		if (path.contains(rootPath)) {
			return path.substring(rootPath.length() + 1).replace("_", "/");
		}
		return null;
	}

	/**
	 * Serialises the entries as a JSON array of objects with a single "path" key, which is the
	 * format parseRecordList reads back.
	 */
	public static String encodeRecords(ArrayList<RecordEntry> entryList) {
		JSONArray ja = new JSONArray();
		ja.clear();
		for (int i = 0; i < entryList.size(); i++) {
			HashMap h = new JSONObject();
			h.put("path", entryList.get(i).path);
			ja.add(h);
		}
		return ja.toString();
	}

	/**
	 * Wires the hold-to-record button of the record dialog. The TimeoutButton gets a count of 4
	 * and its own timeout text, and its cancel flag, time flag and repeat-action flag decide what
	 * a release does.
	 */
	private void initRecordDialog(View v) {
		recordLayout = v.findViewById(R.id.layout1);
		recordLayout.setOnClickListener(this);
		recordLayout.setVisibility(View.INVISIBLE);
		recordAnimView = (ImageView) v.findViewById(R.id.view2);
		recordButton = (TimeoutButton) v.findViewById(R.id.record_button);
		recordButton.setmTimeoutTxt("3秒后录音自动结束");
		recordButton.setmTimeoutCount(4);
		recordButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				// Without external storage the touch is ignored and no recording starts.
				if (!Environment.getExternalStorageDirectory().exists()) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					LogUtil.debug("devuser MotionEvent.ACTION_DOWN");
					// A press within 1000 ms of the previous one is dropped but still moves
					// lastTouchTime, so rapid tapping keeps being rejected.
					if (lastTouchTime != 0) {
						long timeElapsed = SystemClock.uptimeMillis() - lastTouchTime;
						if (timeElapsed < 1000) {
							lastTouchTime = SystemClock.uptimeMillis();
							return false;
						}
					}
					lastTouchTime = SystemClock.uptimeMillis();
					// Playback is stopped and the recorder prepared before timing starts. Any
					// earlier recording task is cancelled so that only one runs.
					MediaPlayerManager.getInstance().stopPlayback(app);
					MediaPlayerManager.getInstance().prepareForRecording(app);
					pressStartTime = SystemClock.uptimeMillis();
					if (recordTask != null) {
						recordTask.cancel(true);
					}
					// Recording starts off the UI thread. Failures here are only printed; a null
					// from stopRecording later is what reports them to the user.
					recordTask = new BackgroundTask<String, Integer, String>() {
						@Override
						protected void onPreExecute() {
						}

						@Override
						protected String doInBackground(String... args) {
							try {
								VoiceRecorder.getInstance().startRecording(app);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
						}
					};
					recordTask.execute();
					recordLayout.setVisibility(View.VISIBLE);
					((AnimationDrawable) recordAnimView.getBackground()).start();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					LogUtil.debug("devuser MotionEvent.ACTION_UP");
					MediaPlayerManager.getInstance().finishRecording(app);
					// The time is measured from lastTouchTime, so a release within 1000 ms of the
					// press cancels the recording and hides the indicator. The toast shows only if
					// the indicator was visible.
					long timeElapsed = SystemClock.uptimeMillis() - lastTouchTime;
					if (timeElapsed < 1000) {
						VoiceRecorder.getInstance().cancelRecording();
						((AnimationDrawable) recordAnimView.getBackground()).stop();
						if (recordLayout.getVisibility() == View.VISIBLE) {
							ToastHelper.show(app, "时间太短，录音失败", Toast.LENGTH_SHORT);
						}
						recordLayout.setVisibility(View.INVISIBLE);
						return false;
					}
					// Cancel flag 2 cancels the recording, and the flag is moved to 3, which
					// neither branch here handles.
					if (recordButton.getmCancelFlag() == 2) {
						recordButton.setmCancelFlag(3);
						VoiceRecorder.getInstance().cancelRecording();
						((AnimationDrawable) recordAnimView.getBackground()).stop();
						recordLayout.setVisibility(View.INVISIBLE);
						ToastHelper.show(app, "取消录音", Toast.LENGTH_SHORT);
					} else if (recordButton.getmCancelFlag() == 1 || recordButton.getmCancelFlag() == -1) {
						// When the button's time flag is set, the recording is kept without the
						// length check and duration is fixed at 15. Repeat action is set, so the
						// release path below is skipped while it stays set.
						if (recordButton.getmTimeFlag()) {
							recordButton.setmTimeFlag(false);
							recordButton.setmRepeatAction(true);
							duration = 15;
							recordFile = VoiceRecorder.getInstance().stopRecording();
							if (null != recordFile) {
								// The file is processed by CipherUtil before its path is stored,
								// listed, previewed through MediaPlayerManager and returned as the
								// result.
								CipherUtil.init();
								CipherUtil.processFile(recordFile);
								selectedPath = recordFile.getAbsolutePath();
								addRecord(selectedPath);
								loadRingList();
								adapter.notifyDataSetChanged();
								previewPlayer = MediaPlayerManager.getInstance().play(selectedPath, app, false);
								recordDialog.dismiss();

								Intent i = new Intent();
								i.putExtra("path", selectedPath);
								setResult(Activity.RESULT_OK, i);
							} else {
								if (toastEnabled) {
									ToastHelper.show(app, "录音失败,请检查录音权限是否被禁止！", Toast.LENGTH_LONG);
									recordDialog.dismiss();
								}
							}
						} else {
							if (!recordButton.getmRepeatAction()) {
								releaseTime = SystemClock.uptimeMillis();
								// The cast applies before the division, so milliseconds are
								// truncated to whole seconds. 1800 ms gives 1 and is kept; 900 ms
								// gives 0 and is cancelled.
								duration = (int) (releaseTime - pressStartTime) / 1000;
								if (duration < 1) {
									VoiceRecorder.getInstance().cancelRecording();
									if (recordLayout.getVisibility() == View.VISIBLE) {
										ToastHelper.show(app, "时间太短，录音失败", Toast.LENGTH_SHORT);
									}
									recordLayout.setVisibility(View.INVISIBLE);
								} else {
									recordFile = VoiceRecorder.getInstance().stopRecording();
									if (null != recordFile) {
										CipherUtil.init();
										CipherUtil.processFile(recordFile);
										selectedPath = recordFile.getAbsolutePath();
										addRecord(selectedPath);
										loadRingList();
										adapter.notifyDataSetChanged();
										previewPlayer = MediaPlayerManager.getInstance().play(selectedPath, app, false);
										recordDialog.dismiss();

										Intent i = new Intent();
										i.putExtra("path", selectedPath);
										setResult(Activity.RESULT_OK, i);
									} else {
										if (toastEnabled) {
											ToastHelper.show(app, "录音失败,请检查录音权限是否被禁止！", Toast.LENGTH_LONG);
											recordDialog.dismiss();
										}
									}
								}
							}
						}
					}
					if (!toastEnabled) {
						toastEnabled = true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					LogUtil.debug("devuser MotionEvent.ACTION_CANCEL");
					// A cancelled gesture discards the recording but leaves the dialog and
					// indicator as they are.
					VoiceRecorder.getInstance().cancelRecording();
				}
				return false;
			}
		});
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("来电铃声");
		backButton = (ImageView) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		addButton = findViewById(R.id.iv_add_btn);
		addButton.setOnClickListener(this);

		ringList = (ListView) findViewById(R.id.ring_list);
		adapter = new RingAdapter();
		ringList.setAdapter(adapter);

		ringList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both players are stopped first. Exceptions from stopping either one are
				// swallowed, so the selection still proceeds.
				RingItem e = ringItems.get(position);
				selectedPath = e.path;
				try {
					if (player.isPlaying()) {
						player.stop();
					}
					if (previewPlayer.isPlaying()) {
						previewPlayer.stop();
					}
				} catch (Exception exception) {
				}
				// Defaults play from the APK assets through player, and recordings play through
				// MediaPlayerManager. A "c2e" placeholder is selected without any playback.
				if (e.type.equals("default")) {
					playAssetRing(e.assetPath);
				} else if (e.type.equals("record")) {
					previewPlayer = MediaPlayerManager.getInstance().play(e.path, app, false);
				}
				adapter.notifyDataSetChanged();
				// The result is updated on every tap, so leaving the screen returns the last
				// tapped ring.
				Intent i = new Intent();
				i.putExtra("path", selectedPath);
				setResult(Activity.RESULT_OK, i);
			}

		});
		ringList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final RingItem e = ringItems.get(position);
				// Bundled rings carry an assetPath and cannot be deleted; returning false leaves
				// the long press unhandled.
				if (e.assetPath != null) {
					return false;
				}
				ArrayList<String> items = new ArrayList<String>();
				items.add("删除当前铃声");
				DialogFactory.createListDialog(PhonePromptActivity.this, items, new IndexListener() {
					@Override
					public void onIndexSelected(View v, int which) {
						// Only index 1 deletes. If the deleted recording was selected, the
						// selection falls back to ringItems.get(0), which is always DEFAULT/0, and
						// that becomes the result.
						if (which == 1) {
							removeRecord(e.path);
							if (e.path.equals(selectedPath)) {
								selectedPath = ringItems.get(0).path;
								Intent i = new Intent();
								i.putExtra("path", selectedPath);
								setResult(Activity.RESULT_OK, i);
							}
							loadRingList();
							adapter.notifyDataSetChanged();
						}
					}
				}).show();

				return true;
			}
		});

	}

	/**
	 * Rebuilds ringItems from scratch, so it can be called after any change. The order is the
	 * eight defaults, then stored recordings in stored order, then possibly the configured
	 * recording. Each recording's title is its file's modification time.
	 */
	private void loadRingList() {
		ringItems.clear();
		RingItem e = new RingItem();
		e.title = "默认铃声1";
		e.path = "DEFAULT/0";
		e.type = "default";
		e.assetPath = "music/bell1.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声2";
		e.path = "DEFAULT/1";
		e.type = "default";
		e.assetPath = "music/bell2.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声3";
		e.path = "DEFAULT/2";
		e.type = "default";
		e.assetPath = "music/bell3.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声4";
		e.path = "DEFAULT/3";
		e.type = "default";
		e.assetPath = "music/bell4.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声5";
		e.path = "DEFAULT/4";
		e.type = "default";
		e.assetPath = "music/bell5.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声6";
		e.path = "DEFAULT/5";
		e.type = "default";
		e.assetPath = "music/bell6.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声7";
		e.path = "DEFAULT/6";
		e.type = "default";
		e.assetPath = "music/bell7.mp3";
		ringItems.add(e);
		e = new RingItem();
		e.title = "默认铃声8";
		e.path = "DEFAULT/7";
		e.type = "default";
		e.assetPath = "music/bell8.mp3";
		ringItems.add(e);
		Iterator<RecordEntry> it;
		RecordEntry r;
		e = null;
		boolean foundCfgRecord = false;
		// Finding recordPath among the stored entries marks the configured recording as already
		// stored, which skips the block below.
		if (recordEntries.size() > 0) {
			for (it = recordEntries.iterator(); it.hasNext();) {
				r = it.next();
				e = new RingItem();
				File f = new File(r.path);
				long time = f.lastModified();
				java.util.Date date = new java.util.Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				e.title = "录音 " + sdf.format(date);
				e.path = r.path;
				e.type = "record";
				if (e.path.equals(recordPath)) {
					foundCfgRecord = true;
				}
				ringItems.add(e);
			}
		}
		// the configured recording is not stored locally yet
		if (recordPath != null && !foundCfgRecord) {
			// The configured recording is listed only while it is still selected. If its file
			// exists, it is added to recordEntries and saved so the next rebuild finds it;
			// otherwise a "c2e" placeholder is shown and the file is requested by its relative
			// path.
			if (recordPath.equals(selectedPath)) {
				e = new RingItem();
				File f = new File(recordPath);
				if (f.exists()) {
					long time = f.lastModified();
					java.util.Date date = new java.util.Date(time);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					e.title = "录音 " + sdf.format(date);
					e.path = recordPath;
					e.type = "record";
					ringItems.add(e);
					addRecord(recordPath);
				} else {
					e.title = "录音(同步中)";
					e.path = recordPath;
					e.type = "c2e";
					ringItems.add(e);
					requestRingFromServer(relativePath);
				}
			}
		}
	}

	/**
	 * Builds a fresh dialog on each call and pins its window to the bottom at full width. It then
	 * stops both players, ignoring any exception from them.
	 */
	private void showRecordDialog() {
		recordDialog = new Dialog(this, R.style.Theme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.record_dialog, null);
		initRecordDialog(v);

		Window dlgwin = recordDialog.getWindow();
		dlgwin.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = dlgwin.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		recordDialog.onWindowAttributesChanged(lp);
		recordDialog.setContentView(v);
		recordDialog.show();

		try {
			if (player.isPlaying()) {
				player.stop();
			}
			if (previewPlayer.isPlaying()) {
				previewPlayer.stop();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Asset files sit inside the APK, so the player is reset and given the descriptor together
	 * with the asset's start offset and length. The descriptor is closed once setDataSource
	 * returns, and prepare runs synchronously before start.
	 */
	private void playAssetRing(String onPath) {
		try {
			assetFileDescriptor = assetManager.openFd(onPath);
			fileDescriptor = assetFileDescriptor.getFileDescriptor();
			player.reset();
			player.setDataSource(fileDescriptor, assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
			assetFileDescriptor.close();
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_btn:
			// The list holds eight defaults plus recordings. Adding is refused at 12 or more rows,
			// which allows at most four recordings, and a placeholder row counts toward this.
			if (ringItems.size() > 11) {
				ToastHelper.show(app, "不能添加更多的录音了", Toast.LENGTH_SHORT);
				return;
			}
			showRecordDialog();
			break;
		case R.id.iv_title_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_prompt);
		// Reads the owner id and the current selection from the launching intent's extras.
		ownerId = getIntent().getExtras().getString("id");
		selectedPath = getIntent().getExtras().getString("path");
		// A selection under the app root is treated as a recording. Its relative path serves as
		// the server key, and recordPath marks it for loadRingList.
		if (selectedPath != null) {
			relativePath = toRelativePath(selectedPath);
			if (relativePath != null) {
				recordPath = selectedPath;
			}
		}
		assetManager = getAssets();
		player = new MediaPlayer();
		// recordPath must be set, and stored recordings loaded, before loadRingList merges them.
		// initViews then attaches the adapter to the list just built.
		loadLocalRings();
		loadRingList();
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops both local players and MediaPlayerManager playback when the screen leaves the
		// foreground, swallowing any exception.
		try {
			if (player.isPlaying()) {
				player.stop();
			}
			if (previewPlayer.isPlaying()) {
				previewPlayer.stop();
			}
			MediaPlayerManager.getInstance().stopPlayback(app);
		} catch (Exception e) {
		}
	}

	/**
	 * When current Activity is destroyed ,it is called.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
		}
	}

	/**
	 * Replaces recordEntries only when a value is stored under ownerId + "local_ring". Parsing
	 * drops entries whose files are gone.
	 */
	private void loadLocalRings() {
		String ringNames = app.getStringValue(ownerId + "local_ring", null);
		if (ringNames != null) {
			recordEntries = parseRecordList(ringNames);
		}

	}

	private void saveLocalRings() {
		String ringNames = encodeRecords(recordEntries);
		app.setStringValue(ownerId + "local_ring", ringNames);
	}

	private void requestRingFromServer(String key) {
		final RequestState request = new RequestState();
		// The request object is created before this check, but nothing is sent while the flag is
		// set. The flag is set when a request is sent.
		if (syncing) {
			return;
		}
		request.setListener(this);
		// The request payload holds only Key, the relative path derived in onCreate.
		HashMap h = new JSONObject();
		h.put("Key", key);
		// 40151: ask for the content of a stored ring
		request.setRequest(app.createMessage(40151, h));
		syncing = true;
		app.getNetService().sendRequest(request);
	}

	@Override
	public void onResponse(JSONObject msgRequest, JSONObject msgResponse) {
		// Only cid 40152 is handled. It clears syncing even when the result fails, so a later
		// rebuild can request again.
		int cid = JsonMessages.getCid(msgResponse);
		int result = JsonMessages.getResultCode(msgResponse);
		// 40152: answer carrying the ring content
		if (cid == 40152) {
			syncing = false;
			if (result == 1) {
				JSONObject A_PL = (JSONObject) msgResponse.get("PL");
				try {
					File f;
					// Content is Base64 without line wraps. The bytes are written to recordPath
					// and run through CipherUtil like a new recording. The rebuilt list then finds
					// the file and stores it through addRecord, as long as recordPath is still
					// selected.
					byte[] c = Base64.decode((String) A_PL.get("Content"), Base64.NO_WRAP);
					f = new File(recordPath);
					FileOutputStream out = new FileOutputStream(f);
					try {
						out.write(c);
					} finally {
						out.close();
					}
					CipherUtil.init();
					CipherUtil.processFile(f);
					loadRingList();
					adapter.notifyDataSetChanged();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reverses encodeRecords. Empty or null input gives an empty list, and only entries with a
	 * non-null path to an existing file are kept.
	 */
	public ArrayList<RecordEntry> parseRecordList(String records) {
		ArrayList<RecordEntry> entryList = new ArrayList<RecordEntry>();
		if (records == null || records.length() <= 0) {
			return entryList;
		}
		JSONArray ja = (JSONArray) JSONValue.parse(records);
		JSONObject j;
		RecordEntry e;
		int size = ja.size();
		for (int i = 0; i < size; i++) {
			j = (JSONObject) ja.get(i);
			e = new RecordEntry();
			e.path = (String) j.get("path");
			File f = new File(e.path);
			if (e.path != null && f.exists()) {
				entryList.add(e);
			}
		}
		return entryList;
	}

	/**
	 * One list row. type is "default", "record" or "c2e", and only defaults carry assetPath, which
	 * also marks them as undeletable.
	 */
	class RingItem {
		public String title;
		public String path;
		public String type;
		public String assetPath;

	}
}
