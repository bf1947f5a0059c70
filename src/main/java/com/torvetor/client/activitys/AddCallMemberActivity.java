/*
 * Adds or edits one phone-book member of a watch: the screen collects a nickname, a main and a sub
 * phone number and a ring, then saves them to the server through a chain of requests. onCreate
 * reads the member from the intent extras, loads the cached contact list and phone-book entry, and
 * records the starting values so confirmExit can tell whether anything changed. validateAndSave
 * checks the fields and then takes one of three paths: upload a picked recording, set a ring, or
 * send the member update directly. The first two reach the member update from the 40112 and 70152
 * branches of onResponse. A successful 70132 reply caches the contact list, closes the screen and
 * broadcasts the change.
 */
package com.torvetor.client.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import app.dialog.HistoryTraceDialog;
import app.model.DeviceInfo;
import app.model.RecordEntry;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.CipherUtil;
import app.util.DialogFactory;
import app.util.DialogUtil;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.PermissionUtil;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class AddCallMemberActivity extends NormalActivity implements View.OnClickListener, ResponseListener {
	private RelativeLayout nicknameLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout subPhoneLayout;
	private RelativeLayout promptLayout;
	private TextView nicknameText;
	private TextView phoneText;
	private TextView ringText;
	private TextView subPhoneText;
	private ImageButton cancelButton;
	private ImageButton confirmButton;
	/**
	 * Looked up in onCreate from the current user by watchId; supplies the group id for every
	 * member update and the eid used as the contact-cache key.
	 */
	private WatchInfo watchInfo;
	private String watchId;
	private String nickname;
	private String phoneNumber;
	/**
	 * Optional second number; validateAndSave accepts it as null or empty, and sendMemberUpdate
	 * omits it only when null.
	 */
	private String subPhoneNumber;
	private String originalRing;
	/**
	 * Optional user eid from the extras, sent as "user_eid" only when non-null.
	 */
	private String eid;
	/**
	 * Created in onCreate but not read again in this class.
	 */
	private JSONArray contactArray;
	/**
	 * Member id sent as "id"; onCreate fills it with a new timestamp id when the extras have none,
	 * and a failed save of a new member clears it so the next send makes a fresh one.
	 */
	private String memberId = null;
	/**
	 * Set only from the ring picker result; a non-null value that is a real file makes
	 * validateAndSave upload it before saving the member.
	 */
	private File ringFile = null;
	/**
	 * What the ring row displays: either a "DEFAULT/n" key itself or an absolute file path inside
	 * the ring directory.
	 */
	private String ringPath = null;
	/**
	 * Server-side ring key sent as "ring"; for default rings it equals ringPath, for recordings it
	 * comes back from the server.
	 */
	private String ringKey = null;
	private boolean isPhoneInBook = false;
	private String originalNickname;
	private String originalPhone;
	/**
	 * Concatenation of memberId, nickname, phoneNumber, subPhoneNumber, eid and ringPath taken at
	 * the end of onCreate; confirmExit builds the same string in the same order to detect edits.
	 */
	private String originalState;
	private HistoryTraceDialog loadingDialog;
	/**
	 * True when the "enter" extra is "setPhoneDialog"; it forces isNewMember so the update is sent
	 * as an add.
	 */
	private boolean fromSetPhoneDialog = false;
	/**
	 * Passed through unchanged from the "contact_weight" extra to the member update; defaults to
	 * 0.
	 */
	private int contactWeight = 0;

	/**
	 * Returns the position of the first cached contact whose number equals num exactly, or -1 when
	 * the list is empty or nothing matches; used to reject numbers already in use. Every cached
	 * contact must have a non-null number.
	 */
	private int findContactIndex(String num) {
		if (contactList.size() > 0) {
			int i = 0;
			for (DeviceInfo contact : contactList) {
				if (contact.number.equals(num)) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	/**
	 * Cached contacts of the watch, parsed in loadContacts and written back to the cache after a
	 * successful save.
	 */
	private ArrayList<DeviceInfo> contactList;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 238 is the request code pickContact uses when it has to ask for the contacts permission.
		if (requestCode == 238) {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, so the contact picker is opened with the code
					// pickContact remembered (2 for the main number, 3 for the sub number).
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, pendingRequestCode);
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					ToastHelper.showMultilineToast(this, getString(R.string.contact_has_no_phonenumber), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Back goes through confirmExit so unsaved edits prompt instead of being dropped silently.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public void onResponse(JSONObject request, JSONObject response) {
		// Each branch is keyed by the response CID; the codes handled here are each one above a
		// request code sent below (40111, 70151, 70131).
		switch (((Integer)response.get("CID")).intValue()) {
		case 40112:
			int result = JsonMessages.getResultCode(response);
			if (result == 1) {
				// The first element of "PL" is the key the server gave the uploaded recording.
				JSONArray keys = (JSONArray) response.get("PL");
				// Slashes become underscores, matching ringFilePath, so the renamed file is where
				// ringFilePath(ringKey) will later look; e.g. "a/b" gives "a_b".
				String shortName = keys.get(0).toString().replace("/", "_");
				
				File oldRingFile = new File(ringFile.getAbsolutePath());
				File newRingFile = new File(TorvetorApp.getRingDirectory(), shortName);
				// renameTo does not change the File object, so oldRingFile still holds the
				// previous path for updateLocalRing below.
				oldRingFile.renameTo(newRingFile);
				
				ringKey = keys.get(0).toString();
				ringPath = ringFilePath(ringKey);
 				updateLocalRing(oldRingFile.getAbsolutePath(), ringPath);
 				
 				// On success the loading dialog stays up and the return skips the dismiss, because
 				// the member update is still pending.
 				resendMemberUpdate();
 				return;
 			} else if (result == -201 || result == -202) {
 				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
 			} else if (result != 1) {
 				ToastHelper.showMultilineToast(this, getResources().getString(R.string.toast_update_fail, String.valueOf(result)), Toast.LENGTH_SHORT);
			 }
			// Reached only on failure, since success returned above.
			loadingDialog.dismiss();
			break;
		case 60032:
			result = JsonMessages.getResultCode(response);
			if (result == 1) {
				// On success the member update is sent and the phone-book triple is saved; the
				// loading dialog stays until that update replies.
				sendMemberUpdate(watchId, watchInfo.getGroupId());
				
				savePhoneBook();
			} else {
				if (result == -201 || result == -202) {
					ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				} else {
					ToastHelper.showMultilineToast(this, getResources().getString(R.string.toast_update_fail, String.valueOf(result)), Toast.LENGTH_SHORT);
				}
				loadingDialog.dismiss();
			}
			break;
		case 70152:
			result = JsonMessages.getResultCode(response);
			if (result == 1) {
				JSONObject payload = (JSONObject)response.get("PL");
				// The key the server assigned to the ring; it is what the member update sends as
				// "ring".
				ringKey = (String)payload.get("Key");
				JSONObject data = (JSONObject)payload.get("data");
				String format = (String)data.get("format");
				// The download path is the key-derived file name, as onCreate derives it,
				// e.g. key "a/b" gives "<ringDir>/a_b".
				ringPath = ringFilePath(ringKey);
				try {
					// The ring audio arrives Base64 encoded under data.Content; a decode or write
					// error is only printed, and the member update is still sent below.
					byte[] b = Base64.decode((String)data.get("Content"), Base64.NO_WRAP);
					File luyinFile = new File(ringPath);
					File ringDir = new File(ringFilePath(ringKey)).getParentFile();
					// The resolved target must sit inside the ring directory; a key
					// holding ".." or separators would otherwise write outside it, so such paths
					// are rejected before any bytes are written.
					if (!luyinFile.getCanonicalPath().startsWith(ringDir.getCanonicalPath() + File.separator)) {
						throw new IOException("invalid ring file path: " + ringPath);
					}
					FileOutputStream fos = new FileOutputStream(luyinFile);
					fos.write(b);
					fos.close();
				} catch (IOException io) {
					io.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Like the 40112 branch, success returns early and leaves the loading dialog
				// showing for the member update.
				resendMemberUpdate();
				return;
			} else {
				// Each failure code picks its own prompt; any other code is shown with its number
				// in the generic failure text.
				if (result == -13) {
					ToastHelper.showTextToast(this, getResources().getString(R.string.toast_sound_title));
				} else if (result == -201 || result == -202) {
					ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				} else if (result == -200) {
					ToastHelper.showMultilineToast(this, getString(R.string.phone_set_timeout), Toast.LENGTH_SHORT);
				} else if (result == -121) {
					ToastHelper.showMultilineToast(this, getText(R.string.max_contact_prompt_msg).toString(), Toast.LENGTH_SHORT);
				} else {
					ToastHelper.showTextToast(this, getResources().getString(R.string.toast_set_fail, String.valueOf(result)));
				}
			}
			loadingDialog.dismiss();
			break;
		case 70132:
			result = JsonMessages.getResultCode(response);
			JSONObject jo;
			if (result == 1) {
				// contact saved, cache the contact list
				jo = (JSONObject) response.get("PL");
				// updatTS is read but not used further here.
				String updateTS = (String)jo.get("updatTS");
				
				loadingDialog.dismiss();
				// The saved list is cached as JSON under the watch id followed by
				// "device_contact".
				app.setStringValue(watchId + "device_contact", JsonMessages.contactsToJson(contactList));
				finish();
		 		// Other screens can listen for this action to refresh their member lists.
		 		Intent intent = new Intent("com.torvetor.client.action.add.callmember");
				sendBroadcast(intent);
					
			} else {
				loadingDialog.dismiss();
				// A new member's id is cleared on failure, so the next save gets a fresh id from
				// sendMemberUpdate.
				if (isNewMember) memberId = null;
				
				if (result == -201 || result == -202) {
					ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				} else {
					if (result == -121) {
						ToastHelper.showMultilineToast(this, getText(R.string.max_contact_prompt_msg).toString(), Toast.LENGTH_SHORT);
					} else {
						ToastHelper.showMultilineToast(this, getResources().getString(R.string.toast_update_fail, String.valueOf(result)), Toast.LENGTH_SHORT);
					}
					
				}
			}
			break;
		}
	}

	/**
	 * Rewrites the stored list of local ring paths for this member: every entry whose path equals
	 * oldPath gets newPath, and the list is saved back under memberId plus "local_ring". A missing
	 * or empty stored list is saved back as an empty JSON array.
	 */
	private void updateLocalRing(String oldPath, String newPath) {
		ArrayList<RecordEntry> records = new ArrayList<RecordEntry>();
		String ringListJson = null;
		ringListJson = app.getStringValue(memberId + "local_ring", null);
		if (ringListJson != null) {
			records = parseLocalRings(ringListJson);
		}
		
		if ((records != null) && (records.size() > 0)) {
			for (RecordEntry re : records) {
				if (re.path.equals(oldPath)) {
					re.path = newPath;
				}
			}
		}
		
		ringListJson = ringListToJson(records);
		app.setStringValue(memberId + "local_ring", ringListJson);
	}
	
	/**
	 * Serialises each entry as an object with only a "path" field, in list order; an empty list
	 * gives "[]". This is the format parseLocalRings reads back.
	 */
	public static String ringListToJson(ArrayList<RecordEntry> records) {
		JSONArray arr = new JSONArray();
		arr.clear();
		
		for(int i=0; i<records.size(); i++){

			JSONObject obj = new JSONObject();
			obj.put("path", records.get(i).path);
			
			arr.add(obj);
		}
		
		String jsonOtp = arr.toString();
		
		return jsonOtp;
	}
	
	@Override
	public void onClick(View view) {
		if (view == this.cancelButton) {
			confirmExit();
			
		} else if (view == nicknameLayout) {
			String defaultNick = null;
			// The dialog is filled with the current nickname only when it would pass the same
			// checks as input: 1 to 6 characters, all in the Chinese range.
			if ((nickname != null) && (nickname.length() > 0) && (nickname.length() <= 6) && isChineseOnly(nickname)) {
				defaultNick = nickname;
			}
			// The 6 passed here is the input length limit, which validateAndSave checks again
			// before saving.
			DialogFactory.createLimitedInputDialog(this, 6, 0, getText(R.string.group_nickname).toString(), 
					defaultNick, 
					getText(R.string.relation_custom_check_alert).toString(), 
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String text) {
						}
					}, getText(R.string.cancel).toString(),
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String text) {
							// Empty input is refused with a toast and the old nickname is kept; so
							// is input with any character outside the Chinese range.
							if(text.length() < 1) {
								ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
							} else if (!isChineseOnly(text)) {
								ToastHelper.showTextToast(AddCallMemberActivity.this, getText(R.string.relation_custom_check_alert).toString());
								
							} else {
								nickname = text;
								nicknameText.setText(nickname);
							}
						}
					}, getText(R.string.confirm).toString()).show();
		} else if (view == phoneLayout) {
			// The dialog opens with the current phoneNumber, so after a contact pick sets
			// phoneNumber and reopens it, the picked number is shown for confirmation.
			DialogFactory.createSelectInputDialog(this, 18, 3, getText(R.string.phonenum).toString(), 
					null, phoneNumber, getString(R.string.input_phone_number_hint), 
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String number) {
						}
					}, getText(R.string.cancel).toString(),
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String number) {
							// Invalid input clears the number rather than keeping the old one, so
							// validateAndSave will then refuse to save until a valid number is
							// entered.
							if (!FileUtil.isValidFormat(number, 2)) {
								ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.format_error).toString(), Toast.LENGTH_SHORT);
								phoneNumber = "";
								phoneText.setText(phoneNumber);
								
								return;
							}
							
							// The duplicate check uses the raw input, while the stored value is
							// normalised afterwards.
							if (findContactIndex(number) != -1) {
								
								// A new member may not reuse any cached number; an edited member
								// may keep only its own original number.
								if (isNewMember) { // new member.
									ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.phone_exist).toString(), Toast.LENGTH_SHORT);
								} else if ((originalPhone != null) && !originalPhone.equals(number)) {
									ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.phone_exist).toString(), Toast.LENGTH_SHORT);
								} else {
									// selecting original phone
									phoneNumber = FileUtil.normalizePhoneNumber(number);
									phoneText.setText(phoneNumber);
								}
							} else {
								phoneNumber = number;
								
								// remake number
								phoneNumber = FileUtil.normalizePhoneNumber(number);
								phoneText.setText(phoneNumber);
							}
						}
					}, getText(R.string.confirm).toString(), getResources().getDrawable(R.drawable.img_pick_contact_selector),
					new DialogFactory.InputListener() {

						@Override
						public void onInput(View view, String number) {
							// The picker button starts a contact pick for the main number (code
							// 2); its result reopens this dialog.
							pickContact(2);
						}
						
					}).show();
			
		} else if (view == promptLayout) {
			// PhonePromptActivity receives the member id and current ring path and returns the
			// chosen path under "path"; request code 1 is handled in onActivityResult.
			Intent i = new Intent(this, PhonePromptActivity.class);
			i.putExtra("id", memberId);
			i.putExtra("path", ringPath);
			this.startActivityForResult(i, 1);
			
		} else if (view == confirmButton) {
			validateAndSave();
		} else if (view == subPhoneLayout) {
			DialogFactory.createSelectInputDialog(this, 18, 3, getText(R.string.sub_phonenum).toString(), 
					null, subPhoneNumber, getString(R.string.input_phone_number_hint), 
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String number) {
						}
					}, getText(R.string.cancel).toString(),
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String number) {
							// Unlike the main number, the sub number may be left empty; an invalid
							// non-empty value is cleared to "".
							if ((number != null) && (number.length() > 0)) {
								if (!FileUtil.isValidFormat(number, 2)) {
									ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.format_error).toString(), Toast.LENGTH_SHORT);
									subPhoneNumber = "";
								} else {
									// remake number
									subPhoneNumber = FileUtil.normalizePhoneNumber(number);
								}
							} else {
								subPhoneNumber = FileUtil.normalizePhoneNumber(number);
							}
							
							subPhoneText.setText(subPhoneNumber);
						}
					}, getText(R.string.confirm).toString(), getResources().getDrawable(R.drawable.img_pick_contact_selector),
					new DialogFactory.InputListener() {

						@Override
						public void onInput(View view, String number) {
							pickContact(3);
						}
						
					}).show();
		}
	}
	
	/**
	 * Builds the same six-field string as originalState and finishes directly when nothing
	 * changed; otherwise it asks whether to quit or save. Nulls concatenate as "null", so a field
	 * set from null to a value counts as a change.
	 */
	private void confirmExit() {
		String newState = memberId + nickname + phoneNumber + subPhoneNumber + eid + ringPath;
		
		if (!newState.equals(originalState)) {
			DialogUtil.createConfirmDialog(AddCallMemberActivity.this, getResources().getString(R.string.prompt),
					getResources().getString(R.string.dialog_title_1), 
					new DialogUtil.DialogButtonListener() {
						
						@Override
						public void onClick(View v) {
							finish();
						}
					}, getText(R.string.quit_without_save).toString(), new DialogUtil.DialogButtonListener() {
						
						@Override
						public void onClick(View v) {
							// Saving from this dialog runs the full validation; the screen closes
							// only when the 70132 reply succeeds.
							validateAndSave();
						}
					}, getText(R.string.save_edit).toString()).show();
			
		}
		else {
			finish();
		}
	}

	/**
	 * Request code (2 or 3) stored by pickContact while the permission prompt is showing, used
	 * when the grant arrives.
	 */
	private int pendingRequestCode;

	/**
	 * Opens the system contact picker right away when READ_CONTACTS is held; otherwise it
	 * remembers requestCode and asks for the permission with code 238, and
	 * onRequestPermissionsResult continues the pick.
	 */
	private void pickContact(int requestCode) {
		String[] permissions = CONTACTS_PERMISSIONS;
		if (PermissionUtil.hasPermissions(this, permissions)) {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, requestCode);
		} else {
			pendingRequestCode = requestCode;
			ActivityCompat.requestPermissions(this, permissions, 238);
		}
	}
	static final String[] CONTACTS_PERMISSIONS = new String[] { Manifest.permission.READ_CONTACTS };
	
	private void initViews() {
		this.findViewById(R.id.iv_title_back).setVisibility(View.GONE);
		cancelButton = (ImageButton)this.findViewById(R.id.iv_title_cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(this);
		cancelButton.setBackground(getResources().getDrawable(R.drawable.btn_cancel_selector));
		confirmButton = (ImageButton)this.findViewById(R.id.iv_title_menu);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(this);
		confirmButton.setBackground(getResources().getDrawable(R.drawable.btn_confirm_selector));
		// A nickname in the extras means an existing member is being edited, so the title switches
		// to edit; otherwise it reads add.
		if (nickname != null) ((TextView)this.findViewById(R.id.tv_title)).setText(getText(R.string.edit_group_member));
		else ((TextView)this.findViewById(R.id.tv_title)).setText(getText(R.string.add_group_member));
		
		nicknameLayout = (RelativeLayout)this.findViewById(R.id.layout_group_nickname);
		nicknameLayout.setOnClickListener(this);
		
		phoneLayout = (RelativeLayout)this.findViewById(R.id.layout_phone_number);
		phoneLayout.setOnClickListener(this);
		
		promptLayout = (RelativeLayout)this.findViewById(R.id.layout_phone_prompt);
		promptLayout.setOnClickListener(this);
		subPhoneLayout = (RelativeLayout)this.findViewById(R.id.layout_sub_phone_number);
		subPhoneLayout.setOnClickListener(this);
		
		nicknameText = (TextView)this.findViewById(R.id.tv_group_nickname);
		nicknameText.setText(nickname);
		
		phoneText = (TextView)this.findViewById(R.id.tv_phone_number);
		phoneText.setText(phoneNumber);
		
		ringText = (TextView)this.findViewById(R.id.tv_ring_id);
		subPhoneText = (TextView)this.findViewById(R.id.tv_sub_phone_number);
		subPhoneText.setText(subPhoneNumber);
	}
	
	/**
	 * Leaves the ring text unchanged when no display name is found.
	 */
	private void updateRingText() {
		String ringName = ringDisplayName(ringPath);
		if (ringName != null)
			ringText.setText(ringName);
	}
	
	/**
	 * Maps the eight keys "DEFAULT/0" to "DEFAULT/7" to their named default rings; any other value
	 * is treated as a local file path and shown with its last-modified time, or as unset when the
	 * file is missing. path must be non-null.
	 */
	private String ringDisplayName(String path) {
		String displayRing = null;
		
		if (path.equals("DEFAULT/0")) {
			displayRing = getResources().getString(R.string.default_ring_1);
		} else if (path.equals("DEFAULT/1")) {
			displayRing = getResources().getString(R.string.default_ring_2);
		} else if (path.equals("DEFAULT/2")) {
			displayRing = getResources().getString(R.string.default_ring_3);
		} else if (path.equals("DEFAULT/3")) {
			displayRing = getResources().getString(R.string.default_ring_4);
		} else if (path.equals("DEFAULT/4")) {
			displayRing = getResources().getString(R.string.default_ring_5);
		} else if (path.equals("DEFAULT/5")) {
			displayRing = getResources().getString(R.string.default_ring_6);
		} else if (path.equals("DEFAULT/6")) {
			displayRing = getResources().getString(R.string.default_ring_7);
		} else if (path.equals("DEFAULT/7")) {
			displayRing = getResources().getString(R.string.default_ring_8);
		} else {
			File f = new File(path);
			if (f.exists()) {
				long lastModifyTime = f.lastModified();
				Date d = new Date(lastModifyTime);
				// The time is formatted as yyyy-MM-dd HH:mm:ss, e.g. a recording last changed at
				// noon shows "2000-01-01 12:00:00" inside the ring_luyin_set text.
				String sTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
				displayRing = getResources().getString(R.string.ring_luyin_set, sTimeStamp);
			} else {
				displayRing = getResources().getString(R.string.ring_luyin_unset);
			}
		}
		
		return displayRing;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the ring picker from promptLayout.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				ringPath = b.getString("path");
			}
			if (ringPath != null) {
				// ringFile is set even for a default ring; since that path is not a real file,
				// validateAndSave then skips the upload and, with ringFile non-null, also skips
				// the ring setting.
				ringFile = new File(ringPath);
				// A default ring's path is its key; a recording gets its key when it is uploaded.
				if (ringPath.startsWith("DEFAULT/")) ringKey = ringPath;
			}
			updateRingText();
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// phoneCandidates is shared with the selection dialog below, so it is cleared before
			// each pick.
			phoneCandidates.clear();
			
			if (data != null) {
				Uri uri = data.getData();            
				Cursor cursor = managedQuery(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String userId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					ContentResolver cr = getContentResolver();
					Cursor phones = cr.query(Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(userId) }, null);
					if (phones != null && phones.moveToFirst()) {
						while (!phones.isAfterLast()) {
							// Numbers are normalised before the duplicate check, so two spellings
							// of one number become one candidate.
							String number = phones.getString(phones.getColumnIndex("data1"));
							if (number != null && number.length() > 0) {
								String n = FileUtil.normalizePhoneNumber(number);
								if (!phoneCandidates.contains(n))
									phoneCandidates.add(n);
							}
							phones.moveToNext();
						}
					}
					
					if (phones != null) {
						phones.close();
					}
				}
					
			}
			
			int size = phoneCandidates.size();
			// Each outcome reopens the phone dialog so the user confirms the number and it passes
			// the dialog's validation; with none, the old number is kept.
			if (size == 0) {
				ToastHelper.showTextToast(this, getText(R.string.contact_has_no_phonenumber).toString());
				phoneLayout.callOnClick();
				return;
			} else if (size == 1) {
				phoneNumber = phoneCandidates.get(0);
				phoneLayout.callOnClick();
				return;
			} else if (size > 1) {
				DialogFactory.createSimpleItemSelectDialog(this, phoneCandidates, new DialogFactory.IndexListener() {
					@Override
					public void onIndexSelected(View view, int position) {
						// The selection dialog's position is taken as starting at 1, so one is
						// subtracted; e.g. position 1 picks the first candidate.
						phoneNumber = phoneCandidates.get(position - 1);
						phoneLayout.callOnClick();
					}
				}).show();
				return;
			}
		} else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			phoneCandidates.clear();
			if (data != null) {
				Uri uri = data.getData();            
				Cursor cursor = managedQuery(uri, null, null, null, null); 
				if (cursor != null && cursor.moveToFirst()) {
					// Despite its name, this holds the contact's _ID, which is what the phone
					// query matches.
					String userName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					// query another table.
					ContentResolver cr = getContentResolver();
					Cursor phones = cr.query(Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(userName) }, null);
					if (phones != null && phones.moveToFirst()) {
						while (!phones.isAfterLast()) {
							String number = phones.getString(phones.getColumnIndex("data1"));
							if (number != null && number.length() > 0) {
								String n = FileUtil.normalizePhoneNumber(number);
								if (!phoneCandidates.contains(n))
									phoneCandidates.add(n);
							}
							phones.moveToNext();
						}
					}
					
					if (phones != null) {
						phones.close();
					}
				}
				
			}
			int size = phoneCandidates.size();
			if (size == 0) {
				ToastHelper.showTextToast(this, getText(R.string.contact_has_no_phonenumber).toString());
				subPhoneLayout.callOnClick();
				return;
			} else if (size == 1) {
				subPhoneNumber = phoneCandidates.get(0);
				subPhoneLayout.callOnClick();
				return;
			} else if (size > 1) {
				DialogFactory.createSimpleItemSelectDialog(this, phoneCandidates, new DialogFactory.IndexListener() {
					@Override
					public void onIndexSelected(View view, int position) {
						// Same 1-based position rule as for the main number.
						subPhoneNumber = phoneCandidates.get(position - 1);
						subPhoneLayout.callOnClick();
					}
				}).show();
				return;
			}
			
		}
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<RecordEntry> parseLocalRings(String json) {
		ArrayList<RecordEntry> recordList = new ArrayList<RecordEntry>();
		
		if ((json == null) || (json.length() <= 0)) return recordList;
		JSONArray recordsArray = (JSONArray) JSONValue.parse(json);
		if (recordsArray == null) return recordList;
		
		int len = recordsArray.size();
		for(int i = 0; i<len; i++){
			JSONObject obj = (JSONObject) recordsArray.get(i);
			
			RecordEntry entry = new RecordEntry();
			entry.path = (String)obj.get("path");
			File f = new File(entry.path);
			
			if (entry.path != null) recordList.add(entry);
		}
		
		return recordList;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras, since every read below goes through getExtras().
		watchId = this.getIntent().getExtras().getString("watch_id");
		nickname = this.getIntent().getExtras().getString("nickname");
		phoneNumber = this.getIntent().getExtras().getString("phonenum");
		subPhoneNumber = this.getIntent().getExtras().getString("sub_number");
		eid = this.getIntent().getExtras().getString("eid");
		originalRing = this.getIntent().getExtras().getString("ring");
		// The member's existing ring key starts as the key that will be sent unless the user picks
		// another ring.
		ringKey = originalRing;
		// The row and the ring list show a ring by its path: a default ring's key, else its key's file.
		if (ringKey != null) ringPath = ringKey.startsWith("DEFAULT/") ? ringKey : ringFilePath(ringKey);
		
		
		String enter = this.getIntent().getExtras().getString("enter");
		if (enter != null && enter.equals("setPhoneDialog")) {
			fromSetPhoneDialog = true;
		}
		
		memberId = this.getIntent().getExtras().getString("id");
		// A member with no id gets a new timestamp id, so confirmExit still compares a non-null
		// id.
		if (memberId == null) memberId = TimeUtil.newTimestampId();
		contactWeight = this.getIntent().getExtras().getInt("contact_weight", 0);
		originalPhone = phoneNumber;
		originalNickname = nickname;
		// watchInfo must be set before loadContacts, which reads the cache key from its eid.
		watchInfo = app.getCurrentUser().getWatch(watchId);
		
		setContentView(R.layout.activity_add_call_member);
		contactList = new ArrayList<DeviceInfo>();
		loadContacts();
		loadPhoneBook();
		contactArray = new JSONArray();
		
		// No phone extra means a new member; otherwise the member is flagged when its number
		// matches the cached phone-book entry.
		if (phoneNumber == null) {
			isNewMember = true;
		} else if (phoneBookEntry.number != null &&
				phoneNumber.equals(phoneBookEntry.number)) {
			isPhoneInBook = true;
		}
		if (fromSetPhoneDialog) isNewMember = true;
		
		// Taken after ringPath is derived, so an unchanged ring does not count as an edit.
		originalState = memberId + nickname + phoneNumber + subPhoneNumber+ eid + ringPath;

		initViews();
		// updateRingText needs a non-null path, hence the guard.
		if (ringPath != null) updateRingText();
		// The loading dialog's confirm action does nothing and its reload view is hidden, so it
		// only shows progress.
		loadingDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, new HistoryTraceDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
			}
		});
		loadingDialog.hideReloadView();
	}
	
	private void loadContacts() {
		// A missing cache entry is passed to parseSortedContacts as null.
		String contactJson = app.getStringValue(watchInfo.getEid() + "device_contact", null);
		contactList = JsonMessages.parseSortedContacts(contactJson);
		
	}
	
	/**
	 * Reads the cached phone-book list, stored by savePhoneBook as triples of number[_serial],
	 * attribute and timestamp id, into phoneBookEntry. A list shorter than 3, or whose second
	 * element is not 1 or 2 characters long, is ignored.
	 */
	private void loadPhoneBook() {
		ArrayList<String> values = app.getListValue(watchId + "phone_book_number");
		if (values != null) {
			try {
				if (values.size() == 0 || values.size() < 3) return;
				else if (!(values.get(1).length() == 1 || values.get(1).length() == 2)) return;
				
				// Steps by 3 over the first element of each triple; each triple overwrites the
				// entry, so the last one wins. E.g. ["138_2", "0", "t"] gives number "138" and
				// serial "2".
				for (int i = 0; i <values.size(); i=i+3) {
					String pairedNumber= values.get(i);
					String[] simpleNumber = pairedNumber.split("_");
					if (simpleNumber.length == 1) {
						// no id
						phoneBookEntry.number = simpleNumber[0];
					} else if (simpleNumber.length == 2) {
						phoneBookEntry.number = simpleNumber[0];
						phoneBookEntry.serial = simpleNumber[1];
					}
				}
				
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Candidate numbers from the latest contact pick, filled in onActivityResult and read by the
	 * selection dialogs.
	 */
	final ArrayList<String> phoneCandidates = new ArrayList<String>();
	/**
	 * Single phone-book entry read by loadPhoneBook and written by savePhoneBook; only its number
	 * and serial are read from the cache.
	 */
	private DeviceInfo phoneBookEntry = new DeviceInfo();
	/**
	 * Checks fields in order (nickname present and Chinese only, nickname at most 6 characters,
	 * valid main number, valid sub number if given), shows the first failure as a toast and stops.
	 */
	private void validateAndSave() {
		if (this.nickname == null || this.nickname.length() < 1 || !isChineseOnly(this.nickname)) {
			ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
		} else if (this.nickname.length() > 6) {
			ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.relation_custom_check_alert).toString(), Toast.LENGTH_SHORT);
		} else if (this.phoneNumber == null || !FileUtil.isValidFormat(this.phoneNumber, 2)) {
			ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.format_error0).toString(), Toast.LENGTH_SHORT);
		} else if (this.subPhoneNumber != null && this.subPhoneNumber.length() > 0 &&
				!FileUtil.isValidFormat(this.subPhoneNumber, 2)) {
			ToastHelper.showMultilineToast(AddCallMemberActivity.this, getText(R.string.format_error1).toString(), Toast.LENGTH_SHORT);
		} 
		else {
			// Shown only once, so a second save while one is running does not reset the dialog.
			if (!loadingDialog.isShowing()) {
				loadingDialog.showState(1, getResources().getString(R.string.statue_saving));
				loadingDialog.show();
			}
			
			// A recording the user picked is uploaded first, and the 40112 branch sends the update;
			// with no pick, a changed or new nickname, or a new phone, sets the ring first.
			if (ringFile != null && ringFile.isFile()) {
				sendRingUpload();
			} else if (ringFile == null && ((originalNickname != null && !originalNickname.equals(nickname)) || originalNickname == null || originalPhone == null)) {
				sendRingSetting(watchId, phoneNumber, nickname);
			} else {
				resendMemberUpdate();
			}
		}
	}

	// Sends the ring request (70151) for the phone entry.
	private int sendRingSetting(String token, String phone, String name) {
		// The token parameter is the watch id; "#TIME#" is sent literally in the key, with the
		// nickname as "voice" and theme "1". The reply is handled in the 70152 branch, and the
		// returned request id is not used by the caller.
		RequestState s = new RequestState();
		s.setCallback(this);
		
		JSONObject data = new JSONObject();
		data.put("Key", "EP/" + token + "/PHONELIST/" + phone + "/RING/#TIME#");
		data.put("voice", name);
		data.put("theme", "1");
		
		// The request id is the current timestamp truncated to int.
		int req = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		s.setResponse(JsonMessages.buildRequest(70151, req, app.getSessionId(), data));
		getApp().getNetService().sendRequest(s);
		
		return req;
	}
	
	// Uploads the picked recording (40111) under the key form of sendRingSetting; the server keeps
	// the sound without the local file cipher, as 40152 brings it back.
	private void sendRingUpload() {
		// The stored recording is decrypted with CipherUtil before being Base64 encoded; if
		// reading fails the request is still sent with an empty value object.
		RequestState s = new RequestState();
		s.setCallback(this);
		
		JSONObject value = new JSONObject();
		try {
			value.put("Content", Base64.encodeToString(CipherUtil.decrypt(java.nio.file.Files.readAllBytes(ringFile.toPath())), Base64.NO_WRAP));
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject data = new JSONObject();
		// The ring key template is the data's field name, and the encoded sound is its value.
		data.put("EP/" + watchId + "/PHONELIST/" + phoneNumber + "/RING/#TIME#", value);
		
		int req = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		s.setResponse(JsonMessages.buildRequest(40111, req, app.getSessionId(), data));
		getApp().getNetService().sendRequest(s);
	}
	
	/**
	 * Shortcut used by the response branches and validateAndSave; it always targets watchId in the
	 * current watch's group.
	 */
	private void resendMemberUpdate() {
		sendMemberUpdate(watchId, 
				watchInfo.getGroupId());
	}
	
	// Sends the add/modify contact request (70131).
	private int sendMemberUpdate(String userEID, String groupId) {
		// optype is 0 for a new member and 1 for an edit; user_eid, sub_number and ring are sent
		// only when non-null. The reply is handled in the 70132 branch.
		RequestState s = new RequestState();
		s.setCallback(this);
		
		JSONObject data = new JSONObject();
		// Covers the case where a failed save of a new member cleared memberId.
		if (memberId == null) memberId = TimeUtil.newTimestampId();
		data.put("GID", groupId);
		data.put("EID", userEID);
		data.put("id", memberId);
		if (eid != null)
			data.put("user_eid", this.eid);
		data.put("number", phoneNumber);
		if (subPhoneNumber != null)
			data.put("sub_number", subPhoneNumber);
		data.put("name", this.nickname);
		if (ringKey != null)
			data.put("ring", ringKey);
		int optype = !isNewMember ? 1 : 0;
		data.put("contact_weight", contactWeight);
		data.put("optype", optype);
		data.put("sub_action", 205);
		
		int req = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		s.setResponse(JsonMessages.buildRequest(70131, req, app.getSessionId(), data));
		
		getApp().getNetService().sendRequest(s);
		
		return req;
		
	}
	
	/**
	 * Maps a server key to a file in the ring directory by replacing every "/" with "_"; e.g. key
	 * "a/b" gives "<ringDir>/a_b". The 40112 rename and the 70152 download both rely on this
	 * naming.
	 */
	private String ringFilePath(String ringKey) {
		String fileName = ringKey.replace("/", "_");
		File f = new File(TorvetorApp.getRingDirectory(), fileName);
		
		return f.getAbsolutePath();
	}

	/**
	 * True for a new member or one entered from the set-phone dialog; decides optype and which
	 * duplicate-number rules apply.
	 */
	private boolean isNewMember;
	
	/**
	 * Writes a single triple in the layout loadPhoneBook reads; the attribute is an integer
	 * string, which satisfies loadPhoneBook's 1-or-2-character check only while it stays below 100
	 * and is not negative.
	 */
	private void savePhoneBook() {
		// save data to cache: number[_serial], attribute, timestamp id
		ArrayList<String> values = new ArrayList<String>();
		String pairedNumber = phoneBookEntry.number;
		if (phoneBookEntry.serial != null) {
			// A serial is joined with "_" so loadPhoneBook can split it off again.
			pairedNumber = pairedNumber + "_" + phoneBookEntry.serial;
		}
		values.add(pairedNumber);
		values.add(Integer.toString(phoneBookEntry.attribute));
		values.add(phoneBookEntry.timestampId);
		
		app.setListValue(watchId + "phone_book_number", values);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * The pattern uses "*", so an empty string also matches; callers check the length separately.
	 */
	public boolean isChineseOnly(String data) {
		/*
		 * \u4e00-\u9fa5 中文字符的编码范围
		 */
		Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]*");
		return pattern.matcher(data).matches();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
