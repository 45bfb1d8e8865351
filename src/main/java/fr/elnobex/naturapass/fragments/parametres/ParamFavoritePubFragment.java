/*
 * Lists the favourite publications held in values through PublicationFavoriteAdapter.
 * GetFavoriteFromLocal reads FavoriteDB off the main thread. It runs once straight away and, when
 * online, again after GetCacheDataInBackground has synced the FAVORITE cache type. A row's delete
 * button asks for confirmation; DeleteFavoriteDoInBackground then removes the favourite on the
 * server and, only on a 200 answer, from values and from the database. Tab clicks first return to
 * MyProfileListFragment and then stack the chosen tab's screen there.
 */
package fr.elnobex.naturapass.fragments.parametres;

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
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

/**
 * The publications the user marked as favourite, opened from the favourites tab. Rows come from
 * the local FavoriteDB, synced with the server when online, and each row can be removed through
 * the web service.
 */
public class ParamFavoritePubFragment extends ParamBaseFragment {

    private PublicationFavoriteAdapter adapter;
    private ExpandableHeightListView lstSetting;
    private FavoriteDB db;
    private TextView tvTitle;
    /**
     * Created in onCreateView before the adapter that shares it, and refilled in place from then
     * on.
     */
    private ArrayList<PublicationFavorite> values;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_favorite_pub_layout, container, false);
        db = FavoriteDB.getInstance();
        // Index 4 selects the favourites tab. That tab then has no listener, so callParamAddress
        // is not overridden here.
        setupMenuBar(view, 4);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_pub_favoris);
        lstSetting.setExpanded(true);

        setupViews(view, true);

        // values must exist before the adapter is built on it and before GetFavoriteFromLocal
        // fills it.
        values = new ArrayList<PublicationFavorite>();
        adapter = new PublicationFavoriteAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);

        tvTitle.setTypeface(helevita_bold);

        // The local copy is shown at once, and again once the cache is synced with the server
        new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {

                @Override
                public void onFailed(String error) {
                }

                @Override
                public void onCompleted(int code, int downloads, int removes) {
                    // The list is reloaded only while attached, since the sync can finish after
                    // the user has left.
                    if (isAdded()) {
                        new GetFavoriteFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    private class GetFavoriteFromLocal extends AsyncTask<Void, Void, ArrayList<PublicationFavorite>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<PublicationFavorite> doInBackground(Void... params) {
            // db.get may return null, which onPostExecute handles together with an empty result.
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<PublicationFavorite> items) {
            super.onPostExecute(items);
            if (isAdded()) {
                showProgressDialog(false);
                // A null or empty read hides the list and leaves values as they were. A non-empty
                // read replaces the contents of values and shows the list again.
                if (items != null && items.size() > 0) {
                    values.clear();
                    values.addAll(items);
                    adapter.notifyDataSetChanged();
                    lstSetting.setVisibility(View.VISIBLE);
                } else {
                    lstSetting.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Deletes one favourite on the server; the list and the database change once it is done. */
    private class DeleteFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        PublicationFavorite favorite;

        public DeleteFavoriteDoInBackground(PublicationFavorite favorite) {
            this.favorite = favorite;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh response is set here, so onPostExecute has one to read even if the request
            // throws.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The favourite's id forms the path: an id of 7 sends a delete to
                // "v2/publications/7/favorite".
                response = BaseWebService.getInstance().delete("v2/publications/" + favorite.id + "/favorite");
                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        // On 503 the activity is finished and MaintenanceActivity opens in a new
                        // task, with the old task cleared.
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    default:
                        // Any other code shows the server's message if it sent one, otherwise a
                        // generic request error.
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
                // Nothing changes locally unless the server answered 200, so a failed delete keeps
                // the row on screen and in the database.
                if (response.code == 200) {
                    // remove finds the row with equals. The favourite here is the very object the
                    // adapter took from this list.
                    values.remove(favorite);
                    adapter.notifyDataSetChanged();
                    // The list is hidden once its last favourite is removed, as an empty read
                    // would leave it.
                    if (values.size() == 0) {
                        lstSetting.setVisibility(View.GONE);
                    }
                    // The database row goes only after the server has confirmed, so a later local
                    // read agrees with the screen.
                    db.delete(favorite.id);
                }
                // The dialog is hidden whatever the answer, but only while the fragment is
                // attached.
                showProgressDialog(false);
            }
        }
    }

    public class PublicationFavoriteAdapter extends ArrayAdapter<PublicationFavorite> {
        private Context context;

        public PublicationFavoriteAdapter(Context context, ArrayList<PublicationFavorite> values) {
            // No layout id is given to the parent class, because getView inflates
            // param_favorite_row itself.
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are looked up once per inflated row and kept in its tag; a recycled row takes
            // them back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_favorite_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final PublicationFavorite favorite = getItem(position);
            viewHolder.ivIcon.setImageResource(R.drawable.fav_icon_star);
            // The name is parsed as HTML, so its tags and entities become styled text instead of
            // showing raw.
            viewHolder.tvTitle.setText(Html.fromHtml(favorite.name));
            // The listener is set again on each bind, because a recycled row now shows another
            // favourite and its click must delete that one.
            viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonMethods.showConfirmMessage(mActivity, R.string.delete_publication_favoris, R.string.delete_publication_favoris_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connectivity is checked when the user confirms, not when the
                                    // row was drawn.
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

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
            RelativeLayout rlDelete;
        }
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // The profile tab is the root screen itself, so nothing is stacked after returning to it.
        mActivity.returnFragmentByName("MyProfileListFragment");
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fragment = new ParamPublicationFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "ParamPublicationFragment");
        // After returning to the root, the publication screen is stacked with an unnamed
        // back-stack entry, unlike the e-mail and smartphone screens below.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fragment = new GeneralEmailFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "GeneralEmailFragment");
        // The back-stack entry takes the tag as its name, so the stack can be popped back to it by
        // that name.
        transaction.addToBackStack("GeneralEmailFragment");
        transaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
        transaction.addToBackStack("GeneralSmartPhoneFragment");
        transaction.commit();
    }
}
