/*
 * Builds full-width Android dialogs anchored to the bottom of the screen for text entry, single
 * choice and multiple choice, each from its own layout and the Theme_DataSheet style, and returns
 * them without showing them. Every builder follows the same path: inflate the layout, bind the
 * title and widgets, attach click handlers that report through InputListener or IndexListener and
 * then dismiss, and finally pin the window to the bottom edge before setting the content view. The
 * text builders keep their EditText in a local variable, and the notice and select builders also
 * keep their clear button, and the handlers read these locals when clicked. Choice dialogs keep
 * each row's state in a list of maps that a list adapter renders.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import chat.SelectAdapter;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; every method is static and none of them calls show(), so the caller must.
 */
public class DialogFactory {
	
	/**
	 * Callback for button presses. Depending on the builder and button, value is the entered text,
	 * a comma-joined flag list, an empty string or null.
	 */
	public interface InputListener {
		public void onInput(View v, String value);
	}
	
	/**
	 * Callback for single-choice lists; it receives the tapped row view and the row's position
	 * plus one.
	 */
	public interface IndexListener {
		public void onIndexSelected(View v, int index);
		// 返回index是从1开始
	}

	/**
	 * Plain text-entry dialog with no length limit, input type, hint or prefill; its cancel button
	 * only dismisses and never calls a listener.
	 */
	public static Dialog createInputDialog(Context context, String title,
			final InputListener cancelListener, String cancelTip,
			final InputListener confirmListener, String confirmTip) {
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_input, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		final EditText inputField = (EditText) view.findViewById(R.id.input);

		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);

		Button saveButton = (Button) view.findViewById(R.id.confirm_btn);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads this dialog's field at click time and reports the raw text, which may be
				// empty, before dismissing.
				confirmListener.onInput(v, inputField.getText().toString());
				dialog.dismiss();
			}
		});
		saveButton.setText(confirmTip);

		Window w = dialog.getWindow();
		// SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog appears, and ADJUST_RESIZE
		// shrinks the window so the buttons stay above the keyboard.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Clearing the decor padding lets the content span the full screen width set below.
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		// With bottom gravity, y is an offset upward from the bottom edge. A large negative value
		// pushes the window down as far as the window manager allows, so it sits flush against the
		// bottom.
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		// lp is the window's own attribute object, so the fields above are already changed in
		// place; this call passes the update on to the dialog.
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Same as the limited dialog with maxLength fixed at 8, so a prefilled "abcdefghij" shows as
	 * "abcdefgh".
	 */
	public static Dialog createDefaultInputDialog(Context context,
			int inputType, String title, String inputTip, String hintTip,
			final InputListener cancelListener, String cancelTip,
			final InputListener confirmListener, String confirmTip) {
		return createLimitedInputDialog(context, 8, inputType, title, inputTip,
				hintTip, cancelListener, cancelTip, confirmListener, confirmTip);
	}

	/**
	 * Text-entry dialog whose field accepts at most maxLength characters. An inputType of 0 keeps
	 * the layout's own input type, and a null inputTip or hintTip leaves the field empty or the
	 * hint unchanged.
	 */
	public static Dialog createLimitedInputDialog(Context context,
			int maxLength, int inputType, String title, String inputTip,
			String hintTip, final InputListener cancelListener,
			String cancelTip, final InputListener confirmListener,
			String confirmTip) {
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_input, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		final EditText inputField = (EditText) view.findViewById(R.id.input);
		if (inputType != 0)
			inputField.setInputType(inputType);
		// The LengthFilter also applies to setText, so both typing and the prefill are capped at
		// maxLength.
		inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		if (inputTip != null) {
			// Truncating before setText keeps the cursor index below within the text. With
			// maxLength 8 and a 10-character tip, the tip becomes its first 8 characters and the
			// cursor goes to index 8.
			if (inputTip.length()>maxLength){
				inputTip=inputTip.substring(0,maxLength);
			}
			inputField.setText(inputTip);
			// Puts the cursor after the prefilled text so that typing appends to it.
			inputField.setSelection(inputTip.length());
		}
		if (hintTip != null) {
			inputField.setHint(hintTip);
		}

		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		// As in createInputDialog, cancel ignores cancelListener and only dismisses.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);

		Button saveButton = (Button) view.findViewById(R.id.confirm_btn);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmListener.onInput(v, inputField.getText().toString());
				dialog.dismiss();
			}
		});
		saveButton.setText(confirmTip);

		Window w = dialog.getWindow();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}
	
	/**
	 * 公告编辑窗口，可以设置最大字符限制
	 */
	public static Dialog createNoticeInputDialog(Context context,
			int maxLength, int inputType, String title,Spanned content, String inputTip,
			String hintTip, final InputListener cancelListener,
			String cancelTip, final InputListener confirmListener,
			String confirmTip) {
		// Unlike the plain input dialogs, both buttons report the current text, a content block
		// shows above the field when one is given, and a clear button appears while the field is
		// non-empty.
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_input_notice, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		TextView contentTextView=(TextView)view.findViewById(R.id.content);
		// A null content removes the text view with GONE, so it takes up no space.
		if (content!=null){
			contentTextView.setText(content);
		}else{
			contentTextView.setVisibility(View.GONE);
		}
		final ImageButton clearButton=(ImageButton)view.findViewById(R.id.delete_keyword);
		final EditText inputField = (EditText) view.findViewById(R.id.input);
		if (inputType != 0)
			inputField.setInputType(inputType);
		inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		// The watcher is registered before the prefill is set, so a non-empty inputTip fires
		// onTextChanged and shows the clear button from the start.
		inputField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text shows the clear button; an empty field hides it with
				// INVISIBLE, which keeps its space in the layout.
				if (!(s.toString().equals(""))){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		if (inputTip != null) {
			if (inputTip.length()>maxLength){
				inputTip=inputTip.substring(0,maxLength);
			}
			inputField.setText(inputTip);
			inputField.setSelection(inputTip.length());
		}
		if (hintTip != null) {
			inputField.setHint(hintTip);
		}

		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also reports the text, so the caller receives what was typed even when
				// the user backs out.
				cancelListener.onInput(v, inputField.getText().toString());
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);

		Button saveButton = (Button) view.findViewById(R.id.confirm_btn);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmListener.onInput(v, inputField.getText().toString());
				dialog.dismiss();
			}
		});
		saveButton.setText(confirmTip);
		
		clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// setText("") fires the watcher, which sets INVISIBLE; the next line then
				// overrides that with GONE.
				inputField.setText("");
				clearButton.setVisibility(View.GONE);
			}
		});

		Window w = dialog.getWindow();
		// The keyboard opens only for an empty field. When there is a prefill, ALWAYS_HIDDEN keeps
		// the keyboard closed as the dialog opens. The check uses the tip after truncation.
		if (inputTip==null||inputTip.length()==0){
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}else{
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}
	
	
	
	/**
	 * Notice dialog plus an image button drawn from selectDrawable. Pressing that button calls
	 * selectListener with a null value and dismisses, so no text reaches the caller on that path.
	 */
	public static Dialog createSelectInputDialog(Context context,
			int maxLength, int inputType, String title,Spanned content, String inputTip,
			String hintTip, final InputListener cancelListener,
			String cancelTip, final InputListener confirmListener,
			String confirmTip,Drawable selectDrawable,final InputListener selectListener ) {
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_input_select, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		TextView contentTextView=(TextView)view.findViewById(R.id.content);
		if (content!=null){
			contentTextView.setText(content);
		}else{
			contentTextView.setVisibility(View.GONE);
		}
		final ImageButton clearButton=(ImageButton)view.findViewById(R.id.delete_keyword);
		final EditText inputField = (EditText) view.findViewById(R.id.input);
		if (inputType != 0)
			inputField.setInputType(inputType);
		inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		// Same clear-button watcher as the notice dialog, and also added before the prefill so
		// that preset text reveals the button.
		inputField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!(s.toString().equals(""))){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		if (inputTip != null) {
			if (inputTip.length()>maxLength){
				inputTip=inputTip.substring(0,maxLength);
			}
			inputField.setText(inputTip);
			inputField.setSelection(inputTip.length());
		}
		if (hintTip != null) {
			inputField.setHint(hintTip);
		}

		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelListener.onInput(v, inputField.getText().toString());
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);

		Button saveButton = (Button) view.findViewById(R.id.confirm_btn);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmListener.onInput(v, inputField.getText().toString());
				dialog.dismiss();
			}
		});
		saveButton.setText(confirmTip);
		
		ImageView selectButton=(ImageView)view.findViewById(R.id.select);
		selectButton.setImageDrawable(selectDrawable);
		selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is always null here, unlike the cancel and confirm callbacks, which
				// carry the field's text.
				selectListener.onInput(v,null);
				dialog.dismiss();
			}
		});
		
		clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				inputField.setText("");
				clearButton.setVisibility(View.GONE);
			}
		});

		Window w = dialog.getWindow();
		if (inputTip==null||inputTip.length()==0){
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}else{
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}

	
	/**
	 * Multi-choice checklist. oldStatus gives one character per item, "0" for unchecked and
	 * anything else for checked, and it must be at least as long as itemList.
	 */
	public static Dialog createMultiSelectDialog(Context context, final ArrayList<String> itemList,String title,
			final InputListener cancelListener, String cancelTip,
			final InputListener confirmListener,
			String confirmTip, String oldStatus){
		final Dialog dialog = new Dialog(context,R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_mult_select, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		// Each row map holds "info", the label; "img", the check drawable resource; and "flag",
		// the state "0" or "1". Only info and img are bound to views; flag is read back when
		// confirm is pressed.
		final List<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>(); 
		Map<String, Object> map;
		for(int i=0;i<itemList.size();i++){
			map = new HashMap<String, Object>();
			map.put("info", itemList.get(i));
			// Example: items A, B and C with oldStatus "010" start as unchecked, checked and
			// unchecked.
			if (oldStatus.substring(i,i+1).equals("0")){
				map.put("img", R.drawable.select_item_2);
				map.put("flag", "0");
			}else{
				map.put("img", R.drawable.select_0);
				map.put("flag", "1");
			}
			
			itemData.add(map);
		}
		// The two arrays pair "info" with the text view and "img" with the image view by position.
		final SimpleAdapter adapter = new SimpleAdapter(context, itemData,
				R.layout.xiaomi_dialog_mult_select_adapte, new String[] { "info", "img" },
				new int[] { R.id.iv_selecttext1, R.id.iv_selectimg1 });

		ListView listView = (ListView) view.findViewById(R.id.item_select_list);
		listView.setClickable(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap flips the row between "0" and "1" and swaps its drawable to match; any
				// other flag value is left alone.
				String flag=(String) itemData.get(position).get("flag");
				if (flag.equals("0")){
					itemData.get(position).put("flag", "1");
					itemData.get(position).put("img", R.drawable.select_0);
				}else if (flag.equals("1")){
					itemData.get(position).put("flag", "0");
					itemData.get(position).put("img", R.drawable.select_item_2);
				}
				// The maps are changed in place, so the adapter must rebind the visible rows, or
				// the icon would not change.
				adapter.notifyDataSetChanged();
			}
		});
		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports an empty string, not the toggled state.
				cancelListener.onInput(v, "");
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);
		Button saveButton = (Button) view.findViewById(R.id.confirm_btn);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the result from the current flags, joined by commas with no trailing
				// comma, unlike oldStatus, which has none. With the example above and B tapped
				// off, it reports "0,0,0".
				String flag="";
				for (int i =0;i<itemData.size();i++){
					String checkType=(String) itemData.get(i).get("flag");
					
					if (checkType.equals("0")) {
						flag+="0";
					} else if (checkType.equals("1")) {
						flag+="1";
					}
					if (i!=itemData.size()-1){
						flag+=",";
					}
				}
				confirmListener.onInput(v,flag);
				dialog.dismiss();
			}
		});
		saveButton.setText(confirmTip);
		// No soft input mode is set here, since the dialog has no text field.
		Window w = dialog.getWindow();
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}
	
	
	
	
	/**
	 * Works like the multi-select dialog, but the presets are optional and both buttons report the
	 * current flags.
	 */
	public static Dialog createPresetMultiSelectDialog(Context context, final ArrayList<String> itemList,
			String title,String presetFlag,
			final InputListener cancelListener, String cancelTip,
			final InputListener confirmListener,
			String confirmTip){
		final Dialog dialog = new Dialog(context,R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_mult_select, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		final List<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>(); 
		Map<String, Object> map;
		for(int i=0;i<itemList.size();i++){
			map = new HashMap<String, Object>();
			map.put("info", itemList.get(i));
			// A preset is read only when presetFlag is non-null and exactly seven characters long.
			// In that case a "1" at the row's position checks the row. Any other character, or any
			// other presetFlag, leaves the row unchecked. For example, "1000001" with seven items
			// checks the first and last rows.
			if (presetFlag!=null&&presetFlag.length()==7&&presetFlag.substring(i,i+1).equals("1")){
				map.put("img", R.drawable.select_0);
				map.put("flag", "1");
			}else{
				map.put("img", R.drawable.select_item_2);
				map.put("flag", "0");
			}
			
			itemData.add(map);
		}
		final SimpleAdapter adapter = new SimpleAdapter(context, itemData,
				R.layout.xiaomi_dialog_mult_select_adapte, new String[] { "info", "img" },
				new int[] { R.id.iv_selecttext1, R.id.iv_selectimg1 });

		
		ListView listView = (ListView) view.findViewById(R.id.item_select_list);
		listView.setClickable(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String flag=(String) itemData.get(position).get("flag");
				if (flag.equals("0")){
					itemData.get(position).put("flag", "1");
					itemData.get(position).put("img", R.drawable.select_0);
				}else if (flag.equals("1")){
					itemData.get(position).put("flag", "0");
					itemData.get(position).put("img", R.drawable.select_item_2);
				}
				adapter.notifyDataSetChanged();
			}
		});
		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns the same comma-joined state as confirm, including any toggles
				// made before cancelling, for example "1,0,0,0,0,0,1".
				String result="";
				for (int i =0;i<itemData.size();i++){
					String checkType=(String) itemData.get(i).get("flag");
					
					if (checkType.equals("0")) {
						result+="0";
					} else if (checkType.equals("1")) {
						result+="1";
					}
					if (i!=itemData.size()-1){
						result+=",";
					}
				}
				cancelListener.onInput(v, result);
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);
		Button saveButton = (Button) view.findViewById(R.id.confirm_btn);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String flag="";
				for (int i =0;i<itemData.size();i++){
					String checkType=(String) itemData.get(i).get("flag");
					
					if (checkType.equals("0")) {
						flag+="0";
					} else if (checkType.equals("1")) {
						flag+="1";
					}
					if (i!=itemData.size()-1){
						flag+=",";
					}
				}
				confirmListener.onInput(v,flag);
				dialog.dismiss();
			}
		});
		saveButton.setText(confirmTip);
		Window w = dialog.getWindow();
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}
	
	
	
	/**
	 * Single-choice list with no title and no buttons. selectedIndex is one-based, and tapping a
	 * row reports its one-based index and dismisses.
	 */
	public static Dialog createItemSelectDialog(Context context, ArrayList<String> itemList, final IndexListener listener, int selectedIndex){
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_item_select, null);
		final List<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		for(int i=0;i<itemList.size();i++){
			map = new HashMap<String, Object>();
			// Every row gets the same day_select drawable; SelectAdapter decides which row looks
			// selected.
			map.put("img", R.drawable.day_select);
			map.put("info", itemList.get(i));
			itemData.add(map);
		}
		
		// selectedIndex-1 converts to the adapter's zero-based position, so 3 becomes 2. Passing 0
		// gives -1, the same value the simple dialog passes.
		SelectAdapter adapter = new SelectAdapter(context, itemData,
				R.layout.xiaomi_dialog_item_select_adapte, new String[] { "img", "info" },
				new int[] { R.id.iv_selectimg1, R.id.iv_selecttext1 },selectedIndex-1);
		
		ListView listView = (ListView) view.findViewById(R.id.item_select_list);
		listView.setClickable(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is zero-based, so the first row reports 1.
				listener.onIndexSelected(view, position+1);
				dialog.dismiss();
			}
		});
		Window w = dialog.getWindow();
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}
	
	/**
	 * Text-only single-choice list with no preselected row and no image column.
	 */
	public static Dialog createSimpleItemSelectDialog(Context context, ArrayList<String> itemList, final IndexListener listener){
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_item_select, null);
		final List<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		for(int i=0;i<itemList.size();i++){
			map = new HashMap<String, Object>();
			map.put("info", itemList.get(i));
			itemData.add(map);
		}
		
		// Only "info" is bound, and -1 is passed as the selected position.
		SelectAdapter adapter = new SelectAdapter(context, itemData,
				R.layout.xiaomi_dialog_item_select_adapte, new String[] { "info" },
				new int[] { R.id.iv_selecttext1 },-1);
		
		ListView listView = (ListView) view.findViewById(R.id.item_select_list);
		listView.setClickable(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onIndexSelected(view, position+1);
				dialog.dismiss();
			}
		});
		Window w = dialog.getWindow();
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}
	
	/**
	 * Single-choice list with a title and a cancel button; row building, preselection and tap
	 * reporting match createItemSelectDialog.
	 */
	public static Dialog createTitledItemSelectDialog(Context context, String title,ArrayList<String> itemList, 
			final IndexListener listener, int selectedIndex, final InputListener cancelListener, String cancelTip){
		final Dialog dialog = new Dialog(context,
				R.style.Theme_DataSheet);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.xiaomi_dialog_item_select_with_title, null);
		TextView titleTextView = (TextView) view.findViewById(android.support.v4.R.id.title);
		titleTextView.setText(title);
		final List<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		for(int i=0;i<itemList.size();i++){
			map = new HashMap<String, Object>();
			map.put("img", R.drawable.day_select);
			map.put("info", itemList.get(i));
			itemData.add(map);
		}
		
		SelectAdapter adapter = new SelectAdapter(context, itemData,
				R.layout.xiaomi_dialog_item_select_adapte, new String[] { "img", "info" },
				new int[] { R.id.iv_selectimg1, R.id.iv_selecttext1 },selectedIndex-1);

		
		ListView listView = (ListView) view.findViewById(R.id.item_select_list);
		listView.setClickable(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onIndexSelected(view, position+1);
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel calls cancelListener with a null value, and IndexListener is not called
				// on this path.
				cancelListener.onInput(v, null);
				dialog.dismiss();
			}
		});
		cancelButton.setText(cancelTip);
		
		Window w = dialog.getWindow();
		w.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Callback with the same shape as InputListener, used by the week dialog.
	 */
	public interface OnButtonClickListener {
		public void onClick(View v, String value);
	}

	/** Same as createLimitedInputDialog. */
	public static Dialog createInputDialog(Context context, int maxLength, int inputType, String title,
			String inputTip, String hintTip, InputListener cancelListener, String cancelTip,
			InputListener confirmListener, String confirmTip) {
		return createLimitedInputDialog(context, maxLength, inputType, title, inputTip, hintTip,
				cancelListener, cancelTip, confirmListener, confirmTip);
	}

	/** Same as createDefaultInputDialog. */
	public static Dialog createInputDialog(Context context, int inputType, String title,
			String inputTip, String hintTip, InputListener cancelListener, String cancelTip,
			InputListener confirmListener, String confirmTip) {
		return createDefaultInputDialog(context, inputType, title, inputTip, hintTip,
				cancelListener, cancelTip, confirmListener, confirmTip);
	}

	/** Same as createNoticeInputDialog. */
	public static Dialog createInputDialog(Context context, int maxLength, int inputType, String title,
			Spanned content, String inputTip, String hintTip, InputListener cancelListener,
			String cancelTip, InputListener confirmListener, String confirmTip) {
		return createNoticeInputDialog(context, maxLength, inputType, title, content, inputTip,
				hintTip, cancelListener, cancelTip, confirmListener, confirmTip);
	}

	/** Select dialog without the image button: the same as createNoticeInputDialog. */
	public static Dialog createSelectInputDialog(Context context, int maxLength, int inputType,
			String title, Spanned content, String inputTip, String hintTip,
			InputListener cancelListener, String cancelTip, InputListener confirmListener,
			String confirmTip) {
		return createNoticeInputDialog(context, maxLength, inputType, title, content, inputTip,
				hintTip, cancelListener, cancelTip, confirmListener, confirmTip);
	}

	/** Same as createTitledItemSelectDialog. */
	public static Dialog createListDialog(Context context, String title, ArrayList<String> itemList,
			IndexListener listener, int selectedIndex, InputListener cancelListener, String cancelTip) {
		return createTitledItemSelectDialog(context, title, itemList, listener, selectedIndex,
				cancelListener, cancelTip);
	}

	/** Same as createSimpleItemSelectDialog. */
	public static Dialog createListDialog(Context context, ArrayList<String> itemList, IndexListener listener) {
		return createSimpleItemSelectDialog(context, itemList, listener);
	}

	/** Same as createItemSelectDialog. */
	public static Dialog createSingleChoiceDialog(Context context, ArrayList<String> itemList,
			IndexListener listener, int selectedIndex) {
		return createItemSelectDialog(context, itemList, listener, selectedIndex);
	}

	/** Same as createMultiSelectDialog. */
	public static Dialog createWeekDayDialog(Context context, ArrayList<String> itemList, String title,
			InputListener cancelListener, String cancelTip, InputListener confirmListener,
			String confirmTip, String oldStatus) {
		return createMultiSelectDialog(context, itemList, title, cancelListener, cancelTip,
				confirmListener, confirmTip, oldStatus);
	}

	/** Same as createPresetMultiSelectDialog, reporting through OnButtonClickListener. */
	public static Dialog createWeekDialog(Context context, ArrayList<String> itemList, String title,
			String presetFlag, final OnButtonClickListener cancelListener, String cancelTip,
			final OnButtonClickListener confirmListener, String confirmTip) {
		return createPresetMultiSelectDialog(context, itemList, title, presetFlag,
				new InputListener() {
					@Override
					public void onInput(View v, String value) {
						cancelListener.onClick(v, value);
					}
				}, cancelTip, new InputListener() {
					@Override
					public void onInput(View v, String value) {
						confirmListener.onClick(v, value);
					}
				}, confirmTip);
	}
}
