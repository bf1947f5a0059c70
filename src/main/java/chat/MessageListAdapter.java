/*
 * Feeds a ListView with chat rows built from a shared list of ChatMessage objects. Each row is
 * drawn by its message type as a voice bubble, a fence warning, a notice or a text card, and the
 * rows also handle voice playback and deletion. getView inflates one layout per row, caches its
 * sub-views in a ViewHolder, hides every section, then shows the section that fits the message and
 * wires its listeners. Playback is toggled by voiceClickListener or toggleVoice: each resets every
 * other message's animation, marks incoming voice read in the database and runs playRecord on a
 * new thread, and a finished clip broadcasts the position of the next unread incoming voice.
 * Long-press popups delete one message or clear the whole group, updating the list, the files, the
 * database and the application's deleted-message map before notifyDataSetChanged.
 */
package chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.SecurityWarnningActivity;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.lang.Thread.State;
import java.util.ArrayList;
import java.util.Iterator;

import app.chat.ChatDatabase;
import app.model.ChatMessage;
import app.model.FamilyGroup;
import popup.ActionPopupWindow;
import app.util.DensityUtil;
import app.util.DialogUtil;
import app.util.ImageLoader;
import app.util.MediaPlayerManager;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class MessageListAdapter extends BaseAdapter {

	/**
	 * Holds the sub-views found once per inflated row, so recycled rows skip findViewById. getView
	 * stores it as the row's tag, and the voice buttons also carry it as a second keyed tag. mine
	 * is set from isIncoming(), and when it is true the left-hand voice layout is used.
	 */
	static class ViewHolder {
		public RelativeLayout rlSendTime;//send time
		public TextView tvSendTime;
		public RelativeLayout layoutMessage;//layout_message

		public RelativeLayout rlVoiceLeft;//voice left
		public ImageView ivVoiceHeadLeft;
		public TextView tvVoiceDurationLeft;
		public ImageButton btnVoiceLeft;
		public ImageView ivVoiceAnimLeft;
		public ImageView ivVoiceNotReadLeft;
		
		public RelativeLayout rlVoiceRight;//voice right
		public ImageView ivVoiceHeadRight;
		public TextView tvVoiceDurationRight;
		public ImageButton btnVoiceRight;
		public ImageView ivVoiceAnimRight;
		public ImageView ivVoiceNotReadRight;
		
		public RelativeLayout rlWarningLeft;
		public ImageView btnWarningLeft;
		public ImageView ivWarningHeadLeft;
		public TextView tvWarningLocation;
		public TextView tvWarningContent;
		
		public RelativeLayout rlNotice;//notice
		public TextView tvNoticeContent;//notice
		public ProgressBar pbWaitingRight;
		public Boolean mine = false;

		public RelativeLayout rlTextLeft;//text message
		public ImageView ivTextHeadLeft;
		public TextView tvTextLeft;
		public ImageView ivTextIconLeft;
		public TextView tvTextTitleLeft;
	}

	/**
	 * Replaced on every long press; the popup's own button handlers reach it through this field to
	 * dismiss it.
	 */
	private ActionPopupWindow actionPopup;
	private Activity activity = null;
	private LayoutInflater inflater = null;
	/**
	 * This is the caller's list itself, since the constructor only assigns the reference. The
	 * delete and clear-all handlers remove from it, so its owner sees the same change.
	 */
	private ArrayList<ChatMessage> messages = null;
	/**
	 * The application object, used for user data, head bitmaps, play mode, the deleted-message map
	 * and playingPath.
	 */
	private TorvetorApp app;
	
	/**
	 * One listener shared by every voice button. It reads the message and the holder back from the
	 * two keyed tags that getView sets on the button, so no per-row listener is needed.
	 */
	private OnClickListener voiceClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final ChatMessage message = (ChatMessage) v.getTag(R.id.view_tag_first__);
			final ViewHolder holder = (ViewHolder) v.getTag(R.id.view_tag_second__);
			
			// A new thread is built on each click but only started on the play path, so playRecord
			// runs off the UI thread.
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					playRecord(message);
				}
			});
			
			// Starting a clip first rewinds every message's animation and clears its playing flag,
			// so at most one bubble animates. Messages whose voice animation was never bound are
			// skipped.
			if(!message.isPlaying()) {
				Iterator<ChatMessage> listIter = messages.iterator();
		    	while (listIter.hasNext()) {
		    		ChatMessage msg = (ChatMessage) listIter.next();
		    		if(msg.getVoiceAnim() != null) {
		    			msg.getVoiceAnim().stop();
		    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
		    			msg.setPlaying(false);
		    		}
		    	}
		    	
		    	// Set before the thread starts. playRecord checks this flag after the player call
		    	// and stops playback if a second tap has already cleared it.
		    	message.setPlaying(true);
		    	
		    	// Only incoming voice tracks read state. The new state is saved to the database at
		    	// once and the left-hand unread dot of this holder is hidden.
		    	if(message.isIncoming()) {
		    		message.setRead(true);
					ChatDatabase.getInstance(activity.getApplicationContext()).updateChatMsg2(message.getGroupId(), message, message.getTime());
		    		holder.ivVoiceNotReadLeft.setVisibility(View.GONE);
		    	}
		    	
				// The animation starts on the UI thread before the worker starts the player, so
				// the bubble reacts right away.
				message.getVoiceAnim().start();//play
				thread.start();
			} else {
				// Stopping clears the flag, rewinds the animation to frame 0 and stops the shared
				// player through MediaPlayerManager.
				message.setPlaying(false);
				message.getVoiceAnim().stop();
				message.getVoiceAnim().selectDrawable(0);
				MediaPlayerManager.getInstance().stop(app);
				if(thread.getState() == Thread.State.RUNNABLE) {
					thread.interrupt();
				}
			}
		}
	};
	
	/**
	 * Clears the selected flag on every message, so the list starts with nothing selected. A null
	 * list is skipped here, but getCount and getView read the list without a check.
	 */
	public MessageListAdapter(Activity activity, LayoutInflater inflater, ArrayList<ChatMessage> messages) {
		this.activity  = activity;
		this.inflater = inflater;
		this.messages = messages;
		app = (TorvetorApp) activity.getApplication();
		if(messages != null) {
			Iterator<ChatMessage> listIter = messages.iterator();
	    	while (listIter.hasNext()) {
	    		ChatMessage msg = (ChatMessage) listIter.next();
	    		msg.setSelected(false);
	    	}
		}
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
	    return messages.get(position);
	}

	/**
	 * The position serves as the id, so ids shift when a message above is removed.
	 */
	@Override
	public long getItemId(int position) {
	    return position;
	}

	/**
	 * Runs on the worker thread started by a voice toggle. It asks MediaPlayerManager to play the
	 * file with the app's play mode, then checks isPlaying again: if the user stopped this message
	 * meanwhile, the player is stopped and nothing else happens. Otherwise the path is recorded
	 * and a completion listener is attached.
	 */
	private void playRecord(ChatMessage callbcakdata) {
		try {
			if(callbcakdata != null) {
				MediaPlayer mediaPlayer = MediaPlayerManager.getInstance().play(callbcakdata.getPath(), app, app.getPlayMode());
				if(!callbcakdata.isPlaying()) {
					MediaPlayerManager.getInstance().stop(app);
					return;
				}
				
				// Kept on the application object, so the playing file is visible beyond this
				// adapter.
				app.playingPath = callbcakdata.getPath();
				
				final ChatMessage message = callbcakdata;
				// On completion the bubble is rewound, the player released, and the list scanned
				// for the next incoming, unread message of type 3. Its position is then broadcast.
				// Example: playback of index 5 finishes, index 6 is already read, index 7 is
				// unread incoming voice, so position 7 is sent.
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						message.getVoiceAnim().stop();
			    		message.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
			    		message.setPlaying(false);
			    		MediaPlayerManager.getInstance().release(app);
			    		
			    		// If the message was deleted or the list cleared while it played, there is
			    		// no position to continue from.
			    		if(messages.indexOf(message) == -1) {
			    			return;
			    		}
			    		
			    		// 查找下一条未读的接收语音
			    		int nextPosition = messages.indexOf(message);
						// The scan includes the finished message itself. That message fails the
						// test because toggling marks incoming voice read before playing, and
						// outgoing voice fails isIncoming.
						while(nextPosition < messages.size()) {
							if(messages.get(nextPosition).getType() == 3 
									&& messages.get(nextPosition).isIncoming()
									&& !messages.get(nextPosition).isRead()){
								break;
							}
							nextPosition++;
						}
						
						// When the scan runs past the end of the list, no broadcast is sent and
						// playback simply ends.
						if(nextPosition < messages.size()) {
							Intent intent = new Intent("com.torvetor.client.action.play.record.completion");
				    		intent.putExtra("position", nextPosition);
							activity.sendBroadcast(intent);
						}
					}
				});
				
			} else {
				// A null message is only logged; no bubble can be reset because there is no
				// message to reach it.
				LogUtil.error("chat path is null ! playRecord");
			}
		} catch (Exception e) {
			// Any failure resets the bubble through runOnUiThread, because the animation belongs
			// to a view and Android views must be changed on the UI thread.
			e.printStackTrace();
			if(callbcakdata != null) {
				final ChatMessage failed = callbcakdata;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						failed.getVoiceAnim().stop();
						failed.getVoiceAnim().selectDrawable(0);
						failed.setPlaying(false);
					}
				});
			}
		}
	}
	
	/**
	 * Hides every bubble section. getView calls this on each bind so that a recycled row never
	 * keeps the section of the message it showed before. The time header is left to
	 * bindMessageTime.
	 */
	private void resetViewHolder(ViewHolder holder) {
		holder.layoutMessage.setVisibility(View.GONE);// message
		holder.rlVoiceLeft.setVisibility(View.GONE);// voice left
		holder.rlVoiceRight.setVisibility(View.GONE);// voice right
		holder.rlWarningLeft.setVisibility(View.GONE);
		holder.rlNotice.setVisibility(View.GONE);
		holder.rlTextLeft.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the time header on the first row, and on any later row more than 300 seconds away from
	 * the row above, in either direction. Example: rows 4 minutes apart give 240 and the header is
	 * hidden; rows 6 minutes apart give 360 and it is shown.
	 */
	private void bindMessageTime(ViewHolder holder, int position, ChatMessage message) {
		if(position != 0) {
			long time1 = TimeUtil.toMillis(message.getTime());
			long time2 = TimeUtil.toMillis(messages.get(position - 1).getTime());
			long delt = Math.abs(time1 - time2) / 1000;
			String time = message.getTime();
			if(delt > 300) {
				holder.rlSendTime.setVisibility(View.VISIBLE);// message time
				holder.tvSendTime.setVisibility(View.VISIBLE);
				holder.tvSendTime.setText(TimeUtil.formatChatTime(activity, time));
			} else {
				holder.rlSendTime.setVisibility(View.GONE);
				holder.tvSendTime.setVisibility(View.GONE);
			}
		} else {
			holder.rlSendTime.setVisibility(View.VISIBLE);// message time
			holder.tvSendTime.setVisibility(View.VISIBLE);
			String time = message.getTime();
			holder.tvSendTime.setText(TimeUtil.formatChatTime(activity, time));
		}
	}

	/**
	 * Builds or reuses a row, then fills it in order: time header, section reset, then one branch
	 * by type. Types up to 3 draw a voice bubble, on the left when isIncoming() and on the right
	 * otherwise. Type 8 draws a warning card, 6 and 7 a notice, and 4 and 10 to 13 a text card.
	 * Any other type keeps every section hidden, leaving at most the time header.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		
		final ChatMessage message = (ChatMessage) messages.get(position);
		
		// A new row inflates the item layout with a null parent and looks up every sub-view once;
		// a recycled row gets its holder back from the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.activity_message_list_item, null);
			
			holder.rlSendTime = (RelativeLayout) view.findViewById(R.id.rl_send_time);
			holder.tvSendTime = (TextView) view.findViewById(R.id.tv_message_send_time);
			
			holder.layoutMessage = (RelativeLayout) view.findViewById(R.id.layout_message);
			
			holder.rlVoiceLeft = (RelativeLayout) view.findViewById(R.id.rl_voice_message_left);
			holder.ivVoiceHeadLeft = (ImageView) view.findViewById(R.id.iv_voice_message_head_left);
			holder.tvVoiceDurationLeft = (TextView) view.findViewById(R.id.tv_voice_duration_left);
			holder.btnVoiceLeft = (ImageButton) view.findViewById(R.id.btn_voice_message_left);
			holder.ivVoiceAnimLeft = (ImageView) view.findViewById(R.id.iv_voice_anim_left);
			holder.ivVoiceNotReadLeft = (ImageView) view.findViewById(R.id.iv_voice_not_read_left);
			
			holder.rlVoiceRight = (RelativeLayout) view.findViewById(R.id.rl_voice_message_right);
			holder.ivVoiceHeadRight = (ImageView) view.findViewById(R.id.iv_voice_message_head_right);
			holder.tvVoiceDurationRight = (TextView) view.findViewById(R.id.tv_voice_duration_right);
			holder.btnVoiceRight = (ImageButton) view.findViewById(R.id.btn_voice_message_right);
			holder.ivVoiceAnimRight = (ImageView) view.findViewById(R.id.iv_voice_anim_right);
			holder.ivVoiceNotReadRight = (ImageView) view.findViewById(R.id.iv_voice_not_read_right);
			holder.pbWaitingRight = (ProgressBar) view.findViewById(R.id.right_waiting);
			
			holder.rlWarningLeft = (RelativeLayout) view.findViewById(R.id.rl_warnning_message_left);
			holder.ivWarningHeadLeft = (ImageView) view.findViewById(R.id.iv_warnning_message_head_left);
			holder.tvWarningContent = (TextView) view.findViewById(R.id.tv_warnning_message_content);
			holder.tvWarningLocation= (TextView) view.findViewById(R.id.tv_warnning_message_location);
			holder.btnWarningLeft = (ImageView) view.findViewById(R.id.btn_warnning_message_left);
			
			holder.rlNotice = (RelativeLayout) view.findViewById(R.id.rl_notice_messae);
			holder.tvNoticeContent = (TextView) view.findViewById(R.id.tv_notice_message_content);
			
			holder.rlTextLeft = (RelativeLayout) view.findViewById(R.id.rl_text_message_left);
			holder.ivTextHeadLeft = (ImageView) view.findViewById(R.id.iv_text_message_head_left);
			holder.tvTextLeft = (TextView) view.findViewById(R.id.tv_text_message_left);
			holder.ivTextIconLeft = (ImageView) view.findViewById(R.id.iv_text_message_left);
			holder.tvTextTitleLeft = (TextView) view.findViewById(R.id.tv_text_message_title_left);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		holder.mine = message.isIncoming();
		
		bindMessageTime(holder, position, message);
		
		resetViewHolder(holder);
		
		// Final copy of the holder for the copy handler in the text card's popup, which reads the
		// text shown at click time.
		final ViewHolder textHolder = holder;
		if(message.getType() <= 3) {
			// Checks whether the voice file is on disk. getPath() must be non-null here, since the
			// File constructor throws on null.
			File voiceIsExist = new File(message.getPath());
			boolean voiceExist = voiceIsExist.exists();
			if(holder.mine) {
				holder.layoutMessage.setVisibility(View.VISIBLE); // message
				holder.rlVoiceLeft.setVisibility(View.VISIBLE); // voice left
				
				// Head lookup by device id. With no head path and an id that is a device, the
				// fallback is R.drawable.default_dog; otherwise it is R.drawable.relation_other.
				String remarkName = app.getUserData().getHeadPath(message.getDeviceId());
				int defaultHead = remarkName == null && app.getUserData().isDevice(message.getDeviceId()) ? R.drawable.default_dog :R.drawable.relation_other;
				ImageLoader.display(holder.ivVoiceHeadLeft, R.drawable.head_1, app.getHeadBitmap(activity.getResources(), remarkName, message.getDeviceId(), defaultHead));
				
				// 设置按钮长度，按时间长调整
				LayoutParams layParams = holder.btnVoiceLeft.getLayoutParams();
				// The bubble widens with length: 60 dip plus 5 per unit of getDuration(),
				// converted to pixels. Example: duration 4 gives 80 dip, and duration 0 gives the
				// minimum of 60.
				layParams.width = DensityUtil.dip2px(activity.getApplicationContext(), 60 + 5 * message.getDuration());
				holder.btnVoiceLeft.setLayoutParams(layParams);
				holder.btnVoiceLeft.invalidate();
				
				holder.tvVoiceDurationLeft.setText(message.getDuration() + "\"");
				
				// 需要判断文件是否存在
				holder.btnVoiceLeft.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// The long press first halts every animation and the player, so no clip
						// keeps playing under the popup.
						Iterator<ChatMessage> listIter = messages.iterator();
				    	while (listIter.hasNext()) {
				    		ChatMessage msg = (ChatMessage) listIter.next();
				    		if(msg.getVoiceAnim() != null) {
				    			msg.getVoiceAnim().stop();
				    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
				    			msg.setPlaying(false);
				    		}
				    	}
						MediaPlayerManager.getInstance().stop(app);
						// The first handler deletes this one message. It removes the file, sets
						// status 4, takes the message out of the list, adds it to the group's
						// deleted list, and writes the new status to the database.
						actionPopup = new ActionPopupWindow(activity, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								File voice = new File(message.getPath());
								if(voice.exists()) {
									voice.delete();
								}
								message.setStatus(4);
								messages.remove(message);
								
								// 加入已删除消息列表
								ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(message.getGroupId());
								// Requires the deleted-message map to already hold a list for this
								// group id.
								deleteMessages.add(message);
								
								ChatDatabase.getInstance(activity.getApplicationContext()).updateChatMsg2(message.getGroupId(), message, message.getTime());
								notifyDataSetChanged();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								// Clear-all asks for confirmation first. The cancel button does
								// nothing; the confirm button wipes the group.
								DialogUtil.createDialog(activity, 
										activity.getString(R.string.clean_all_message), 
										activity.getString(R.string.clean_all_message_info), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
											
										}
									}, activity.getString(R.string.cancel), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
											// Confirm empties the group's deleted list and deletes
											// every file named by a non-empty path in the current
											// list. It then removes the group's rows from the
											// database and clears the list.
											String sn = message.getGroupId();
											
											// 清空缓存文件
											ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(sn);
											deleteMessages.clear();
											
											Iterator<ChatMessage> listIter = messages.iterator();
											while(listIter.hasNext()) {
									    		ChatMessage msg = (ChatMessage) listIter.next();
									    		if(msg.getPath() != null 
									    				&& msg.getPath().length() > 0) {
									    			File voice = new File(msg.getPath());
													if(voice.exists()) {
														voice.delete();
													}
									    		}
									    	}
											// 清空数据库
											ChatDatabase.getInstance(activity.getApplicationContext()).deleteChatMsgs(sn);
											// 清空列表
											messages.clear();
											notifyDataSetChanged();
										}
									}, activity.getString(R.string.confirm)).show();
							}
						}, true);
						actionPopup.showAtLocation(activity.findViewById(R.id.chatlayout), Gravity.CENTER, 0, 0);
						
						// Returning true consumes the long-press event so no tap follows it.
						return true;
					}
				});
				
				// Each bind sets a fresh animation background; the drawable read back from it
				// later is the one attached to the message.
				holder.ivVoiceAnimLeft.setBackgroundResource(R.drawable.animation_voice_record);
				
				// With no file on disk the bubble gets the dialogue_0 background and no click
				// handler, and the animation and unread dot are hidden, so it cannot be played.
				if(!voiceExist) {
					holder.btnVoiceLeft.setBackgroundResource(R.drawable.dialogue_0);
					holder.btnVoiceLeft.setOnClickListener(null);
					holder.ivVoiceAnimLeft.setVisibility(View.GONE);
					holder.ivVoiceNotReadLeft.setVisibility(View.GONE);
				} else {
					holder.btnVoiceLeft.setBackgroundResource(R.drawable.chat_bubble_in);
					if(!message.isRead()) { 
						holder.ivVoiceNotReadLeft.setVisibility(View.VISIBLE);//not read
					} else {
						holder.ivVoiceNotReadLeft.setVisibility(View.GONE);//read
					}
					
					holder.ivVoiceAnimLeft.setVisibility(View.VISIBLE);
					// Rewound to frame 0 on every bind, because a recycled row may still show a
					// frame left over from another message's playback.
					AnimationDrawable anim = (AnimationDrawable) holder.ivVoiceAnimLeft.getBackground();
					anim.stop();
					anim.selectDrawable(0);// 初始状态应该第一帧与音频初始状态所见一致  
					
					// These two keyed tags are how voiceClickListener finds this message and
					// holder when the shared listener fires.
					holder.btnVoiceLeft.setTag(R.id.view_tag_first__, message);
			    	holder.btnVoiceLeft.setTag(R.id.view_tag_second__, holder);
			    	holder.btnVoiceLeft.setOnClickListener(voiceClickListener);
				}
				
				// The unread dot is tagged with its current message. toggleVoice hides it only if
				// the tag still matches, since a recycled row may by then show another message.
				holder.ivVoiceNotReadLeft.setTag(R.id.view_tag_first__, message);
				message.setUnreadView(holder.ivVoiceNotReadLeft);
				
				AnimationDrawable anim = (AnimationDrawable) holder.ivVoiceAnimLeft.getBackground();
				anim.selectDrawable(0);// 初始状态应该第一帧与音频初始状态所见一致  
				// Binds this row's animation to the message. Every stop-all loop, playRecord and
				// toggleVoice drive it through the message, not through the view.
				message.setVoiceAnim(anim);
			} else {
				// Outgoing voice uses the same width rule and popup as the left side. Its head
				// fallback is R.drawable.default_head, and its controls depend on getSendStatus().
				holder.layoutMessage.setVisibility(View.VISIBLE); // message
				holder.rlVoiceRight.setVisibility(View.VISIBLE); // voice right
				ImageLoader.display(holder.ivVoiceHeadRight, R.drawable.head_1, 
						((TorvetorApp)activity.getApplicationContext()).getHeadBitmap(activity.getResources(), 
								((TorvetorApp)activity.getApplicationContext()).getUserData().getHeadPath(message.getDeviceId()), 
							message.getDeviceId(), R.drawable.default_head));

				// 设置按钮长度，按时间长调整
				LayoutParams layParams = holder.btnVoiceRight.getLayoutParams();
				layParams.width = DensityUtil.dip2px(activity.getApplicationContext(), 60 + 5 * message.getDuration());
				holder.btnVoiceRight.setLayoutParams(layParams);

				holder.btnVoiceRight.invalidate();
				
				holder.tvVoiceDurationRight.setText(message.getDuration() + "\"");
				
				// 需要判断文件是否存在
				holder.btnVoiceRight.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Here the player is stopped before the animations are reset, the reverse
						// of the left-side order.
						MediaPlayerManager.getInstance().stop(app);
						Iterator<ChatMessage> listIter = messages.iterator();
				    	while (listIter.hasNext()) {
				    		ChatMessage msg = (ChatMessage) listIter.next();
				    		if(msg.getVoiceAnim() != null) {
				    			msg.getVoiceAnim().stop();
				    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
				    			msg.setPlaying(false);
				    		}
				    	}
				    	
				    	actionPopup = new ActionPopupWindow(activity, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								File voice = new File(message.getPath());
								if(voice.exists()) {
									voice.delete();
								}
								message.setStatus(4);
								messages.remove(message);
								
								// 加入已删除消息列表
								ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(message.getGroupId());
								deleteMessages.add(message);
								
								ChatDatabase.getInstance(activity.getApplicationContext()).updateChatMsg2(message.getGroupId(), message, message.getTime());
								notifyDataSetChanged();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								DialogUtil.createDialog(activity, 
										activity.getString(R.string.clean_all_message), 
										activity.getString(R.string.clean_all_message_info), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
											
										}
									}, activity.getString(R.string.cancel), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
											String sn = message.getGroupId();
											
											// 清空缓存文件
											ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(sn);
											deleteMessages.clear();
											
											Iterator<ChatMessage> listIter = messages.iterator();
											while(listIter.hasNext()) {
									    		ChatMessage msg = (ChatMessage) listIter.next();
									    		if(msg.getPath() != null 
									    				&& msg.getPath().length() > 0) {
									    			File voice = new File(msg.getPath());
													if(voice.exists()) {
														voice.delete();
													}
									    		}
									    	}
											// 清空数据库
											ChatDatabase.getInstance(activity.getApplicationContext()).deleteChatMsgs(sn);
											// 清空列表
											messages.clear();
											notifyDataSetChanged();
										}
									}, activity.getString(R.string.confirm)).show();
							}
						}, true);
				    	
						actionPopup.showAtLocation(activity.findViewById(R.id.chatlayout), Gravity.CENTER, 0, 0);
						return true;
					}
				});
				holder.ivVoiceAnimRight.setBackgroundResource(R.drawable.animation_voice_record);
				if(!voiceExist) {
					// A missing file gets the dialogue_1 background and no click handler, and its
					// animation and dot are hidden.
					holder.btnVoiceRight.setBackgroundResource(R.drawable.dialogue_1);
					holder.btnVoiceRight.setOnClickListener(null);
					holder.ivVoiceAnimRight.setVisibility(View.GONE);
					holder.ivVoiceNotReadRight.setVisibility(View.GONE);
				} else {
					holder.btnVoiceRight.setBackgroundResource(R.drawable.chat_bubble_out);
					// Send status 1 shows a playable bubble. Status 2 also shows a refresh icon in
					// the unread-dot slot that requests a resend. Statuses 0 and 3 hide the
					// controls and show the progress bar.
					int sendStatus = message.getSendStatus();
					if(sendStatus == 1) {
						AnimationDrawable anim = (AnimationDrawable) holder.ivVoiceAnimRight.getBackground();
						anim.stop();
						anim.selectDrawable(0);
						holder.btnVoiceRight.setTag(R.id.view_tag_first__, message);
						holder.btnVoiceRight.setTag(R.id.view_tag_second__, holder);
						holder.btnVoiceRight.setOnClickListener(voiceClickListener);
						holder.tvVoiceDurationRight.setVisibility(View.VISIBLE);
						holder.ivVoiceAnimRight.setVisibility(View.VISIBLE);
						holder.ivVoiceNotReadRight.setVisibility(View.GONE);
						holder.pbWaitingRight.setVisibility(View.GONE);
					} else if(sendStatus == 2){
						AnimationDrawable anim = (AnimationDrawable) holder.ivVoiceAnimRight.getBackground();
						anim.stop();
						anim.selectDrawable(0);
						holder.btnVoiceRight.setTag(R.id.view_tag_first__, message);
						holder.btnVoiceRight.setTag(R.id.view_tag_second__, holder);
						holder.btnVoiceRight.setOnClickListener(voiceClickListener);
						holder.tvVoiceDurationRight.setVisibility(View.VISIBLE);
						holder.ivVoiceAnimRight.setVisibility(View.VISIBLE);
						// The unread-dot view doubles as the retry button by taking the refresh_0
						// background.
						holder.ivVoiceNotReadRight.setBackgroundResource(R.drawable.refresh_0);
						holder.ivVoiceNotReadRight.setVisibility(View.VISIBLE);
						holder.pbWaitingRight.setVisibility(View.GONE);
						
						//refresh click
						holder.ivVoiceNotReadRight.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Broadcasts the message's list position as looked up at click
								// time, so earlier deletions are accounted for; indexOf gives -1
								// if the message is no longer listed.
								Intent intent = new Intent("com.torvetor.client.action.resend.chat");
								intent.putExtra("position", messages.indexOf(message));
								activity.sendBroadcast(intent);
							}
						});
						
					} else if(sendStatus == 0 || sendStatus == 3) { //waiting
						// Clearing the click handler keeps a message that is still sending from
						// being played.
						holder.btnVoiceRight.setOnClickListener(null);
						holder.tvVoiceDurationRight.setVisibility(View.GONE);
						holder.ivVoiceNotReadRight.setVisibility(View.GONE);
						holder.ivVoiceAnimRight.setVisibility(View.GONE);
						holder.pbWaitingRight.setVisibility(View.VISIBLE);
					}
				}
				
				// As on the left, the animation is rewound and attached to the message whichever
				// branch ran, including when the file is missing.
				AnimationDrawable anim = (AnimationDrawable) holder.ivVoiceAnimRight.getBackground();
				anim.selectDrawable(0);// 初始状态应该第一帧与音频初始状态所见一致  
				message.setVoiceAnim(anim);
			}
		} else {
			// Non-voice rows: title, icon and text are worked out first. They default to the
			// system-message title and icon with empty text, only types 4, 10, 11, 12 and 13
			// change them, and only the text-card branch below uses them.
			String text2 = "";
	    	String title = activity.getString(R.string.system_message);
	    	int icon = R.drawable.system_message;
	    	if(message.getType() == 4) {
	    		title = activity.getString(R.string.member_message);
	    		StringBuilder sb = new StringBuilder();
				FamilyGroup group = app.getUserData().getGroup(message.getGroupId());
				// Member events put getPath() first, then the action string and the group name;
				// action 4 also appends the admin string. Any other action value leaves the text
				// empty. getGroup must find the group for actions 1, 2 and 4.
				int isAdmin = message.getMemberAction();
				switch(isAdmin) {
				case 1: sb.append(message.getPath()).append(activity.getString(R.string.join_group)).append(group.getName());break;
				case 2: sb.append(message.getPath()).append(activity.getString(R.string.quit_group)).append(group.getName());break;
				case 4: sb.append(message.getPath()).append(activity.getString(R.string.become)).append(group.getName()).append(activity.getString(R.string.admin));;break;
				}
				text2 = sb.toString();
	    	} else if(message.getType() == 10) {
	    		icon = R.drawable.sms_message;
	    		text2 = message.getContent();
	    		title = activity.getString(R.string.sms_message);
	    	} else if(message.getType() == 11) {
	    		icon = R.drawable.battery_message;
	    		title = activity.getString(R.string.battery_message);
	    		// The battery format gets the device name and the content with a percent sign
	    		// appended, so "35" becomes "35%".
	    		text2 = activity.getString(R.string.battery_message_info, 
	    				app.getUserData().getDevice(message.getDeviceId()).getName(), message.getContent() + "%");
	    	} else if(message.getType() == 12) {
	    		icon = R.drawable.steps_message;
	    		title = activity.getString(R.string.steps_message);
	    		// Step content is split at the first underscore: the part before it is the step
	    		// count and the part after it is the target. Example: "6500_8000" gives 6500
	    		// against 8000, which is below target, so step_message_info_1 is used. "9000_" has
	    		// an empty target.
	    		int stepsnum = Integer.parseInt(message.getContent().substring(0, message.getContent().indexOf("_")));
	    		
	    		int target;
	    		String count = message.getContent().substring(message.getContent().indexOf("_") + 1);
	    		// With no target in the message, the stored target is read for the current device
	    		// (not the message's device), using its id plus steps_target_level as the key. A
	    		// missing or "0" value falls back to 8000.
	    		if(count == null || count.equals("")) {
	    			String step = app.getStringValue(app.getUserData().getCurrentDevice().getId() + "steps_target_level" , "0");
	    			if(step == null || step.equals("0")) {
	    				target = 8000;
	    			} else {
	    				target = Integer.valueOf(step);
	    			}
	    		} else {
	    			 target = Integer.valueOf(count);
	    		}
	    		
	    		// Reaching the target exactly counts as met: 8000 of 8000 takes
	    		// step_message_info_2.
	    		if(stepsnum < target) {
	    			text2 = activity.getString(R.string.step_message_info_1, 
	        				app.getUserData().getDevice(message.getDeviceId()).getName(), 
	        				message.getContent().substring(0, message.getContent().indexOf("_")));
	    		} else {
	    			text2 = activity.getString(R.string.step_message_info_2, 
	        				app.getUserData().getDevice(message.getDeviceId()).getName(), 
	        				message.getContent().substring(0, message.getContent().indexOf("_")));
	    		}
	    		
	    	} else if(message.getType() == 13) {
	    		title = activity.getString(R.string.number_change);
	    		// Content is parsed as a JSON object. An absent or empty SimNo selects the format
	    		// without a number.
	    		JSONObject result = (JSONObject) JSONValue.parse(message.getContent());
	    		if(result.get("SimNo") == null || result.get("SimNo").toString().length() <= 0) {
	    			text2 = activity.getString(R.string.number_change_info_2, 
		    				app.getUserData().getDevice(message.getDeviceId()).getName());
	    		} else {
	    			text2 = activity.getString(R.string.number_change_info_1, 
	    				app.getUserData().getDevice(message.getDeviceId()).getName(), result.get("SimNo").toString());
	    		}
	    		
	    	}
	    	
			switch(message.getType()) {
			case 8:{
				holder.layoutMessage.setVisibility(View.VISIBLE);
				holder.rlWarningLeft.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				// The warning text is the device name plus the already string, followed by either
				// the content alone or the hour and minute and then the content.
				String name = app.getUserData().getDevice(message.getDeviceId()).getName();
				sb.append(name).append(activity.getString(R.string.already));
				// 电子围栏
				if(message.getContent().indexOf(activity.getString(R.string.arrive)) > 1 
						|| message.getContent().indexOf(activity.getString(R.string.leave)) > 1) {
					LogUtil.debug("content.indexof" + message.getContent().indexOf(activity.getString(R.string.arrive)) 
							+ ":" + message.getContent().indexOf(activity.getString(R.string.leave)));
					sb.append(message.getContent());
				} else {
					sb.append(TimeUtil.formatHourMinute(message.getTime())).append(message.getContent());
				}
				// The icon is chosen with contains(), so here a match at any index counts, and
				// arrive is checked before leave.
				if(message.getContent().contains(activity.getString(R.string.arrive))) {
					holder.btnWarningLeft.setBackgroundResource(R.drawable.small_security2);
				} else if(message.getContent().contains(activity.getString(R.string.leave))) {
					holder.btnWarningLeft.setBackgroundResource(R.drawable.small_security);
				}
				
				holder.tvWarningContent.setText(sb.toString());
				
				// The location is trimmed and every space removed, so " Park Road " becomes
				// "ParkRoad". getLocationDesc() must be non-null.
				holder.tvWarningLocation.setText(message.getLocationDesc().trim().replace(" ", ""));
				
				String remarkName = app.getUserData().getHeadPath(message.getDeviceId());
				if(remarkName == null) {
					app.getUserData().isDevice(message.getDeviceId());
				}
				
				ImageLoader.display(holder.ivWarningHeadLeft, R.drawable.head_1, app.getHeadBitmap(activity.getResources(), remarkName, message.getDeviceId(), R.drawable.default_dog));
						
				// Opens SecurityWarnningActivity with the built text plus this message's time,
				// coordinates, description and fence id.
				holder.rlWarningLeft.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, SecurityWarnningActivity.class);
						intent.putExtra("security_content", sb.toString());
						intent.putExtra("security_time", message.getTime());
						intent.putExtra("security_latlng", message.getLatLng());
						intent.putExtra("security_desc", message.getLocationDesc());
						intent.putExtra("security_efid", message.getFenceId());
						activity.startActivity(intent);
					}
				});
				
				holder.rlWarningLeft.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Iterator<ChatMessage> listIter = messages.iterator();
				    	while (listIter.hasNext()) {
				    		ChatMessage msg = (ChatMessage) listIter.next();
				    		if(msg.getVoiceAnim() != null) {
				    			msg.getVoiceAnim().stop();
				    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
				    			msg.setPlaying(false);
				    		}
				    	}
						MediaPlayerManager.getInstance().stop(app);
						// Same delete and clear-all handlers as the voice rows, except the single
						// delete removes no file.
						actionPopup = new ActionPopupWindow(activity, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								message.setStatus(4);
								messages.remove(message);
								
								// 加入已删除消息列表
								ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(message.getGroupId());
								deleteMessages.add(message);
								
								ChatDatabase.getInstance(activity.getApplicationContext()).updateChatMsg2(message.getGroupId(), message, message.getTime());
								notifyDataSetChanged();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								DialogUtil.createDialog(activity, 
										activity.getString(R.string.clean_all_message), 
										activity.getString(R.string.clean_all_message_info), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
										}
									}, activity.getString(R.string.cancel), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
											String sn = message.getGroupId();
											
											// 清空缓存文件
											ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(sn);
											deleteMessages.clear();
											
											Iterator<ChatMessage> listIter = messages.iterator();
											while(listIter.hasNext()) {
									    		ChatMessage msg = (ChatMessage) listIter.next();
									    		if(msg.getPath() != null 
									    				&& msg.getPath().length() > 0) {
									    			File voice = new File(msg.getPath());
													if(voice.exists()) {
														voice.delete();
													}
									    		}
									    	}
											// 清空数据库
											ChatDatabase.getInstance(activity.getApplicationContext()).deleteChatMsgs(sn);
											// 清空列表
											messages.clear();
											notifyDataSetChanged();
										}
									}, activity.getString(R.string.confirm)).show();
							}
						}, false);
						actionPopup.showAtLocation(activity.findViewById(R.id.chatlayout), Gravity.CENTER, 0, 0);
						return true;
					}
				});
			}break;
			case 6:
			case 7:{
				// A notice shows only rlNotice; layoutMessage stays hidden from the reset.
				holder.rlNotice.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
		    	String dogName = app.getUserData().getDevice(message.getDeviceId()).getName();
				// The text is the device's name followed directly by the content, with no
				// separator.
				sb.append(dogName).append(message.getContent());
		    	holder.tvNoticeContent.setText(sb);
			}break;
			case 4: 
			case 10:
			case 11:
			case 12:
			case 13: {
				// The text card shows the title, icon and text worked out above, with the device
				// head or the default_dog fallback.
				holder.layoutMessage.setVisibility(View.VISIBLE);
				holder.rlTextLeft.setVisibility(View.VISIBLE);
				holder.tvTextTitleLeft.setText(title);
				holder.ivTextIconLeft.setBackgroundResource(icon);
				holder.tvTextLeft.setText(text2);
				String remarkName = app.getUserData().getHeadPath(message.getDeviceId());
				ImageLoader.display(holder.ivTextHeadLeft, R.drawable.head_1, app.getHeadBitmap(activity.getResources(), remarkName, message.getDeviceId(), R.drawable.default_dog));
				holder.rlTextLeft.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Iterator<ChatMessage> listIter = messages.iterator();
				    	while (listIter.hasNext()) {
				    		ChatMessage msg = (ChatMessage) listIter.next();
				    		if(msg.getVoiceAnim() != null) {
				    			msg.getVoiceAnim().stop();
				    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
				    			msg.setPlaying(false);
				    		}
				    	}
						MediaPlayerManager.getInstance().stop(app);
						// This popup gets a third handler, for copying, beside delete and
						// clear-all.
						actionPopup = new ActionPopupWindow(activity, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								message.setStatus(4);
								messages.remove(message);
								
								// 加入已删除消息列表
								ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(message.getGroupId());
								deleteMessages.add(message);
								
								ChatDatabase.getInstance(activity.getApplicationContext()).updateChatMsg2(message.getGroupId(), message, message.getTime());
								notifyDataSetChanged();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionPopup.dismiss();
								DialogUtil.createDialog(activity, 
										activity.getString(R.string.clean_all_message), 
										activity.getString(R.string.clean_all_message_info), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
										}
									}, activity.getString(R.string.cancel), 
									new DialogUtil.DialogButtonListener() {
										@Override
										public void onClick(View v) {
											String sn = message.getGroupId();
											
											// 清空缓存文件
											ArrayList<ChatMessage> deleteMessages = app.getDeletedMessages().get(sn);
											deleteMessages.clear();
											
											Iterator<ChatMessage> listIter = messages.iterator();
											while(listIter.hasNext()) {
									    		ChatMessage msg = (ChatMessage) listIter.next();
									    		if(msg.getPath() != null 
									    				&& msg.getPath().length() > 0) {
									    			File voice = new File(msg.getPath());
													if(voice.exists()) {
														voice.delete();
													}
									    		}
									    	}
											// 清空数据库
											ChatDatabase.getInstance(activity.getApplicationContext()).deleteChatMsgs(sn);
											// 清空列表
											messages.clear();
											notifyDataSetChanged();
										}
									}, activity.getString(R.string.confirm)).show();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View view) {
								// Copies the text currently shown in this row through
								// android.text.ClipboardManager and confirms with a toast.
								actionPopup.dismiss();
								ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(textHolder.tvTextLeft.getText());
								ToastHelper.showMultilineToast(app, activity.getString(R.string.copy_success), Toast.LENGTH_SHORT);
							}
						}, false);
						actionPopup.showAtLocation(activity.findViewById(R.id.chatlayout), Gravity.CENTER, 0, 0);
						// Returning false reports the long press as not handled, unlike the voice
						// and warning rows.
						return false;
					}
				});
			}break;
			default:
				break;
			}
		}
		
		return view;
	}

	/**
	 * Same toggle as voiceClickListener, for callers holding only the message. It hides the unread
	 * dot through the view stored on the message, and only while that view's tag still points to
	 * this message.
	 */
	public void toggleVoice(ChatMessage message) {
		final ChatMessage message2 = message;
		
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				playRecord(message2);
			}
		});
		
		if(!message.isPlaying()) {
			Iterator<ChatMessage> listIter = messages.iterator();
	    	while (listIter.hasNext()) {
	    		ChatMessage msg = (ChatMessage) listIter.next();
	    		if(msg.getVoiceAnim() != null) {
	    			msg.getVoiceAnim().stop();
	    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
	    			msg.setPlaying(false);
	    		}
	    	}
	    	
	    	message.setPlaying(true);
	    	
	    	if(message.isIncoming()) {
	    		message.setRead(true);
				ChatDatabase.getInstance(activity.getApplicationContext()).updateChatMsg2(message.getGroupId(), message, message.getTime());
				
	    		if(message.getUnreadView() != null
	    				&& message.getUnreadView().getTag(R.id.view_tag_first__) == message) {
	    			message.getUnreadView().setVisibility(View.GONE);
	    		}
	    	}
	    	
			// getVoiceAnim() is set only once the message's row has been bound in getView.
			message.getVoiceAnim().start();//play
			thread.start();
		} else {
			message.setPlaying(false);
			message.getVoiceAnim().stop();
			message.getVoiceAnim().selectDrawable(0);
			MediaPlayerManager.getInstance().stop(app);
			if(thread.getState() == State.RUNNABLE) {
				thread.interrupt();
			}
		}
	}
	
	/**
	 * Rewinds every bound animation and clears the playing flags. The media player itself is not
	 * stopped here.
	 */
	public void stopAllVoices() {
		Iterator<ChatMessage> listIter = messages.iterator();
    	while (listIter.hasNext()) {
    		ChatMessage msg = (ChatMessage) listIter.next();
    		if(msg.getVoiceAnim() != null) {
    			msg.getVoiceAnim().stop();
    			msg.getVoiceAnim().selectDrawable(0); // 初始状态应该第一帧与音频初始状态所见一致  
    			msg.setPlaying(false);
    		}
    	}
	}
}
