/*
 * Shows and edits a watch's phone white list as a list of relation-labelled numbers, held in
 * numberEntries and drawn by NumberAdapter. On creation the list is first filled from a locally
 * cached string list, then replaced when the server's copy arrives in onResponse. Adds and edits
 * come back from WhitePhoneListRelationshipSet through onActivityResult, and deletes come from a
 * long-press dialog. Each change is applied to the list at once, the whole list is rebuilt as JSON
 * and uploaded, and the request serial is mapped to the position, action and previous entry. The
 * reply either caches the list or undoes the change through rollbackChange, and only admins, per
 * canEdit, may change anything.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.DeviceInfo;
import app.model.WatchInfo;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.ToastHelper;

import app.network.ResponseListener;

public class PhoneWhiteListAdd extends NormalActivity implements View.OnClickListener,ResponseListener{
	
	/**
	 * Each map is one list row: memberName, imgHead and phoneNumber for display, plus the
	 * DeviceInfo under numberObject, which the other methods read back as the source data.
	 */
	private ArrayList<HashMap<String, Object>> numberEntries; //存放列表中的对象
	private ListView whiteListView;
	private WatchInfo userSession;
	
	/**
	 * Reused JSON buffer; buildWhiteListJson clears and refills it before each upload.
	 */
	private JSONArray whiteListArray;
	/**
	 * Maps a request serial to the list position the change was made at, so onResponse knows where
	 * to roll back.
	 */
	private HashMap<Integer, Integer> pendingRequests;
	/* 每个请求序号对应的操作类型（1- 添加， 2- 修改， 3-删除）和保存的原条目，用于回滚 */
	private HashMap<Integer, Integer> pendingActions;
	/**
	 * Maps a request serial to the entry as it was before an edit or delete; adds record nothing
	 * here, since undoing an add only removes a row.
	 */
	private HashMap<Integer, DeviceInfo> pendingNumbers;
	
	private TextView tipsView;
	private View backButton, addButton;
	private NumberAdapter numberAdapter;
	
	//保存上次点击列表项，便于修改后更新;
	private int selectedIndex = 0;
	/**
	 * Entry as it was when last tapped for editing, or the one just deleted; it is stored as the
	 * saved copy for rollback.
	 */
	private DeviceInfo selectedNumber;
	
	/* 检查关系是否已存在，exceptIndex 处的条目除外 */
	private boolean isDuplicate(DeviceInfo mobileItem, int exceptIndex) 
	{
		// Two entries clash when their relation attribute is equal, whatever their numbers. With
		// exceptIndex -1 every row is checked, otherwise the row being edited is skipped. Example:
		// rows with attributes [0, 3] and a new attribute 3 give true with -1 but false with
		// exceptIndex 1.
		boolean repeat = false;
		int l = this.numberEntries.size();
		
		if (exceptIndex == -1) {
			for (int i = 0; i < l; i++) {
				if (mobileItem.attribute ==  ((DeviceInfo)this.numberEntries.get(i).get("numberObject")).attribute) {
					repeat = true;
				}
			}
		} else {
			for (int i = 0; i < l; i++) {
				if (mobileItem.attribute ==  ((DeviceInfo)this.numberEntries.get(i).get("numberObject")).attribute) {
					if (i != exceptIndex) {
						repeat = true;
					}
				}
			}
		}
		
		return repeat;
	}
	
	/**
	 * Out-of-range indexes are ignored. The row disappears before the server answers, and the
	 * upload carries the whole remaining list.
	 */
	private void deleteNumber(int index) {
		if (this.numberEntries.size() > index) {
			// Kept so rollbackChange can put the removed entry back. Rollback reinserts at the
			// index recorded for the request.
			selectedNumber = ((DeviceInfo)numberEntries.get(index).get("numberObject"));
			this.numberEntries.remove(index);
			this.numberAdapter.notifyDataSetChanged();
			
			// 发送给服务端
			buildWhiteListJson();
			// With no network service the deletion stays local, nothing is tracked for rollback,
			// and the cache is not rewritten, since caching only happens on a reply.
			if (app.getNetService() != null) 
			{
				int resquestSn = app.getNetService().setWatchConfig(this.userSession.getWatchId(), this.userSession.getFamilyId(), "phone_white_list", whiteListArray.toString(), this);
				pendingRequests.put(resquestSn, index);
				pendingActions.put(resquestSn, 3);
				pendingNumbers.put(resquestSn, selectedNumber);
			}
		}
	}
	
	/* rollback the changes, if the upload fail, or the data wasn't stored, with the action and
	 * saved entry recorded for the answered request */
	private void rollbackChange(int position, int action, DeviceInfo saved) {
		// Action 1 undoes an add by removing the appended row, 2 puts the saved entry back in
		// place of the edited row, and 3 reinserts the deleted entry. Positions are those recorded
		// at request time and are not shifted for changes made since.
		if (action == 1) {
			numberEntries.remove(position);
		} else if (action == 2) {
			numberEntries.remove(position);
			HashMap<String, Object> mobile = new HashMap<String, Object>();
			fillNumberMap(mobile, saved);
			numberEntries.add(position, mobile);
		} else if (action == 3) {
			HashMap<String, Object> mobile = new HashMap<String, Object>();
			fillNumberMap(mobile, saved);
			numberEntries.add(position, mobile);
		}
		
		numberAdapter.notifyDataSetChanged();
		
		/* save to cache */
		saveLocalNumbers();
	}
	
	/**
	 * The cache is a flat list of triples: the number with an optional _serial suffix, the
	 * attribute as text, and the timestamp id, exactly as saveLocalNumbers writes them. Example:
	 * ["555_7", "3", "t1"] gives number 555, serial 7, attribute 3.
	 */
	private void loadLocalNumbers() {
		ArrayList<String> oldListString = null;
		oldListString = app.getStringList(this.userSession.getWatchId()+ 
				"adult_phone_number");
		
		Log.i("testuser", oldListString.toString());
		
		// Fewer than three items, or a second item that is not one or two characters long, counts
		// as an unusable cache and loads nothing. Any exception, such as a non-numeric attribute
		// or a trailing partial triple, stops loading silently and keeps the rows already added.
		try {
			/* check the possible result */
			if (oldListString.size() == 0 || oldListString.size() < 3 || 
					(oldListString.get(1).length() != 1 && oldListString.get(1).length() != 2)) {
				return;
			}
			
			for (int i = 0; i < oldListString.size(); i += 3) {
				DeviceInfo mItem = new DeviceInfo();
				// One part after splitting on underscore is a bare number, and two parts add a
				// serial; more parts leave both unset.
				String[] params = oldListString.get(i).split("_");
				
				if (params.length == 1) {
					mItem.number = params[0];
				} else if (params.length == 2) {
					mItem.number = params[0];
					mItem.serial = params[1];
				}
				
				mItem.attribute = Integer.parseInt(oldListString.get(i+1));
				mItem.timestampId = oldListString.get(i+2);
				
				/* 加入成员列表 */
				this.addNumber(mItem);
			}
		} catch (Exception e) {
			return;
		}
	}
	
	private void initViews() {
		backButton = (ImageButton)findViewById(R.id.iv_title_back);
		((TextView)findViewById(R.id.tv_title)).setText(getText(R.string.family_member_num));
		backButton.setOnClickListener(this);
		
		this.addButton = findViewById(R.id.layout_add_white_phone);
		addButton.setOnClickListener(this);
		
		tipsView = (TextView) findViewById(R.id.family_member_list_tips);
		
		// Non-admins get the contact-admin text appended to the tip, with its last five characters
		// made a link to FamilyMemberActivity for this family, and the add control hidden.
		if (!canEdit()) 
		{
			SpannableStringBuilder style=new SpannableStringBuilder(tipsView.getText().toString()+getText(R.string.contact_admin).toString());
			style.setSpan(new ClickableSpan(){
			@Override
				public void onClick(View widget) {					
					Intent intent = new Intent(PhoneWhiteListAdd.this,FamilyMemberActivity.class);
					intent.putExtra("family_id", userSession.getFamilyId());    
					startActivity(intent);					
				}
			},style.length()-5, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			tipsView.setText(style);
			tipsView.setClickable(true);
			// LinkMovementMethod is what lets the ClickableSpan receive taps.
			tipsView.setMovementMethod(LinkMovementMethod.getInstance());
			// INVISIBLE rather than GONE keeps the control's layout space.
			addButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/* 将用户添加的手机白名单数据生成jsonarray
	 * 对应字段：number， sub_number， attri，timeStampId
	 * 
	 */
	private void buildWhiteListJson() 
	{
		// Cleared first so the array matches numberEntries exactly and in order; this must run
		// after each list change and before setWatchConfig.
		this.whiteListArray.clear();
		
		for (int i = 0; i < numberEntries.size(); i++) {
			DeviceInfo item = (DeviceInfo)numberEntries.get(i).get("numberObject");
			JSONObject pobj = new JSONObject();
			pobj.put("number", item.number);
			// When there is no serial, sub_number is left out rather than sent as null.
			if (item.serial != null) 
			{
				pobj.put("sub_number", item.serial);
			}
			pobj.put("attri", item.attribute);
			pobj.put("timeStampId", item.timestampId);
			
			this.whiteListArray.add(pobj);
		}
	}
	
	private void saveLocalNumbers() 
	{

		// Writes the same triple layout that loadLocalNumbers reads, under the watch id plus a
		// fixed suffix, and replaces the previous cache.
		ArrayList<String> newListString = new ArrayList<String>();
		for (int i = 0; i < numberEntries.size(); i++) {
			DeviceInfo item = (DeviceInfo)numberEntries.get(i).get("numberObject");
			
			String numberSerial = item.number;
			
			if (item.serial != null) {
				numberSerial += ("_" + item.serial);
			}
			
			newListString.add(numberSerial);
			newListString.add(Integer.toString(item.attribute));
			newListString.add(item.timestampId);
		}
		
		
		app.saveStringList(this.userSession.getWatchId()+ 
				"adult_phone_number", newListString);
	}
	
	/* 根据号码对象填充列表项数据 */
	private void fillNumberMap(HashMap<String, Object> mobilePhone,DeviceInfo number){
		// Attributes 0 to 23 each pick a label string and an icon, and several share icons (6 uses
		// relation_4's). Any other value, such as -1 from a result without attri, leaves
		// memberName and imgHead unset, so the row shows no label or icon.
		int att=number.attribute;
		
		if (att == 0) {
			mobilePhone.put("memberName", getText(R.string.relation_0));
			mobilePhone.put("imgHead", R.drawable.relation_0);
		} else if (att==1) {
			mobilePhone.put("memberName", getText(R.string.relation_1));
			mobilePhone.put("imgHead", R.drawable.relation_1);
		} else if (att==2) {
			mobilePhone.put("memberName", getText(R.string.relation_2));
			mobilePhone.put("imgHead", R.drawable.relation_2);
		} else if (att==3) {
			mobilePhone.put("memberName", getText(R.string.relation_3));
			mobilePhone.put("imgHead", R.drawable.relation_3);
		} else if (att==4) {
			mobilePhone.put("memberName", getText(R.string.relation_4));
			mobilePhone.put("imgHead", R.drawable.relation_4);
		} else if (att == 5) {
			mobilePhone.put("memberName", getText(R.string.relation_5));
			mobilePhone.put("imgHead", R.drawable.relation_5);
		} else if (att == 6) {
			mobilePhone.put("memberName", getText(R.string.relation_6));
			mobilePhone.put("imgHead", R.drawable.relation_4);
		} else if (att == 7) {
			mobilePhone.put("memberName", getText(R.string.relation_7));
			mobilePhone.put("imgHead", R.drawable.relation_5);
		} else if (att == 8) {
			mobilePhone.put("memberName", getText(R.string.relation_8));
			mobilePhone.put("imgHead", R.drawable.relation_6);
		} else if (att == 9) {
			mobilePhone.put("memberName", getText(R.string.relation_9));
			mobilePhone.put("imgHead", R.drawable.relation_7);
		} else if (att == 10) {
			mobilePhone.put("memberName", getText(R.string.relation_10));
			mobilePhone.put("imgHead", R.drawable.relation_6);
		} else if (att == 11) {
			mobilePhone.put("memberName", getText(R.string.relation_11));
			mobilePhone.put("imgHead", R.drawable.relation_7);
		} else if (att == 12) {
			mobilePhone.put("memberName", getText(R.string.relation_12));
			mobilePhone.put("imgHead", R.drawable.relation_6);
		} else if (att == 13) {
			mobilePhone.put("memberName", getText(R.string.relation_13));
			mobilePhone.put("imgHead", R.drawable.relation_7);
		} else if (att == 14) {
			mobilePhone.put("memberName", getText(R.string.relation_14));
			mobilePhone.put("imgHead", R.drawable.relation_6);
		} else if (att == 15) {
			mobilePhone.put("memberName", getText(R.string.relation_15));
			mobilePhone.put("imgHead", R.drawable.relation_7);
		} else if (att == 16) {
			mobilePhone.put("memberName", getText(R.string.relation_16));
			mobilePhone.put("imgHead", R.drawable.relation_6);
		} else if (att == 17) {
			mobilePhone.put("memberName", getText(R.string.relation_17));
			mobilePhone.put("imgHead", R.drawable.relation_7);
		} else if (att == 18) {
			mobilePhone.put("memberName", getText(R.string.relation_18));
			mobilePhone.put("imgHead", R.drawable.relation_6);
		} else if (att == 19) {
			mobilePhone.put("memberName", getText(R.string.relation_19));
			mobilePhone.put("imgHead", R.drawable.relation_7);
		} else if (att==20) {
			mobilePhone.put("memberName", getText(R.string.relation_20));
			mobilePhone.put("imgHead", R.drawable.relation_8);
		} else if (att==21) {
			mobilePhone.put("memberName", getText(R.string.relation_21));
			mobilePhone.put("imgHead", R.drawable.relation_9);
		} else if (att==22) {
			mobilePhone.put("memberName", getText(R.string.relation_22));
			mobilePhone.put("imgHead", R.drawable.relation_8);
		} else if (att==23) {
			mobilePhone.put("memberName", getText(R.string.relation_23));
			mobilePhone.put("imgHead", R.drawable.relation_9);
		} 
		
		// With a serial, the text is the main tag, the number (empty if null), the separator, the
		// sub tag and the serial; otherwise it is the bare number.
		if (number.serial != null) {
			mobilePhone.put("phoneNumber", getText(R.string.main_num_tag) + (number.number != null ? number.number : "") + 
					getText(R.string.sprit) + getText(R.string.sub_num_tag) + number.serial);
		} else {
			mobilePhone.put("phoneNumber", number.number);
		}
		
		// The source object is stored with every row so isDuplicate, JSON building and caching can
		// read it back.
		mobilePhone.put("numberObject", number);
	}
	
	/* 根据输入输出，构造列表视图 */
	private void addNumber(DeviceInfo mobilePhoneNumber)
	{
		// Appends at the end and refreshes the view; it neither uploads nor caches, so callers do
		// that themselves.
		HashMap<String, Object> mobilePhone = new HashMap<String, Object>();
		fillNumberMap(mobilePhone, mobilePhoneNumber);
		
		this.numberEntries.add(mobilePhone);
		this.numberAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResponse(JSONObject response, JSONObject srcMessage)
	{
		// The command id comes from srcMessage: 60032 answers a white-list upload and 60022 a
		// white-list read.
		int srcCmd = (Integer)srcMessage.get("CID");
		JSONObject srcPl = (JSONObject)srcMessage.get("PL");
		JSONObject dstPl = (JSONObject)response.get("PL");
		int sn = (Integer)response.get("SN");
		
		/* 设置手机白名单结果 */
		if (srcCmd == 60032) {
			int rc = JsonMessages.getResultCode(srcMessage);
			// The serial ties the reply to the change it answers, and all three pending maps are
			// cleared for it so no entry lingers.
			int index = pendingRequests.get(sn);
			pendingRequests.remove(sn);
			int action = pendingActions.remove(sn);
			DeviceInfo saved = pendingNumbers.remove(sn);
			// A positive code keeps the change and caches the list. Codes -200, -201/-202 and -12
			// undo it with a matching message, and any other non-positive code neither undoes nor
			// caches.
			if (rc > 0) 
			{
				numberAdapter.notifyDataSetChanged();
				/* 保存到缓存 */
				saveLocalNumbers();
			}else if (rc ==-200) {
				rollbackChange(index, action, saved);
				ToastHelper.showMultilineToast(this,getString(R.string.phone_set_timeout),Toast.LENGTH_SHORT);
			}else if(rc==-201 || rc==-202)
			{
				rollbackChange(index, action, saved);
				ToastHelper.showMultilineToast(this,getString(R.string.phone_network_error_prompt),Toast.LENGTH_SHORT);
			}else if (rc==-12)
			{
				rollbackChange(index, action, saved);
				ToastHelper.showMultilineToast(this,getString(R.string.set_error),Toast.LENGTH_SHORT);
			}
		}
		/* 读到手机到名单后，更新列表并存储到缓存 */
		else if (srcCmd == 60022) 
		{
			if (JsonMessages.getResultCode(srcMessage) == 1) 
			{
				JSONObject pl1 = ((JSONObject)srcMessage.get("PL"));
				
				// 根据返回的字段名读取手机名单
				String phoneListV = (String)pl1.get("phone_white_list");
				
				/* 手机列表解码，重建numberEntries列表 */
				if (phoneListV != null && phoneListV.length() > 0) 
				{
					// The list is cleared only when the reply carries a non-empty string, so an
					// empty or missing value leaves the cached rows in place. Each element must
					// hold number, attri as an integer and timeStampId; sub_number is optional.
					this.numberEntries.clear();
					JSONArray phoneJsonArray = (JSONArray) JSONValue.parse(phoneListV);
					for (int i = 0, l = phoneJsonArray.size(); i < l; i++) 
					{
						JSONObject phoneObj = (JSONObject)phoneJsonArray.get(i);
						DeviceInfo mobile = new DeviceInfo();
						
						mobile.number = (String)phoneObj.get("number");
						if (phoneObj.get("sub_number") != null) 
						{
							mobile.serial = (String)phoneObj.get("sub_number");
						}
						
						mobile.attribute = (Integer)phoneObj.get("attri");
						mobile.timestampId = (String)phoneObj.get("timeStampId");
						addNumber(mobile);
						numberAdapter.notifyDataSetChanged();
					}
					
					/* save the list to cache */
					saveLocalNumbers();
				}
			}
		}
	}
	
	/* 处理添加或修改号码的返回结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		// Request code 1 is an add and 2 an edit of selectedIndex. Both expect result code 1 and a
		// number extra; otherwise nothing changes.
		DeviceInfo phoneObj = new DeviceInfo();
		
		if (requestCode == 1 && resultCode == 1) 
		{
			if (data == null) {
				return ;
			}
				
			if (data.getStringExtra("number") == null) {
				return ;
			}
			
			phoneObj.number = data.getStringExtra("number");
			if (data.getStringExtra("sub_number") != null) 
			{
				phoneObj.serial = data.getStringExtra("sub_number");
			}
			// A missing attri becomes -1.
			phoneObj.attribute = data.getIntExtra("attri", -1);
			phoneObj.timestampId = data.getStringExtra("timeStampId");
			
			/* 检查重复情况 */
			if (isDuplicate(phoneObj, -1)) {
				ToastHelper.showTextToast(this, getText(R.string.relationship_reduplicated).toString());
				return;
			}
			
			this.addNumber(phoneObj);
			
			// 刷新位置选择到末尾
			selectedIndex = numberEntries.size() - 1;
			
			// 发送给服务端
			buildWhiteListJson();
			// Action 1 records no saved entry, because rolling it back only needs the appended
			// position.
			if (app.getNetService() != null) 
			{
				int resquestSn = app.getNetService().setWatchConfig(this.userSession.getWatchId(), this.userSession.getFamilyId(), "phone_white_list", whiteListArray.toString(), this);
				pendingRequests.put(resquestSn, selectedIndex);
				pendingActions.put(resquestSn, 1);
			}
		} 
		else if (requestCode == 2 && resultCode == 1) 
		{
			if (data == null) {
				return ;
			}
				
			if (data.getStringExtra("number") == null) {
				return ;
			}
			
			phoneObj.number = data.getStringExtra("number");
			if (data.getStringExtra("sub_number") != null) 
			{
				phoneObj.serial = data.getStringExtra("sub_number");
			}
			phoneObj.attribute = data.getIntExtra("attri", -1);
			phoneObj.timestampId = data.getStringExtra("timeStampId");
			
			/* 检查重复情况 */
			if (isDuplicate(phoneObj, selectedIndex)) {
				ToastHelper.showTextToast(this, getText(R.string.relationship_reduplicated).toString());
				return;
			}
			
			// Removing and then inserting at the same index keeps the row's position.
			numberEntries.remove(selectedIndex);
			HashMap<String, Object> mobile = new HashMap<String, Object>();
			fillNumberMap(mobile, phoneObj);
			numberEntries.add(selectedIndex, mobile);
			
			numberAdapter.notifyDataSetChanged();
			
			// 发送给服务端
			buildWhiteListJson();
			if (app.getNetService() != null) 
			{
				int resquestSn = app.getNetService().setWatchConfig(this.userSession.getWatchId(), this.userSession.getFamilyId(), "phone_white_list", whiteListArray.toString(), this);
				pendingRequests.put(resquestSn, selectedIndex);
				pendingActions.put(resquestSn, 2);
				// selectedNumber holds the entry from the tap that opened the editor, so these are
				// its values before this edit.
				pendingNumbers.put(resquestSn, selectedNumber);
			}
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		// Taps on add by non-admins fall through and do nothing.
		if (backButton == v)
		{
			finish();
		} 
		else if (addButton == v && canEdit())
		{
			// The editor opens only while fewer than six rows are shown.
			if (numberEntries.size() < 6) {
				Intent intent = new Intent(this, WhitePhoneListRelationshipSet.class);
				startActivityForResult(intent, 1);
			} else {
				ToastHelper.showTextToast(this, getText(R.string.maximum_phone_number).toString());
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_phone_white_list);
		
		// The maps and app must be set before loadLocalNumbers and any reply use them.
		whiteListArray = new JSONArray();
		pendingRequests = new HashMap<Integer, Integer>();
		pendingActions = new HashMap<Integer, Integer>();
		pendingNumbers = new HashMap<Integer, DeviceInfo>();
		app=(TorvetorApp)getApplication();
		
		userSession = ((TorvetorApp) getApplication()).getData().getCurrentWatch();
		//获得对象列每个item对应显示的数据的List
		this.numberEntries = new ArrayList<HashMap<String, Object>>();
		// The adapter binds imgHead, memberName and phoneNumber to the row views and shares
		// numberEntries, so every change to that list needs notifyDataSetChanged.
		this.numberAdapter = new NumberAdapter(this,numberEntries,
				R.layout.phone_white_list_item,
				new String[]{"imgHead","memberName","phoneNumber"},
				new int[]{R.id.iv_member_head,R.id.tv_member_name,R.id.tv_info});
		
		//适配器
		whiteListView = (ListView) findViewById(R.id.phone_white_listview);
		whiteListView.setAdapter(numberAdapter);
		
		/* 点击修改手机名单，只有管理员允许修改 */
		whiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (canEdit()) {
					// The tapped entry is kept so an edit can be rolled back, and its fields go to
					// the editor so it opens with the current values.
					selectedIndex = position;
					selectedNumber = (DeviceInfo)numberEntries.get(selectedIndex).get("numberObject");
					
					Intent intent = new Intent(PhoneWhiteListAdd.this, WhitePhoneListRelationshipSet.class);
					intent.putExtra("attri",((DeviceInfo)numberEntries.get(position).get("numberObject")).attribute);
					intent.putExtra("number",((DeviceInfo)numberEntries.get(position).get("numberObject")).number);
					if (((DeviceInfo)numberEntries.get(position).get("numberObject")).serial != null) 
					{
						intent.putExtra("sub_number",((DeviceInfo)numberEntries.get(position).get("numberObject")).serial);
					}
					startActivityForResult(intent, 2);
				}
			}
		});
		
		/* 长按显示删除对话框，只有管理员有权删除 */
		whiteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) 
			{
				if (canEdit()) {
					selectedIndex = position;
					
					// The first listener does nothing; the second deletes the row at selectedIndex
					// as set by this long-press.
					DialogUtil.createDialog(PhoneWhiteListAdd.this, getText(R.string.delete_white_list).toString(), 
							getText(R.string.device_alarm_delete_message).toString(), 
							new DialogUtil.DialogButtonListener() {

								@Override
								public void onClick(View view) {}
								
							}, getText(R.string.cancel).toString(), new DialogUtil.DialogButtonListener() {

								@Override
								public void onClick(View view) {
									deleteNumber(selectedIndex);
									
								}
								
							}, getText(R.string.confirm).toString()).show();
				}
				
				// Returning true consumes the long-press, so no item click follows it.
				return true;
			}
		});
		
		// initViews binds the controls, the cache fills the list at once, and the server read
		// replaces the list when its reply reaches onResponse.
		initViews();
		loadLocalNumbers();
		
		// 根据返回的字段名读取手机名单
		if (app.getNetService() != null) 
		{
			app.getNetService().getWatchConfig(userSession.getWatchId(), "phone_white_list", this);
		}
		
	}
	
	private boolean canEdit() {
		// Admin rights are checked on each call rather than stored.
		return app.getData().isAdmin(userSession);
	}

	/* 手机名单列表适配器 */
	private class NumberAdapter extends SimpleAdapter
	{

		public NumberAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) 
		{
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = super.getView(position, convertView, parent);
			
			// Non-admins get the forward arrow hidden on every row, since they cannot open the
			// editor.
			if (!canEdit()) {
				view.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
		
	}
	
	
}
