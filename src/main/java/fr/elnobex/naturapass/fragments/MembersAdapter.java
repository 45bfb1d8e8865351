/*
 * Shows a list of members in a RecyclerView, each row with the member's name and a rounded profile
 * photo, and lets the user send a friend request by tapping the row's add area. The adapter keeps
 * the caller's list itself, so the owner fills that list and then calls notifyDataSetChanged. A
 * tap checks connectivity and then starts an AsyncTask. The task shows a blocking progress dialog,
 * posts the request on a worker thread, and on a 200 response shows an alert. The alert's button
 * marks the member as a friend and redraws the list.
 */
package fr.elnobex.naturapass.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONObject;

public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {

    private Typeface helevita_condensed;

    private Typeface helevita_boldcondensed;

    /**
     * The caller's list itself, not a copy, so items the owner adds appear after a
     * notifyDataSetChanged call.
     */
    private ArrayList<TousLesMembers> values;

    /**
     * Compared with NPConstants.FROM_GROUP and FROM_CHASSE to pick the add icon; any other value
     * leaves the icon set by the layout.
     */
    private int from = 0;

    private MainActivity mActivity;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * Created on the first showProgressDialog(true) call and reused for every later request from
     * this adapter.
     */
    private ProgressDialog mProgressDialog;

    public MembersAdapter(MainActivity context, ArrayList<TousLesMembers> values, int from) {

        this.from = from;
        this.values = values;
        this.mActivity = context;
        imageLoader = ImageLoader.getInstance();


        // Loading, empty-URL and failure states all show the same placeholder. Images are cached
        // in memory and on disk, and RGB_565 uses 2 bytes per pixel. The corner radius is half the
        // small profile size, cast to int before the division: a 49.5px dimension becomes 49,
        // giving radius 24, so a square image shows as a circle.
        this.options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.profile_noimg_new) // resource or drawable
                .showImageOnFail(R.drawable.profile_noimg_new) // resource or drawable
                .showImageOnLoading(R.drawable.profile_noimg_new)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer((int) context.getResources().getDimension(R.dimen.profile_image_small) / 2))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Fonts are loaded from assets once per adapter rather than once per row.
        helevita_boldcondensed = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd-BdCn.otf");
        helevita_condensed = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd-LtCn.otf");
    }

    @Override
    public MembersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.members_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener below captures this row's member; the listener is replaced
        // on every bind, so a recycled view never keeps an earlier member.
        final TousLesMembers members = values.get(position);
        holder.username_tv.setText(members.getUserFullName());
        // The photo path is appended to the base image URL; resetViewBeforeLoading clears the old
        // image a recycled view may still hold.
        imageLoader.displayImage(BaseWebService.getBaseImageUrl() + members.getUserPhoto(), holder.userImage, options, new SimpleImageLoadingListener());
        holder.progressBar.setVisibility(View.GONE);
        switch (from) {
            case NPConstants.FROM_GROUP:
                holder.ivAddIcon.setImageResource(R.drawable.group_ic_add_friend);
                break;
            case NPConstants.FROM_CHASSE:
                holder.ivAddIcon.setImageResource(R.drawable.chasse_ic_add_friend);
                break;
            default:
                break;
        }
        holder.ivAddIcon.setVisibility(View.GONE);
        holder.ajouter_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, only a short toast is shown and no request is sent.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // A new task is created for each tap because an AsyncTask instance can be
                    // executed only once.
                    new AddFriendDoInBackground(members.getUserId(), members).execute();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Passing true shows the dialog, creating it once as non-cancelable so the back key cannot
     * close it. Passing false dismisses it only if it is showing. Any exception, such as showing
     * it over a finishing activity, is logged instead of thrown.
     */
    public void showProgressDialog(boolean showProgress) {
        try {
            if (showProgress) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                // Set after show() so the custom layout replaces the content the dialog builds
                // when it is first shown.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);

            } else {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    // inner class to hold a reference to each item of RecyclerView
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView userImage, ivAddIcon;
        public TextView username_tv;
        public RelativeLayout ajouter_layout;
        public ProgressBar progressBar;

        /**
         * Each child view is looked up once here so binding avoids repeated findViewById calls.
         * The holder is an inner class, which lets it reach the adapter's light condensed
         * typeface.
         */
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            view = itemLayoutView;
            userImage = (ImageView) itemLayoutView.findViewById(R.id.user_profile_image);
            progressBar = (ProgressBar) itemLayoutView.findViewById(R.id.progressBar);
            ajouter_layout = (RelativeLayout) itemLayoutView.findViewById(R.id.ajouter_layout);
            username_tv = (TextView) itemLayoutView.findViewById(R.id.username_tv);
            ivAddIcon = (ImageView) itemLayoutView.findViewById(R.id.add_icon);
            username_tv.setTypeface(helevita_condensed);
        }
    }

    /**
     * Sends one friend request for one member. onPreExecute and onPostExecute run on the UI
     * thread, and doInBackground runs on a worker thread.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private String userID = "";
        private WebResponse response;
        private TousLesMembers members;

        public AddFriendDoInBackground(String userID, TousLesMembers members) {
            this.userID = userID;
            this.members = members;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // Preset to 400 so that, if the request throws before assigning a response,
            // onPostExecute sees a non-200 code and skips the alert.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showProgressDialog(false);
            // The alert is shown only when the request succeeded. Only the alert's button marks the
            // member as a friend and redraws the list.
            if (response == null || response.code != 200) {
                return;
            }
            CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    members.setFriend(true);
                    notifyDataSetChanged();
                }
            });
        }

        public void getWebserviceDetails() {
            try {
                // Built as users_url/userID/friendship_url/ask_url from string resources; for
                // userID 42 the user segment is "/42/". The JSON body is {"type":"1"}.
                String url = mActivity.getString(R.string.users_url) + "/" + userID + "/" + mActivity.getString(R.string.friendship_url) + "/" + mActivity.getString(R.string.ask_url);
                JSONObject params = new JSONObject();
                params.put("type", "1");
                response = BaseWebService.getInstance().post(url, params.toString());
                if (response.code != 200) {
                    // This runs from doInBackground, on a worker thread: the toast is posted to the UI thread.
                    mActivity.showToast(mActivity.getString(R.string.common_request_error));
                }
            } catch (Exception e) {
                // A thrown exception is only printed; response then keeps the preset 400 or
                // whatever post returned.
                e.printStackTrace();
            }
        }
    }
}
