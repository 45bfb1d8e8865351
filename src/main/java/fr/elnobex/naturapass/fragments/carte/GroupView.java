/*
 * Shows map-screen details for one or more groups inside a horizontal LinearLayout built for a
 * MainActivity. The constructor loads the image options and two typefaces, then inflates
 * group_map_view and keeps references to its child views. display() then fills either a single
 * detail panel (one_item) or a list panel (more_items). The list is filled one row at a time by a
 * background task that posts one index every 50 ms, and each row is built on the UI thread by
 * addViewToLayout(). Tapping the single panel opens the group wall fragment, while tapping a list
 * row opens the agenda info fragment, both added over R.id.content_frame.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

public class GroupView extends LinearLayout {

	/**
	 * Used for string resources, asset fonts and the support fragment manager that the click
	 * handlers use to push fragments.
	 */
	private MainActivity mActivity;
	private TextView members_tv, desc_tv, share_tv, username_tv;
	private LinearLayout more_items, enter_group_layout;
	private RelativeLayout one_item;
	private ImageView profile_image;

	protected ImageLoader imageLoader;
	private DisplayImageOptions options;

	private Typeface helevita_regular, helevita_bold;

	private ArrayList<MesGroupItem> groupList;
	public GroupView(MainActivity mActivity) {
		super(mActivity);
		this.mActivity = mActivity;

		//#region image loader
		imageLoader = ImageLoader.getInstance();
		// These options show empty_photo while loading, for an empty URI and on failure, and cache
		// in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4, with no alpha
		// channel.
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		//#endregion

		//#region fonts		
		helevita_regular = Typeface.createFromAsset(this.mActivity.getAssets(), "HelveticaNeue-Roman.otf");
		// Both fonts must be loaded before addView(getView()) below, because getView() applies
		// helevita_regular through overrideFonts() and helevita_bold to the username.
		helevita_bold = Typeface.createFromAsset(this.mActivity.getAssets(), "helveticaneue-bold-webfont.ttf");
		//#endregion

		addView(getView());
	}

	/**
	 * Caches the child views in fields that display() writes to later. Regular font goes on every
	 * TextView first and the bold title is set afterwards, so swapping these two steps would leave
	 * the title regular.
	 */
	public View getView() {
		View view = inflate(mActivity, R.layout.group_map_view, null);

		members_tv = (TextView) view.findViewById(R.id.members_tv);
		username_tv = (TextView) view.findViewById(R.id.username_tv);

		desc_tv = (TextView) view.findViewById(R.id.desc_tv);
		one_item = (RelativeLayout) view.findViewById(R.id.one_item);
		more_items = (LinearLayout) view.findViewById(R.id.more_items);
		share_tv = (TextView) view.findViewById(R.id.share_tv);

		profile_image = (ImageView) view.findViewById(R.id.profile_image);
		enter_group_layout = (LinearLayout) view.findViewById(R.id.enter_group_layout);

		overrideFonts(view);

		username_tv.setTypeface(helevita_bold);

		return view;
	}

	public void display(ArrayList<MesGroupItem> groupList) {
		// The task's onProgressUpdate reads this field when each row is posted, so it sees
		// whatever list was last passed here.
		this.groupList = groupList;
		// A null list changes nothing, and an empty list matches neither branch, so both panels
		// keep their current visibility.
		if (this.groupList != null) {
			int nbItems = this.groupList.size();
			//#region display list info
			if (nbItems == 1) {
				one_item.setVisibility(View.VISIBLE);
				more_items.setVisibility(View.GONE);
				final MesGroupItem groupItem = this.groupList.get(0);
				// A name that is the literal text "null" counts as missing and shows as an empty
				// string.
				if (!TextUtils.isEmpty(groupItem.getGroupName()) && !(groupItem.getGroupName()).equals("null")) {
					this.username_tv.setText(groupItem.getGroupName());
				} else {
					this.username_tv.setText("");
				}
				if (!TextUtils.isEmpty(groupItem.getDesc())) {
					this.desc_tv.setText(groupItem.getDesc());
				} else {
					this.desc_tv.setText("");
				}
				// Only access values 0, 1 and 2 set a label; any other value leaves share_tv with
				// its previous text.
				if (groupItem.getAccess() == 0){
					this.share_tv.setText(mActivity.getString(R.string.mes_private));
				}
				else if (groupItem.getAccess() == 1){
					this.share_tv.setText(mActivity.getString(R.string.mes_semi_private));
				}
				else if (groupItem.getAccess() == 2){
					this.share_tv.setText(mActivity.getString(R.string.mes_public));
				}
				// Only counts above 1 use the plural label, so 0 and 1 both get the singular one,
				// for example "0 " followed by member_single.
				if (groupItem.getNbSubscribers() > 1){
					this.members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
				}
				else {
					this.members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));
				}
				// The image URL is the service's base image URL with the photo path appended.
				String strGroupProfileImage = BaseWebService.getBaseImageUrl() + groupItem.getPhoto();
				if (!TextUtils.isEmpty(strGroupProfileImage) && !strGroupProfileImage.equals("null")) {
					imageLoader.displayImage(strGroupProfileImage, profile_image, options);
				}
				// Setting a new listener replaces the previous one, so after repeated calls only
				// the last group displayed is opened.
				enter_group_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundleGroup = new Bundle();
						// GroupMurFragment receives the group id, the source tag "MesGroup",
						// whether the user's subscriber access equals ADMIN_ACCESS, and the group
						// itself as a Parcelable.
						bundleGroup.putInt("groupID", groupItem.getGroupID());
						bundleGroup.putString("from", "MesGroup");
						if (groupItem != null) {
							bundleGroup.putBoolean("isAdmin", groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
							bundleGroup.putParcelable("groupObject", groupItem);
						}
						final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
						GroupMurFragment murFragment = new GroupMurFragment();
						murFragment.setArguments(bundleGroup);
						// The fragment is added on top of content_frame, not swapped in, and is
						// recorded on the back stack under the same tag, so Back removes it and
						// shows the map again.
						fragmentTransaction.addToBackStack("GroupMurFragment");
						fragmentTransaction.add(R.id.content_frame, murFragment, "GroupMurFragment").commit();
					}
				});
				//#endregion
			} else if (nbItems > 1) {
				one_item.setVisibility(View.GONE);
				more_items.setVisibility(View.VISIBLE);

				// The task receives only the size; the items themselves are read from groupList as
				// each index is posted.
				new AddViewToLayout(nbItems).execute();
			}
		}
	}
	/**
	 * doInBackground only publishes the indices 0 to size-1 with a 50 ms pause between them,
	 * because views may only be built in onProgressUpdate on the UI thread. For example, with 3
	 * groups the rows appear at about 0, 50 and 100 ms.
	 */
	class AddViewToLayout extends AsyncTask<Void, Integer, Void> {

		private int size;

		public AddViewToLayout(int size){
			super();
			this.size = size;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < size; i++){
				publishProgress(i);
				try {
					// An interrupted sleep is printed and the loop goes on to the next index.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try{
				// The index is checked against the list's size at update time, null items are
				// skipped, and any exception is logged so that one bad row does not stop the rest.
				if (values[0] < groupList.size()){
					final MesGroupItem mesGroupeItem = groupList.get(values[0]);
					if (mesGroupeItem != null){
						addViewToLayout(mesGroupeItem);
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
				Logger.d(this.getClass().getName(), "Dislay-error", e);
			}

		}
	}
	/**
	 * Builds one list row from group_view_item and appends it to more_items. Fonts are set per
	 * field because overrideFonts() is not run on these rows.
	 */
	public void addViewToLayout(final MesGroupItem mesGroupeItem){
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.group_view_item, null);

		TextView group_tv = (TextView) view.findViewById(R.id.group_tv);
		TextView sub_desc_tv = (TextView) view.findViewById(R.id.desc_tv);
		TextView members = (TextView) view.findViewById(R.id.members_tv);
		TextView share_tv = (TextView) view.findViewById(R.id.share_tv);

		sub_desc_tv.setTypeface(helevita_regular);
		members.setTypeface(helevita_regular);
		share_tv.setTypeface(helevita_regular);
		group_tv.setTypeface(helevita_bold);

		if (!TextUtils.isEmpty(mesGroupeItem.getGroupName()) && !(mesGroupeItem.getGroupName()).equals("null")) {
			group_tv.setText(mesGroupeItem.getGroupName());
		} else {
			group_tv.setText("");
		}
		// Access values other than 0, 1 and 2 leave the layout's default text in share_tv.
		switch (mesGroupeItem.getAccess()){
			case 0:
				share_tv.setText(mActivity.getString(R.string.mes_private));
				break;
			case 1:
				share_tv.setText(mActivity.getString(R.string.mes_semi_private));
				break;
			case 2:
				share_tv.setText(mActivity.getString(R.string.mes_public));
				break;
		}
		if (mesGroupeItem.getNbSubscribers() > 1){
			members.setText(mesGroupeItem.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
		}
		else {
			members.setText(mesGroupeItem.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));
		}
		// On this path a description that is the literal text "null" also counts as empty.
		if (!TextUtils.isEmpty(mesGroupeItem.getDesc()) && !(mesGroupeItem.getDesc()).equals("null")) {
			sub_desc_tv.setText(mesGroupeItem.getDesc());
		} else {
			sub_desc_tv.setText("");
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's group is passed with a null second argument, and the fragment is added
				// over content_frame with an untagged back-stack entry.
				ShowAgendaInfoFragment showAgendaInfoFragment = ShowAgendaInfoFragment.getInstance(mesGroupeItem, null);
				FragmentTransaction fTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				fTransaction.addToBackStack(null);
				fTransaction.add(R.id.content_frame, showAgendaInfoFragment, "ShowAgendaInfoFragment").commit();
			}

		});
		more_items.addView(view);

	}
	/**
	 * Override fonts
	 */
	public void overrideFonts(final View v) {
		// Recurses depth first through every ViewGroup and gives each TextView leaf the regular
		// font. EditText and Button extend TextView, so they also get it through that branch.
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(helevita_regular);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(helevita_regular);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(helevita_regular);
			}
		} catch (Exception e) {
			// A failure stops the walk, and the views already visited keep their new font.
			Logger.e(this.getClass().getName(), "", e);
		}
	}
}
