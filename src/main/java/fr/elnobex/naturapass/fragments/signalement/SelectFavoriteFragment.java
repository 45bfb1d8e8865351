/*
 * Lists the saved publication favourites so the user can open one for editing. onCreate takes the
 * from value from saved state or from the arguments, with FROM_MUR as the fallback. onCreateView
 * builds the list and starts GetAddressFromLocal, which reads FavoriteDB off the main thread and
 * fills the adapter only if the fragment is still added. The content area stays hidden until at
 * least one favourite has loaded. Tapping a favourite adds EditFavorisFragment on top with its id
 * and from, and the cancel button shows the publication alert for the same from.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SelectFavoriteFragment extends BaseFragment implements View.OnClickListener{

	private RelativeLayout rlContent;
	private RelativeLayout btnBack;
	private RelativeLayout btnCancel;
	private TextView tvTitle;
	private ExpandableHeightListView lstSetting;
	private ArrayList<PublicationFavorite> values;
	private PublicationFavoriteAdapter adapter;
	/**
	 * Which screen the flow started from; it defaults to FROM_MUR and is passed on to the edit
	 * screen and to the cancel alert.
	 */
	private int from = NPConstants.FROM_MUR;
	public static SelectFavoriteFragment getInstance(int from)
	{
		Bundle args = new Bundle();
		args.putInt("from", from);
		SelectFavoriteFragment fragment = new SelectFavoriteFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, and in either case a missing value falls back to
		// FROM_MUR.
		if (savedInstanceState != null)
		{
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		}
		else
		{
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.select_favorite_fragment, container, false);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_address_favoris);
		rlContent = (RelativeLayout) view.findViewById(R.id.rl_content);

		btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

		lstSetting.setExpanded(false);

		// Stays hidden until GetAddressFromLocal finds at least one favourite.
		rlContent.setVisibility(View.GONE);

		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		setupViews(view, true);

		values = new ArrayList<>();
		adapter = new PublicationFavoriteAdapter(mActivity, values);
		lstSetting.setAdapter(adapter);


		tvTitle.setTypeface(helevita_bold);

		lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped position indexes values directly, with no header offset.
				PublicationFavorite object = values.get(position);

				// The editor is added over this fragment rather than replacing it, and the
				// back-stack entry lets Back return to this list.
				FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
				transaction.addToBackStack("EditFavorisFragment");
				transaction.add(R.id.content_frame, EditFavorisFragment.getInstance(object.id, from), "EditFavorisFragment").commit();

			}
		});

		new GetAddressFromLocal(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.btn_back:
				onBackPress();
				break;
			case R.id.btn_cancel:
				// The callback passed here ignores the result.
				showAlertPublication(from, new AlertListener()
				{
					@Override
					public void finish(boolean success)
					{

					}
				});
				break;
			default:
				break;
		}

	}

	/**
	 * Shows each favourite as a star icon next to its name; refill swaps in a copy of the given
	 * list and then notifies the list.
	 */
	public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite>
	{

		private Context                      context;
		private ArrayList<PublicationFavorite> values;

		public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values)
		{
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount()
		{
			return this.values.size();
		}

		public void refill(ArrayList<PublicationFavorite> items)
		{
			this.values = new ArrayList<PublicationFavorite>(items);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.pub_favoris_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			PublicationFavorite object = values.get(position);
			if (object == null)
			{
				return convertView;
			}
			holder.ivIcon.setImageResource(R.drawable.fav_icon_star);
			holder.tvTitle.setText(object.name);

			return convertView;
		}

		class ViewHolder
		{
			ImageView ivIcon;
			RelativeLayout rlDelete;
			TextView tvTitle;
		}

		@Override
		public PublicationFavorite getItem(int position)
		{
			// An out-of-range position returns null instead of throwing.
			if(position < 0 || position >= values.size())
			{
				return null;
			}
			return values.get(position);
		}
	}
	
	
	/**
	 * Reads the favourites into tmp on a worker thread and publishes them on the main thread; tmp
	 * is created in onPreExecute, so each run starts empty.
	 */
	private class GetAddressFromLocal extends AsyncTask<Void, Void, Void>
	{
		ArrayList<PublicationFavorite> tmp;
		boolean loadFromWeb;

		public GetAddressFromLocal(boolean loadFromWeb)
		{
			this.loadFromWeb = loadFromWeb;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProgressDialog(true);
			tmp = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Any exception from the read is ignored; tmp then stays empty and the content area
			// stays hidden.
			try
			{
				// The favourites kept by the local cache, as saving one or the cache sync stored
				// them (the settings list them the same way).
				tmp.addAll(FavoriteDB.getInstance().get());
			}
			catch (Exception e)
			{

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// This guards against the fragment having been removed while the favourites were read,
			// when its views and dialog no longer apply.
			if (isAdded())
			{
				showProgressDialog(false);
				if (tmp != null && tmp.size() > 0)
				{
					// values is the list the adapter was built with; clearing it first makes a
					// reload replace the rows rather than duplicate them, and refill then gives
					// the adapter a copy.
					values.clear();
					values.addAll(tmp);
					adapter.refill(values);
					rlContent.setVisibility(View.VISIBLE);
				}
				else
				{
					rlContent.setVisibility(View.GONE);
				}

			}

		}
	}
}
