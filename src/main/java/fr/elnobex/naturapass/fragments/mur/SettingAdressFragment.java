/*
 * Shows the user's favorite addresses from AddressDB and lets the user delete each one through the
 * web service. The list is read from the store as soon as the view is built. When a connection
 * exists, it is read again after GetCacheDataInBackground has synced the favorite addresses, so
 * the rows always come from the store. A delete confirmed in a row's dialog runs
 * DeleteAddressDoInBackground, and only a 200 reply removes the row from values and from the
 * store. Both tasks and the adapter share values and adapter.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

/**
 * Lists the user's favorite addresses (the places the map and the publications can be centred
 * on). Rows come from the local AddressDB, synced with the server when online, and each row can be
 * removed through the web service.
 */
public class SettingAdressFragment extends BaseFragment {

	private AddressAdapter adapter;
	private ExpandableHeightListView lstAddress;
	private TextView tvTitle, tvNoData;
	private AddressDB db;
	/**
	 * Backing list of the adapter; every change is followed by notifyDataSetChanged and an update
	 * of the empty-text visibility.
	 */
	private ArrayList<AddressFavorite> values = new ArrayList<AddressFavorite>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_address_layout, container, false);
		// The store is held in a field because the local read task and the delete task both use
		// it.
		db = AddressDB.getInstance();
		setupMenuBar(view, 3);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		tvNoData = (TextView) view.findViewById(R.id.no_data);
		lstAddress = (ExpandableHeightListView) view.findViewById(R.id.lst_address_favoris);
		lstAddress.setExpanded(true);
		tvTitle.setText(R.string.pub_setting_adresses);
		tvNoData.setVisibility(View.GONE);

		adapter = new AddressAdapter(mActivity, values);
		lstAddress.setAdapter(adapter);

		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);

		// The local copy is shown at once, and again once the cache is synced with the server
		new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The sync runs only when online. Its onFailed does nothing, so a failed sync leaves the
		// local copy on screen.
		if (ConnectivityUtils.isConnected(mActivity)) {
			new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITEADDRESS, new GetCacheDataInBackground.GetDataListener() {
				@Override
				public void onFailed(String error) {
				}

				@Override
				public void onCompleted(int code, int downloads, int removes) {
					// The second read is skipped if the fragment has been detached by the time the
					// sync ends.
					if (isAdded()) {
						new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		// Returns to the level two below the current back stack count, e.g. level 3 when the stack
		// holds 5 entries.
		returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		// Same return as callMurFragment, then the filter screen is added on top with its own back
		// stack entry.
		returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, new FilterFragment(), "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Reads every stored favorite off the main thread and replaces values with the result; a null
	 * result shows an empty list with the empty text.
	 */
	private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected ArrayList<AddressFavorite> doInBackground(Void... params) {
			return db.get();
		}

		@Override
		protected void onPostExecute(ArrayList<AddressFavorite> items) {
			if (isAdded()) {
				showProgressDialog(false);
				values.clear();
				if (items != null) {
					values.addAll(items);
				}
				adapter.notifyDataSetChanged();
				tvNoData.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** Deletes one address on the server; the list and the database change once it is done. */
	private class DeleteAddressDoInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private AddressFavorite address;

		public DeleteAddressDoInBackground(AddressFavorite address) {
			this.address = address;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The address id is the last path segment of the DELETE request.
				response = BaseWebService.getInstance().delete("v2/users/addresses/" + address.id);
				switch (response.code) {
					case 200:
						break;
					case 503:
						mActivity.finish();
						Intent i = new Intent(mActivity, MaintenanceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						break;
					// Any other code shows the server's text, or a generic request error when the
					// body is empty, and the row stays.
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
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				// Only a 200 reply changes local state. The row leaves values as the same object
				// it was bound to, then the store row is deleted by id.
				if (response.code == 200) {
					values.remove(address);
					adapter.notifyDataSetChanged();
					db.delete(address.id);
					tvNoData.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
				}
				showProgressDialog(false);
			}
		}
	}

	/**
	 * Each row shows the title, or the raw address when the title is empty, and a delete button
	 * that asks for confirmation first.
	 */
	public class AddressAdapter extends ArrayAdapter<AddressFavorite> {
		private Context context;

		public AddressAdapter(Context context, ArrayList<AddressFavorite> values) {
			// The resource id is -1 because getView inflates every row itself, so the adapter
			// never uses a layout resource.
			super(context, -1, values);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_pub_favoris_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// final so that the listeners below capture this row's address. The listener is set
			// again on each bind, so a recycled row deletes the item it currently shows.
			final AddressFavorite address = getItem(position);
			holder.ivIcon.setImageResource(R.drawable.mur_st_ic_adresses);
			holder.tvTitle.setText(TextUtils.isEmpty(address.title) ? address.address : address.title);
			holder.rlDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonMethods.showConfirmMessage(mActivity, R.string.delete_address_favoris, R.string.delete_address_favoris_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The connection is checked when the user confirms, not when
									// the list is drawn.
									if (InternetConnection.isConnected(mActivity)) {
										new DeleteAddressDoInBackground(address).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										showToastNoNetwork();
									}
								}
							});
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			RelativeLayout rlDelete;
		}
	}
}
