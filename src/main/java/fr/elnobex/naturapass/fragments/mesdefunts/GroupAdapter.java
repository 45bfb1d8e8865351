/*
 * Binds a profile's groups to RecyclerView rows and runs the actions behind each row's two
 * buttons. Each bind fills the name, description, access label and image, and sets the join
 * button's text and backgrounds from the user's subscriber access; the click listeners keep a
 * reference to that row's item. The join button opens the group by pushing GroupMurFragment, shows
 * a payment dialog, or runs JoinGroupeAsyncTask, whose JSON result updates the item, GroupDB and a
 * confirmation dialog. The delete button opens a confirm dialog that runs DeleteGroupTask and then
 * removes or downgrades the group locally. Both flows end in notifyDataSetChanged, so rows rebind
 * from the updated item state.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.DeleteGroupTask;
import fr.elnobex.naturapass.common.task.GetSubscriptionGroupTransactionTask;
import fr.elnobex.naturapass.common.task.JoinGroupeAsyncTask;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.PaymentWebviewfragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity supplies strings, dialogs, the session and fragment transactions. The three
 * typefaces are loaded once in the constructor and read by every ViewHolder and dialog.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
    /**
     * Rows in display order, taken from the profile at construction; the list shrinks when an
     * admin deletes a group.
     */
    private ArrayList<MesGroupItem> values;
    private Typeface roboto_bold, roboto_light,roboto_condensed;
    private MainActivity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Used only for the latitude and longitude that enterGroup passes to GroupMurFragment.
     */
    private DefuntProfil profil;

    /**
     * Caches the child views of one defun_group_item row so binding needs no lookups. It is an
     * inner class so it can read the adapter's typefaces.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView loungename_tv, desc_tv, share_tv, membres_tv,
                membres_grey_tv, rejoin_tv;
        public RelativeLayout dynamic_layout, members_layout,
                grey_members_layout, join_group_layout, view12,delete;
        public ImageView profile_image, join_icon;
        public View view;
        public LinearLayout members_dynamicview;
        public ProgressBar progressBar1;
        public View view_top;

        public ViewHolder(View v) {
            super(v);
            view = v;
            loungename_tv = (TextView) v.findViewById(R.id.loungename_tv);
            desc_tv = (TextView) v.findViewById(R.id.desc_tv);
            share_tv = (TextView) v.findViewById(R.id.share_tv);
            membres_tv = (TextView) v.findViewById(R.id.membres_tv);
            membres_grey_tv = (TextView) v.findViewById(R.id.membres_grey_tv);
            rejoin_tv = (TextView) v.findViewById(R.id.rejoin_tv);
            join_icon = (ImageView) v.findViewById(R.id.join_icon);
            profile_image = (ImageView) v.findViewById(R.id.profile_image);
            progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar);
            join_group_layout = (RelativeLayout) v
                    .findViewById(R.id.join_group_layout);
            members_layout = (RelativeLayout) v
                    .findViewById(R.id.members_layout);
            grey_members_layout = (RelativeLayout) v
                    .findViewById(R.id.grey_members_layout);
            dynamic_layout = (RelativeLayout) v
                    .findViewById(R.id.dynamic_layout);
            members_dynamicview = (LinearLayout) v
                    .findViewById(R.id.members_dynamicview);
            view12 = (RelativeLayout) v.findViewById(R.id.view6);
            view_top = v.findViewById(R.id.view_top);
            delete = (RelativeLayout) v.findViewById(R.id.delete);

            // Fonts are set once per holder, not on each bind. This works because the constructor
            // loads the typefaces before the layout manager can call onCreateViewHolder.
            loungename_tv.setTypeface(roboto_bold);
            share_tv.setTypeface(roboto_light);
            desc_tv.setTypeface(roboto_condensed);
            rejoin_tv.setTypeface(roboto_condensed);

        }
    }

    /**
     * The profile must not be null, because its group list becomes the row list here and its
     * coordinates are read later.
     */
    public GroupAdapter(MainActivity activity, DefuntProfil profil) {
        this.profil = profil;
        this.values = profil.getGroups();
        this.activity = activity;
        imageLoader = ImageLoader.getInstance();
        // The corner radius is half the dimension, so for an 80px dimension the radius is 40 and a
        // square image of that size is drawn as a circle. One placeholder covers loading, an empty
        // URI and a failed load. RGB_565 uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) this.activity
                                .getResources().getDimension(
                                        R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.defun_ic_no_group_image).
                        showImageForEmptyUri(R.drawable.defun_ic_no_group_image).
                        showImageOnFail(R.drawable.defun_ic_no_group_image).
                        cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).
                        cacheOnDisk(true).
                        considerExifParams(true).
                        bitmapConfig(Bitmap.Config.RGB_565).build();

        // Each font is read from the app assets.
        if (roboto_bold == null) {
            roboto_bold = Typeface.createFromAsset(this.activity.getAssets(),
                    "Roboto-Bold.ttf");
        }

        if (roboto_light == null) {
            roboto_light = Typeface.createFromAsset(this.activity.getAssets(),
                    "Roboto-Light.ttf");
        }
        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(this.activity.getAssets(),
                    "Roboto-Condensed.ttf");
        }
    }

    // Create new views (invoked by the layout manager)

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.defun_group_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Listeners created below keep this item, so later clicks act on the item that was bound
        // here even after its fields change.
        final MesGroupItem groupItem = values.get(position);
        String groupName = groupItem.getGroupName();
        String desc = groupItem.getDesc();
        String photo = groupItem.getPhoto();

        /**

         * if name is empty or "null", show an empty string */


        if (TextUtils.isEmpty(groupName) || groupName.equals("null")) {
            holder.loungename_tv.setText("");
        } else {
            holder.loungename_tv.setText(groupName);
        }


        // A null description is cleared so a recycled row does not keep the previous row's text.
        if (desc != null) {
            holder.desc_tv.setText(desc);
        } else {
            holder.desc_tv.setText("");
        }

        // Final so the join listener can capture it. The value is fixed at bind time from the
        // group's access code.
        final boolean isPublicAccess;

        // Access 0, 1 and 2 choose the private, semi-private and public labels. In all three
        // branches both member-count layouts end up hidden.
        if (groupItem.getAccess() == 0) {//private
            holder.share_tv.setText(activity.getString(R.string.mes_private));
            isPublicAccess = false;


            if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS //Inscrit
                    || groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                holder.grey_members_layout.setVisibility(View.GONE);
                holder.members_layout.setVisibility(View.GONE);

            } else  {//hide members count


                holder.grey_members_layout.setVisibility(View.GONE);
                holder.members_layout.setVisibility(View.GONE);


            }


        } else if (groupItem.getAccess() == 1) {//semi
            holder.share_tv.setText(activity.getString(R.string.mes_semi_private));


            isPublicAccess = false;


            if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS //Inscrit
                    || groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                holder.grey_members_layout.setVisibility(View.GONE);
                holder.members_layout.setVisibility(View.GONE);

            } else  {//hide members count


                holder.grey_members_layout.setVisibility(View.GONE);
                holder.members_layout.setVisibility(View.GONE);


            }


        } else if (groupItem.getAccess() == 2) {//public
            holder.share_tv.setText(activity.getString(R.string.mes_public));
            isPublicAccess = true;
            holder.grey_members_layout.setVisibility(View.GONE);
            holder.members_layout.setVisibility(View.GONE);

        } else {
            // Any other access code only marks the group non-public and leaves the label and
            // member layouts as they were set by an earlier bind.
            isPublicAccess = false;
        }


        // Members and invited users get the "access" backgrounds; pending requests and non-members
        // get the "sinscrire" backgrounds. Only the button text tells each pair apart.
        if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS //Inscrit
                || groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {

            holder.rejoin_tv.setText(R.string.joined);
            holder.view_top.setBackgroundResource(R.drawable.group_round_top_access_bg);
            holder.join_group_layout.setBackgroundResource(R.drawable.defun_round_group_access);

        } else if (groupItem.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) { //en Attente


            holder.rejoin_tv.setText(R.string.requested_group);
            holder.view_top.setBackgroundResource(R.drawable.group_round_top_sinscrire_bg);
            holder.join_group_layout.setBackgroundResource(R.drawable.defun_round_group_sinscrire);
        } else if (groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
            holder.rejoin_tv.setText(R.string.accepter);
            holder.view_top.setBackgroundResource(R.drawable.group_round_top_access_bg);
            holder.join_group_layout.setBackgroundResource(R.drawable.defun_round_group_access);
        } else { //non-Inscrit
            holder.rejoin_tv.setText(R.string.join_group);
            holder.view_top.setBackgroundResource(R.drawable.group_round_top_sinscrire_bg);
            holder.join_group_layout.setBackgroundResource(R.drawable.defun_round_group_sinscrire);
        }


        // The progress bar is hidden on every bind; nothing else in this adapter shows it.
        holder.progressBar1.setVisibility(View.GONE);
        // A missing photo or the literal "null" skips the load. In that case profile_image shows
        // the placeholder instead.
        if (!TextUtils.isEmpty(photo) && !photo.equals("null")) {
            // The stored photo is a path relative to the web service's image base URL.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + photo,
                    holder.profile_image, options);
        } else {
            // Passing null still goes through the loader, so the empty-URI placeholder replaces
            // whatever image the recycled view held.
            imageLoader.displayImage(null, holder.profile_image, options);
        }


        // A new listener is set on every bind, so a recycled view never keeps the listener of the
        // item it showed before.
        holder.join_group_layout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Existing members and admins enter the group directly unless getIsOpen() returns
                // 2, in which case the payment dialog is shown instead.
                if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
                    if (groupItem.getIsOpen()==2 ) {
                        showPaymentDialog(groupItem);
                    } else {
                        enterGroup(groupItem, groupItem.getGroupID());
                    }
                } else {

                    // Only non-members and invited users start a join request. Any other state,
                    // such as ASKED_TO_JOIN, ignores the click.
                    if(groupItem.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED || groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {

                        // With no session id the user is disconnected and no request is sent.
                        if (TextUtils.isEmpty(PreferenceManager.getSessionID(activity))) {
                            activity.deConnect();
                            return;
                        }

                        if (ConnectivityUtils.isConnected(activity)) {
                            // The task runs on the serial AsyncTask executor. Its listener
                            // receives the raw JSON body, or an empty string, which is ignored
                            // below.
                            new JoinGroupeAsyncTask(isPublicAccess, groupItem, activity, new JoinGroupeAsyncTask.JoinListener() {


                                @Override
                                public void finish(String json) {
                                    if (!TextUtils.isEmpty(json)) {

                                        try {
                                            // This tests the access held before the response,
                                            // because the update from the response comes later
                                            // inside this branch.
                                            if (groupItem.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {
                                                String text = "";
                                                JSONObject jsonObject = new JSONObject(json);
                                                if (jsonObject.has("access")) {

                                                    // For example, a response of {"access": 1} stores 1
                                                    // on the item and persists it through
                                                    // GroupDB.updateAccessGroup.
                                                    int acess = jsonObject.getInt("access");

                                                    groupItem.setSubscriberAccess(acess);
                                                    GroupDB.getInstance().updateAccessGroup(groupItem);
                                                }

                                                // Public groups get a message with the group name
                                                // and set the groups-refresh and new_defunt
                                                // preference flags. Non-public groups get a generic
                                                // confirmation.
                                                if (isPublicAccess) {
                                                    text = activity.getString(R.string.join_public_group_confirm_msg, groupItem.getGroupName());
                                                    PreferenceManager.setUpdateGroupes(true, activity);
                                                    PreferenceUtils.saveBoolean("new_defunt", true, activity);

                                                    // A malformed or empty sqlite array is skipped
                                                    // without error, so the confirmation dialog still
                                                    // appears.
                                                    if (jsonObject.has("sqlite")) {
                                                        try {
                                                            JSONArray mJsonArraySqlite = jsonObject.getJSONArray("sqlite");
                                                            if (mJsonArraySqlite != null && mJsonArraySqlite.length() > 0) {
                                                                CommonCacheDB.getInstance().updateGraveOnMap(mJsonArraySqlite);
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                } else {
                                                    text = activity.getString(R.string.join_group_confirm_msg);
                                                }

                                                showJoinGroupDialog(text);
                                            } else if (groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                                                // An accepted invitation sets the access on the
                                                // in-memory item only, without reading the response
                                                // or showing a dialog.
                                                groupItem.setSubscriberAccess(2);
                                            }
                                                // This rebinds every row so the button text and
                                                // backgrounds follow the new access value.
                                                notifyDataSetChanged();

                                        } catch (Exception e) {
                                            // A JSON parse error skips both the dialog and the
                                            // refresh, leaving the row unchanged.
                                            e.printStackTrace();
                                        }

                                    }


                                }

                            }).execute();

                        } else
                            Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();


                    }
                }
            }
        });


        // Leave or delete is offered only to current members and admins.
        holder.delete.setVisibility(groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS?View.VISIBLE:View.GONE);

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If this returns, no dialog opens.
                if (groupItem == null) {
                    return;
                }
                showDeleteDialog(groupItem);

            }
        });


    }

    /**
     * Pushes GroupMurFragment for the group. The Bundle carries the id, the caller tag, the
     * profile's coordinates, the admin flag and the item itself as a Parcelable.
     */
    protected void enterGroup(MesGroupItem groupItem, int groupID) {

        if (groupItem == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupAdapter");
        bundle.putDouble("defuntLat", profil.getLat());
        bundle.putDouble("defuntLong", profil.getLon());


        if (groupItem != null) {
            boolean isAdmin = groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupItem);

        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment = new GroupMurFragment();
        fragment.setArguments(bundle);

        // Adding the fragment over content_frame, rather than replacing it, keeps the current
        // screen underneath. Back then pops to this list.
        fragmentTransaction.addToBackStack("GroupMurFragment");

        fragmentTransaction.add(R.id.content_frame, fragment, "GroupMurFragment");
        fragmentTransaction.commit();

    }

    /**
     * Confirm dialog for a member whose group needs payment. Choosing yes fetches a payment URL
     * and opens it in PaymentWebviewfragment.
     */
    public void showPaymentDialog(final MesGroupItem groupItem) {

        final String title, content;
        content = activity.getString(R.string.renew_group_msg);
        title = activity.getString(R.string.attention);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // Compound assignment truncates back to int. For example, 1080px becomes 972 and 1081px
        // becomes 972 too.
        width *= 0.90f;

        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setContentHolder(new com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_must_login))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth(width)
                .setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {

                            case R.id.tv_yes:

                                // The same session check as the join flow: with no session id the
                                // user is disconnected and the dialog is not dismissed.
                                if (TextUtils.isEmpty(PreferenceManager.getSessionID(activity))) {
                                    activity.deConnect();
                                    return;
                                }

                                if (ConnectivityUtils.isConnected(activity)) {
                                    // The thread-pool executor lets this task run alongside other
                                    // AsyncTasks instead of waiting in the serial queue.
                                    new GetSubscriptionGroupTransactionTask(activity, groupItem, false,
                                            new GetSubscriptionGroupTransactionTask.GetSubscriptionListener() {

                                                @Override
                                                public void finish(String webUrl, String color, boolean success) {
                                                    // A failed request or an empty URL both show the
                                                    // same payment-failed toast.
                                                    if (success && !TextUtils.isEmpty(webUrl)) {

                                                        PaymentWebviewfragment paymentWebviewfragment = PaymentWebviewfragment.getInstance(webUrl, groupItem, false);
                                                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                                        transaction.addToBackStack("PaymentWebviewfragment");
                                                        transaction.add(R.id.content_frame, paymentWebviewfragment, "PaymentWebviewfragment");
                                                        transaction.commit();
                                                    } else
                                                        Toast.makeText(activity, R.string.payment_failed, Toast.LENGTH_SHORT).show();

                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                                // The dialog closes as soon as the task starts or the offline
                                // toast is shown, before any result arrives.
                                dialog.dismiss();
                                break;

                            case R.id.tv_no:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                }).create();

        // The condensed font is applied to every text view first, and the title is set to bold
        // afterward; reversing the order would leave the title condensed.
        View holderView = dialog.getHolderView();
        overrideFonts(holderView,roboto_condensed);
        TextView yes = (TextView) (holderView).findViewById(R.id.tv_yes);
        TextView no = (TextView) (holderView).findViewById(R.id.tv_no);
        TextView titleTV = (TextView) (holderView).findViewById(R.id.tv_title);
        TextView contentTV = (TextView) (holderView).findViewById(R.id.content);
        yes.setText(activity.getString(R.string.yes));
        no.setText(activity.getString(R.string.no));
        contentTV.setText(content);
        titleTV.setText(title);
        titleTV.setTypeface(roboto_bold);


        dialog.show();
    }


    /**
     * Confirms deleting a group if the user is an admin, or leaving it otherwise. Choosing yes
     * sends DeleteGroupTask and then updates the list and GroupDB.
     */
    public void showDeleteDialog(final MesGroupItem groupItem) {

        String content;
        String title;
        final boolean isAdmin = groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
        if (isAdmin) {
            content = activity.getString(R.string.delete_group_content, groupItem.getGroupName());
            title = activity.getString(R.string.delete_group_title);
        } else {
            content = activity.getString(R.string.leave_group_content, groupItem.getGroupName());
            title = activity.getString(R.string.leave_group);
        }


        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        width *= 0.90f;

        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setContentHolder(new com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_must_login))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth(width)
                .setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {

                            case R.id.tv_yes:

                                if (ConnectivityUtils.isConnected(activity)) {

                                    // The admin flag is recomputed from the item at click time and
                                    // tells the task whether to delete or leave.
                                    new DeleteGroupTask(activity, groupItem.getGroupID(), groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS,
                                            new DeleteGroupTask.DeleteListener() {

                                                @Override
                                                public void finish(boolean success) {
                                                    if (success) {
                                                        GroupDB db = GroupDB.getInstance();
                                                        // An admin's group is removed from GroupDB and from
                                                        // the row list. A member keeps the row, but its
                                                        // access becomes -1 in memory and in GroupDB.
                                                        if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                                                            db.delete(groupItem.getGroupID());
                                                            values.remove(groupItem);
                                                        } else {
                                                            groupItem.setSubscriberAccess(-1);
                                                            db.updateAccessGroup(groupItem);
                                                        }
                                                        // Nothing changes locally when the task reports
                                                        // failure.
                                                        notifyDataSetChanged();
                                                    }

                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                                break;

                            case R.id.tv_no:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                }).create();

        View holderView = dialog.getHolderView();
        overrideFonts(holderView,roboto_condensed);
        TextView yes = (TextView) (holderView).findViewById(R.id.tv_yes);
        TextView titleTV = (TextView) (holderView).findViewById(R.id.tv_title);
        TextView contentTV = (TextView) (holderView).findViewById(R.id.content);
        yes.setText(activity.getString(R.string.valider_caps));
        // The title is uppercased with the device locale, so a locale such as Turkish can change
        // how letters map.
        titleTV.setText((title).toUpperCase(Locale.getDefault()));
        contentTV.setText(content);
        titleTV.setTypeface(roboto_bold);


        dialog.show();
    }


    /**
     * Information-only dialog that reuses the confirm layout. It shows the join result text, and
     * only the tv_retour view dismisses it.
     */
    public void showJoinGroupDialog(final String text) {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        width *= 0.90f;

        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setContentHolder(new com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_must_login))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth(width)
                .setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {

                            case R.id.tv_retour:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                }).create();

        View holderView = dialog.getHolderView();
        overrideFonts(holderView,roboto_condensed);

        LinearLayout button1 = (LinearLayout) (holderView).findViewById(R.id.button1);
        LinearLayout button2 = (LinearLayout) (holderView).findViewById(R.id.button2);
        TextView titleTV = (TextView) (holderView).findViewById(R.id.tv_title);
        TextView contentTV = (TextView) (holderView).findViewById(R.id.content);
        titleTV.setText(activity.getString(R.string.join_group_confirm_title).toUpperCase(Locale.getDefault()));
        contentTV.setText(text);

        // Hiding button1 and showing button2 turns the two-choice layout into a single return
        // button.
        button1.setVisibility(View.GONE);
        button2.setVisibility(View.VISIBLE);

        titleTV.setTypeface(roboto_bold);

        dialog.show();
    }


    /**
     * Counts the shared row list, so an admin delete shortens it before the refresh.
     */
    @Override
    public int getItemCount() {
        return values.size();
    }


    /**
     * Walks the view tree depth first and sets the typeface on each text view it reaches.
     * Containers are never styled themselves, only their leaves.
     */
    public void overrideFonts(final View v, Typeface tf) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // Recursion depth equals the depth of the view hierarchy, which is shallow for
                // these dialog layouts.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child, tf);
                }
            } else if (v instanceof TextView) {

                ((TextView) v).setTypeface(tf);

            } else if (v instanceof EditText) {

                ((EditText) v).setTypeface(tf);
            } else if (v instanceof Button) {

                ((Button) v).setTypeface(tf);

            }
        } catch (Exception e) {
            // Any failure is only logged, so a font problem never blocks the dialog from showing.
            Logger.e(getClass().getName(), "", e);
        }
    }


}
