/*
 * Binds each entry of a member list to a reused row view, showing name, numbers, role icon,
 * optional title, masked head image and edit button. Types 0 and 1 get a name, number details and
 * a role icon; type 2 rows get a plain name, number, title and their own default head. getItem and
 * getItemId return placeholders, so callers read entries from the bundle itself.
 */
package chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.FamilyMemberActivity;

import app.model.FamilyMember;
import app.model.ProvinceBundle;

import app.util.ImageLoader;

public class FamilyMemberAdapter extends BaseAdapter {


	/**
	 * Caches the row's child views in the view tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView headIcon;
		ImageView typeIcon;
		TextView nameText;
		TextView infoText;
		Button editButton;
		View titleLayer;
		TextView titleText;
	}

	private LayoutInflater inflater; // 装布局的
	private FamilyMemberActivity activity;
	private ProvinceBundle members;

	public FamilyMemberAdapter(ProvinceBundle members,FamilyMemberActivity main) {
		this.activity = main;
		this.inflater = (LayoutInflater) main
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.members = members;
	}

	@Override
	public int getCount() {
		// The count follows members.items directly, so the adapter must be notified after that
		// list changes.
		return members.items.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		FamilyMember member;
		if (view == null) {
			view = inflater.inflate(R.layout.family_member_item, null); // 得到一个布局
			holder = new ViewHolder();
			holder.headIcon = (ImageView) view.findViewById(R.id.iv_faimliy_head);
			holder.typeIcon = (ImageView) view.findViewById(R.id.iv_member_type);
			holder.nameText = (TextView) view.findViewById(R.id.tv_family_name);
			holder.infoText = (TextView) view.findViewById(R.id.tv_info);
			holder.editButton = (Button) view.findViewById(R.id.btn_edit);
			holder.titleLayer = view.findViewById(R.id.layer_title);
			holder.titleText = (TextView) view.findViewById(R.id.tv_title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		member = members.items.get(position);
		switch (member.type){
			case 0:
			case 1:
				String name = member.name;
				String mId = member.userId;
				// Appends the localized "me" text when the row's userId matches the app's current
				// user; rows without a userId never match.
				if (mId!=null&&mId.equals(activity.app.getCurrentUser().getUserId())){
					name=name+"("+activity.getText(R.string.me)+")";
				}
				holder.nameText.setText(name);
				StringBuilder info = new StringBuilder();
				// Without a sub number only the main number shows; with one the text is main tag,
				// number, the sprit string, sub tag and sub number, e.g. number 100 and sub 5 give
				// the main tag, 100, sprit, the sub tag and 5.
				if (member.subNumber==null||member.subNumber.length()==0){
					if (member.number!=null){
						info.append(member.number);
					}
				}else {
					info.append(activity.getText(R.string.main_num_tag));
					if (member.number!=null){
						info.append(member.number);
					}
					info.append(activity.getText(R.string.sprit));
					info.append(activity.getText(R.string.sub_num_tag));
					info.append(member.subNumber);
				}
				holder.infoText.setText(info.toString());
				// Admin takes precedence; otherwise a non-null userId picks the group-member icon
				// and a null one the call-member icon.
				if (member.admin){
					holder.typeIcon.setImageResource(R.drawable.administrators_0);
				}else {
					if (member.userId!=null){
						holder.typeIcon.setImageResource(R.drawable.group_members_0);
					}else {
						holder.typeIcon.setImageResource(R.drawable.call_member_0);
					}
				}

				String title = member.title;
				// Both branches set the title visibility because a recycled row may still show an
				// earlier title.
				if (title!=null&&title.length()>0){
					holder.titleLayer.setVisibility(View.VISIBLE);
					holder.titleText.setText(member.title);
				}else {
					holder.titleLayer.setVisibility(View.GONE);
				}

				// Type 0 falls back to the default user head and type 1 to the call-member head.
				if (member.type==0){
					ImageLoader.setMaskedImage(holder.headIcon, R.drawable.mask,((TorvetorApp)activity.getApplicationContext()).getHeadImage(activity.getResources(), member.avatar,member.userId, R.drawable.user_default_head));
				}else {
					ImageLoader.setMaskedImage(holder.headIcon, R.drawable.mask,((TorvetorApp)activity.getApplicationContext()).getHeadImage(activity.getResources(), member.avatar,member.userId, R.drawable.call_member_head));
				}
				// INVISIBLE rather than GONE keeps the button's space in the row; a visible button
				// is made non-clickable so it does not take the tap itself.
				if (!member.editable){
					holder.editButton.setVisibility(View.INVISIBLE);
				}else{
					holder.editButton.setVisibility(View.VISIBLE);
					holder.editButton.setClickable(false);
				}

				break;
			case 2:
				holder.nameText.setText(member.name);
				holder.infoText.setText(member.number);
				// The type icon is cleared since a recycled row may carry one from a type 0 or 1
				// row; the title layer always shows here, even for an empty title.
				holder.typeIcon.setImageDrawable(null);
				holder.titleLayer.setVisibility(View.VISIBLE);
				holder.titleText.setText(member.title);
				ImageLoader.setMaskedImage(holder.headIcon, R.drawable.mask,((TorvetorApp)activity.getApplicationContext()).getHeadImage(activity.getResources(), member.avatar,member.userId, R.drawable.default_dog));

				if (!member.editable){
					holder.editButton.setVisibility(View.INVISIBLE);
				}else{
					holder.editButton.setVisibility(View.VISIBLE);
					holder.editButton.setClickable(false);
				}
				break;
		}

		return view;
	}
}
