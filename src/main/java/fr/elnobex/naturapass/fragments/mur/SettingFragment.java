/*
 * Shows the wall section's settings menu: a fixed list of six entries with an icon and a label,
 * each opening a sub-settings fragment on top of content_frame. getSettings builds the entries,
 * and SettingAdapter renders them, loading each icon through imageLoader with the rounded display
 * options. The item click listener maps the list position to the fragment to open. The menu bar
 * callbacks leave this screen through onBackPress before opening the wall or the filter fragment.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment {

	private SettingAdapter settingAdapter;
	private ArrayList<Setting> settings;
	private ExpandableHeightListView lstSetting;
	private TextView tvTitle;
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
		setupMenuBar(view, 3);
		// The action bar is shown and the toolbar background and title are set only when the bar
		// is hidden.
		if (!mActivity.getSupportActionBar().isShowing()) {
			mActivity.getSupportActionBar().show();
			setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
		}
		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_setting);
		lstSetting.setExpanded(true);
		// The corner radius is half the icon dimension. With an 80 px dimension the radius is 40,
		// so a square icon renders as a circle.
		int round = (int) (mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2);

		// One placeholder covers loading, an empty URI and failure. Icons are cached in memory and
		// on disk, and RGB_565 stores 2 bytes per pixel.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(round))
				.showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		settings = getSettings();
		settingAdapter = new SettingAdapter(mActivity, settings);
		lstSetting.setAdapter(settingAdapter);
		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);

		lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentTransaction fm = mActivity.getSupportFragmentManager().beginTransaction();
				// The click is dispatched on list position, not Setting.id, so this order must
				// match the order in getSettings.
				switch (position) {
					case 0:
						fm.add(R.id.content_frame, new SettingPublicationFragment(), "SettingPublicationFragment");
						fm.addToBackStack(null);
						fm.commit();
						break;
					case 1:
						fm.add(R.id.content_frame, new SettingEmailFragment(), "SettingEmailFragment");
						fm.addToBackStack(null);
						fm.commit();
						break;
					case 2:
						fm.add(R.id.content_frame, new SettingPhoneFragment(), "SettingPhoneFragment");
						fm.addToBackStack(null);
						fm.commit();
						break;
					case 3:
						fm.add(R.id.content_frame, new SettingAdressFragment(), "SettingAdressFragment");
						fm.addToBackStack("SettingAdressFragment");
						fm.commit();
						break;
					case 4:
						fm.add(R.id.content_frame, new SettingFavoritePubFragment(), SettingFavoritePubFragment.TAG);
						fm.addToBackStack(SettingFavoritePubFragment.TAG);
						fm.commit();
						break;
					case 5:
						fm.add(R.id.content_frame, new SettingBlacklistFragment(), "SettingBlacklistFragment");
						fm.addToBackStack("SettingBlacklistFragment");
						fm.commit();
						break;

					default:
						break;
				}
			}
		});
		return view;

	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();

		// This screen is popped first. If fewer than two back-stack entries remain afterwards, for
		// example one, a new MurFragment is added.
		onBackPress();

		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		if (fragmentManager != null && fragmentManager.getBackStackEntryCount() < 2) {
			MurFragment murFragment = new MurFragment();
			FragmentTransaction fm = mActivity.getSupportFragmentManager().beginTransaction();
			fm.add(R.id.content_frame, murFragment, "FilterFragment");
			fm.addToBackStack(null);
			fm.commit();
		}
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		// This screen is popped before the filter fragment is pushed, so the filter opens in its
		// place.
		onBackPress();

		FilterFragment diaFragment = new FilterFragment();
		FragmentTransaction fm = mActivity.getSupportFragmentManager().beginTransaction();
		fm.add(R.id.content_frame, diaFragment, "FilterFragment");
		fm.addToBackStack(null);
		fm.commit();

	}

	public class SettingAdapter extends ArrayAdapter<Setting> {
		private Context context;
		private ArrayList<Setting> values;

		public SettingAdapter(Context context, ArrayList<Setting> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.ivIcon.setVisibility(View.VISIBLE);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Setting setting = values.get(position);
			imageLoader.displayImage(setting.imagePath, viewHolder.ivIcon, options);
			viewHolder.tvTitle.setText(setting.name);
			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
		}
	}

	/**
	 * Entries are created in display order, with ids equal to their positions 0 through 5.
	 */
	public ArrayList<Setting> getSettings() {
		ArrayList<Setting> values = new ArrayList<Setting>();
		values.add(new Setting(0, mActivity.getResources().getString(R.string.pub_setting_pub), "drawable://" + R.drawable.ic_setting_publication));
		values.add(new Setting(1, mActivity.getResources().getString(R.string.pub_setting_email), "drawable://" + R.drawable.ic_setting_email));
		values.add(new Setting(2, mActivity.getResources().getString(R.string.pub_setting_smartphones), "drawable://" + R.drawable.ic_setting_smartphone));
		values.add(new Setting(3, mActivity.getResources().getString(R.string.pub_setting_adresses), "drawable://" + R.drawable.ic_setting_adresses));
		values.add(new Setting(4, mActivity.getResources().getString(R.string.param_mes_publications_favorites), "drawable://" + R.drawable.ic_setting_favorites));
		values.add(new Setting(5, mActivity.getResources().getString(R.string.setting_blacklist_title), "drawable://" + R.drawable.ic_setting_blacklist));
		return values;
	}

	/**
	 * Plain holder for one menu entry. Its id mirrors the list position, but click handling reads
	 * the position directly.
	 */
	class Setting {
		public int id;
		public String name, imagePath;

		public Setting(int id, String name, String imagePath) {
			this.id = id;
			this.name = name;
			this.imagePath = imagePath;
		}
	}
}
