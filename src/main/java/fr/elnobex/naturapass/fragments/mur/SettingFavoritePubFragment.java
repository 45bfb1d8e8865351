/*
 * Shows the user's favorite publications as a list read from the local FavoriteDB and lets each
 * row remove its favorite on the server. onCreateView binds the adapter to the shared values list
 * and starts a local read. When the device is online it also starts a cache sync, and the end of
 * that sync triggers a second local read. A delete goes from the row's confirmation dialog to a
 * background DELETE request. Only a 200 response removes the item from values, refills the adapter
 * and deletes it from the local database. The adapter keeps its own copy of the list after each
 * refill, so every change to values must be followed by adapter.refill to show up.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SettingFavoritePubFragment extends BaseFragment {

	public static final String TAG = "ParamFavoritePubFragment";

	private PublicationFavoriteAdapter adapter;
	private ExpandableHeightListView lstSetting;
	private FavoriteDB db;
	private TextView tvTitle;
	private String from = "";
	/**
	 * Fragment-owned backing list. The adapter starts out sharing it but holds a separate copy
	 * after the first refill.
	 */
	private ArrayList<PublicationFavorite> values;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_favorite_pub_layout, container, false);
		db = FavoriteDB.getInstance();
		// Bundle.getString returns null when the key is missing, which replaces the empty default.
		if (getArguments() != null) {
			from = getArguments().getString("from");
		}
		setupMenuBar(view, 3);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_pub_favoris);

		setupViews(view, true);

		values = new ArrayList<PublicationFavorite>();

		adapter = new PublicationFavoriteAdapter(mActivity, values);
		lstSetting.setAdapter(adapter);

		tvTitle.setTypeface(helevita_bold);

		// The first local read shows what is already stored, so the list appears offline or before
		// any sync finishes.
		new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (ConnectivityUtils.isConnected(mActivity)) {
			// The sync runs only when online; onCompleted reloads from the database so downloaded
			// or removed favorites appear. A failed sync leaves the list as the first read loaded
			// it.
			new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {

				@Override
				public void onFailed(String error) {

				}

				@Override
				public void onCompleted(int code, int downloads, int removes) {
					// Reload the list from the local database once the cache is synced
					new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		// The target level is the back-stack depth minus two, so with 4 entries returnToLevel is
		// called with 2.
		int count = mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2;
		returnToLevel(count);
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		int count = mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2;
		returnToLevel(count);
		// After returning to that level, a new FilterFragment is pushed onto content_frame as its
		// own back-stack entry.
		FilterFragment diaFragment = new FilterFragment();
		FragmentTransaction fm = mActivity.getSupportFragmentManager().beginTransaction();
		fm.add(R.id.content_frame, diaFragment, "FilterFragment");
		fm.addToBackStack(null);
		fm.commit();
	}

	/**
	 * Reads every stored favorite off the main thread and copies the result into values on the
	 * main thread. The isAdded check skips view updates once the fragment is detached. A null or
	 * empty result hides the list and leaves values as it was.
	 */
	private class GetFavoriteFromLocal extends AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected ArrayList<PublicationFavorite> doInBackground(Void... params) {
			return db.get();
		}

		@Override
		protected void onPostExecute(ArrayList<PublicationFavorite> items) {
			super.onPostExecute(items);
			if (isAdded()) {
				showProgressDialog(false);
				if (items != null && items.size() > 0) {
					values.clear();
					values.addAll(items);
					adapter.refill(values);
					lstSetting.setVisibility(View.VISIBLE);
				} else {
					lstSetting.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Deletes one favorite: the server request runs in the background, and the local list and
	 * database change on the main thread only after a 200 response.
	 */
	private class DeleteFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response;
		PublicationFavorite favorite;

		public DeleteFavoriteDoInBackground(PublicationFavorite favorite) {
			this.favorite = favorite;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			// Presetting response means onPostExecute never reads a null response if the request
			// throws before it is assigned.
			response = new WebResponse();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;

		}

		protected void onPostExecute(final Void unused) {
			if (isAdded()) {
				if (response.code == 200) {
					// refill copies the list but not its elements, so the favorite captured by the
					// row is the same object held in values and remove finds it.
					values.remove(favorite);
					adapter.refill(values);
					if (values.size() == 0) {
						lstSetting.setVisibility(View.GONE);
					}
					// The local database changes only after the server confirms, keeping the two
					// in step.
					db.delete(favorite.id);
				}
				showProgressDialog(false);
			}

		}

		/**
		 * Builds the endpoint from the favorite id; id 42 gives "v2/publications/42/favorite". A
		 * 503 closes this activity and opens MaintenanceActivity in a cleared task. Any other
		 * non-200 code shows the server's message, or a generic error when the content is empty.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "v2/publications/" + favorite.id + "/favorite";
				response = BaseWebService.getInstance().delete(url);
				switch (response.code) {
					case 200:

						break;
					case 503:
						mActivity.finish();
						Intent i = new Intent(mActivity, MaintenanceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // To clean up all activities
						startActivity(i);
						break;
					default:
						if (!TextUtils.isEmpty(response.content)) {
							showToast(response.content);
						} else {
							showToast(mActivity.getString(R.string.common_request_error));
						}
						break;

				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
		}
	}

	public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite> {
		private Context context;

		private ArrayList<PublicationFavorite> values;

		public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values) {
			// The layout id is -1 because getView inflates its own row layout.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		/**
		 * The count comes from the adapter's own list, since refill replaces it and ArrayAdapter's
		 * internal list is never updated.
		 */
		public int getCount() {
			return values.size();
		}

		public void refill(ArrayList<PublicationFavorite> items) {
			// The copy isolates the displayed rows from later edits to the caller's list until the
			// next refill.
			values = new ArrayList<PublicationFavorite>(items);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_pub_favoris_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A null entry returns the row unchanged, leaving whatever a recycled view already
			// showed.
			final PublicationFavorite favorite = values.get(position);
			if (favorite == null) {
				return convertView;
			}

			// The name is parsed as HTML so markup in publication titles renders as styled text.
			viewHolder.tvTitle.setText(Html.fromHtml(favorite.name));

			// The listener is rebound on every call, so a recycled row deletes the favorite it
			// currently displays.
			viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					CommonMethods.showConfirmMessage(mActivity, R.string.delete_publication_favoris, R.string.delete_publication_favoris_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Connectivity is checked when the user confirms, not when the
									// dialog opens.
									if (InternetConnection.isConnected(mActivity)) {
										new DeleteFavoriteDoInBackground(favorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										showToastNoNetwork();
									}
								}
							});

				}
			});

			return convertView;
		}

		@Override
		public PublicationFavorite getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			if (position >= 0 && position < values.size())
				return values.get(position);
			return null;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			RelativeLayout rlDelete;
		}
	}
}
