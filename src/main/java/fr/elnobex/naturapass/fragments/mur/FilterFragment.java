/*
 * Lets the user choose which share codes the wall shows and whether that filter applies at all,
 * then hands the choice to the wall through preferences. onCreateView loads the saved comma-joined
 * codes into selected. Taps on the list toggle codes in and out of that list, and the adapter
 * redraws each row from selected and from the switch state. The confirm button writes both
 * preferences and the change flag, then callMurFragment leaves this screen and adds a wall only
 * when the back stack is short.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The wall's filter: which publications the wall shows, by who shares them (mine, my friends',
 * the members'). The choice is kept in the preferences (TMP_FILTER_MUR_ENABLED and
 * TMP_FILTER_MUR_VALUE, the share codes joined by commas) and read by MurFragment, which reloads
 * when FILTER_DATA_CHANGE is set.
 */
public class FilterFragment extends BaseFragment {

	/** Share codes of the rows, in the order of the array mur_filter_share. */
	private static final String[] SHARE_VALUES = { "0", "1", "3" };

	private TextView tvTitle, tvValider;
	private SwitchButton swFilter;
	private ExpandableHeightListView lstFilter;
	private RelativeLayout rlValider;
	private FilterAdapter adapter;
	/**
	 * Codes currently ticked, as strings. The click listener, the adapter and the confirm handler
	 * all share this list. It is written back only on confirm, so leaving the screen any other way
	 * drops the edits, and the next onCreateView reloads the saved ones.
	 */
	private ArrayList<String> selected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_filter_fragment, container, false);
		setupMenuBar(view, 2);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		swFilter = (SwitchButton) view.findViewById(R.id.filter_switch);
		lstFilter = (ExpandableHeightListView) view.findViewById(R.id.lst_filter);
		rlValider = (RelativeLayout) view.findViewById(R.id.rl_valider);
		tvValider = (TextView) view.findViewById(R.id.valider_tv);
		lstFilter.setExpanded(true);
		tvTitle.setText(R.string.mur_filter_title);

		selected = new ArrayList<String>();
		// A stored value such as "0,3" becomes the entries "0" and "3". With nothing stored, the
		// default is empty and selected stays empty.
		String value = PreferenceUtils.getString(PreferenceUtils.TMP_FILTER_MUR_VALUE, "", mActivity);
		if (!TextUtils.isEmpty(value)) {
			selected.addAll(Arrays.asList(value.split(",")));
		}
		// The switch is restored before its listener is attached, so this setChecked fires no
		// onCheckedChanged. That matters because the listener calls adapter, which is only
		// assigned further down.
		swFilter.setChecked(PreferenceUtils.getBoolean(PreferenceUtils.TMP_FILTER_MUR_ENABLED, false, mActivity));
		lstFilter.setEnabled(swFilter.isChecked());
		swFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				lstFilter.setEnabled(isChecked);
				// Redraws every row so getView applies the full or the 0.4 alpha that matches the
				// new switch state.
				adapter.notifyDataSetChanged();
			}
		});

		adapter = new FilterAdapter(mActivity, Arrays.asList(mActivity.getResources().getStringArray(R.array.mur_filter_share)));
		lstFilter.setAdapter(adapter);
		lstFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes SHARE_VALUES, so the string array must keep the same
				// three rows in the same order; for example, position 2 maps to code "3".
				String share = SHARE_VALUES[position];
				if (selected.contains(share)) {
					selected.remove(share);
				} else {
					selected.add(share);
				}
				adapter.notifyDataSetChanged();
			}
		});

		rlValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A filter on with nothing ticked would empty the wall, so it is saved as off
				boolean enabled = swFilter.isChecked() && selected.size() > 0;
				// The codes are saved even when the filter ends up off, so the ticks come back
				// next time. An empty selection is joined to an empty string.
				PreferenceUtils.saveBoolean(PreferenceUtils.TMP_FILTER_MUR_ENABLED, enabled, mActivity);
				PreferenceUtils.saveString(PreferenceUtils.TMP_FILTER_MUR_VALUE, TextUtils.join(",", selected), mActivity);
				// MurFragment.onResume reads this flag, clears it and reloads its first page with
				// the new sharing parameter.
				PreferenceUtils.saveBoolean(PreferenceUtils.FILTER_DATA_CHANGE, true, mActivity);
				callMurFragment();
			}
		});

		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);
		tvValider.setTypeface(helevita_bold);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		// The filter is left first; a wall is added only when none is left under it.
		onBackPress();

		// After the pop, a count of 2 or more means a wall is relied on to be left underneath and
		// to pick up FILTER_DATA_CHANGE on resume; below 2, a fresh MurFragment is added and loads
		// with the saved filter.
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() < 2) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.content_frame, new MurFragment(), "MurFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void callSettingFragment() {
		// Leaves the filter like callMurFragment does, then puts SettingFragment on top with its
		// own back-stack entry, without checking the stack count.
		super.callSettingFragment();
		onBackPress();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, new SettingFragment(), "SettingFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/** The share rows, each ticked when its code is selected; greyed while the filter is off. */
	public class FilterAdapter extends ArrayAdapter<String> {
		private Context context;

		public FilterAdapter(Context context, List<String> values) {
			// The resource id -1 is never used, because getView inflates mur_filter_row itself.
			super(context, -1, values);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_filter_row, parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.check);
				holder.tvTitle.setTypeface(roboto_condensed);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvTitle.setText(getItem(position));
			// The tick is chosen by the row's share code rather than its label, so it follows the
			// toggles made in the item listener once notifyDataSetChanged runs.
			holder.ivCheck.setImageResource(selected.contains(SHARE_VALUES[position]) ? R.drawable.check_active : R.drawable.check);
			// Rows fade to 0.4 while the switch is off. lstFilter is disabled at the same time, so
			// the faded rows cannot be toggled.
			convertView.setAlpha(swFilter.isChecked() ? 1f : 0.4f);
			return convertView;
		}

		class ViewHolder {
			TextView tvTitle;
			ImageView ivCheck;
		}
	}
}
