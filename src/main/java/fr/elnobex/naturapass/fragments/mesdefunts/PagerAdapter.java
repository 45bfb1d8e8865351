/*
 * Shows a pager of deceased-person profiles, one card per page, with photo, names, birth and death
 * dates, a verification star and a list of the profile's groups. Each card wires its own actions:
 * the location icon opens a map fragment, the settings icon opens a popup whose options depend on
 * the local DefuntDB and on ownership, and the floating button starts group creation or asks the
 * user to sign in. Reporting and deletion go through confirmation dialogs that run background
 * tasks, then change the shared profile or list and call notifyDataSetChanged. Since
 * getItemPosition returns POSITION_NONE, that call rebuilds every live page. Swipe-to-refresh
 * reports back to the host through the RefreshGroup listener.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.DeleteDefuntTask;
import fr.elnobex.naturapass.common.task.GetGroupInDefuntTask;
import fr.elnobex.naturapass.common.task.SignalPostDoInBackround;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupFragmentStep1;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

public class PagerAdapter extends android.support.v4.view.PagerAdapter {

    /**
     * The caller's own list, stored by reference. A successful delete removes the profile from it,
     * so the caller's list shrinks too.
     */
    private ArrayList<DefuntProfil> list;

    /**
     * Kept as MainActivity rather than a plain Context because the actions need its fragment
     * manager, window manager, action bar and clearAllBackStackFragment.
     */
    private MainActivity mContext;
    private LayoutInflater mLayoutInflater;

    private ImageLoader imageLoader;
    private DisplayImageOptions options_profile;

    private GroupDB db;
    /**
     * Used to tell whether a profile is in the local table of the user's own profiles, which
     * decides the popup options.
     */
    private DefuntDB defuntDB;

    private Typeface roboto_bold;
    private Typeface roboto_light;
    private Typeface roboto_condensed;

    /**
     * Host callback fired after a successful swipe refresh, with the profile id, or with an empty
     * id when opened from the map.
     */
    private RefreshGroup listener;

    /**
     * Picks the refresh path: false fetches this profile's groups before calling back, true skips
     * the fetch and calls back straight away.
     */
    private boolean from_map = false;

    public PagerAdapter(MainActivity context, ArrayList<DefuntProfil> list, boolean from_map, RefreshGroup listener) {
        this.list = list;
        this.mContext = context;
        this.from_map = from_map;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();

        // Crops to rounded corners with half the publier_button_with dimension as radius, and
        // shows the placeholder while loading, for an empty URI and on failure. It caches in
        // memory and on disk, and RGB_565 uses two bytes per pixel instead of four.
        options_profile = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) context.getResources().getDimension(R.dimen.publier_button_with) / 2)).showImageOnLoading(R.drawable.defun_ic_no_profile_image)
                .showImageForEmptyUri(R.drawable.defun_ic_no_profile_image).showImageOnFail(R.drawable.defun_ic_no_profile_image).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        db = GroupDB.getInstance();
        defuntDB = DefuntDB.getInstance();
        // These fields are always null in a fresh adapter, so each construction loads all three
        // fonts from assets.
        if (roboto_bold == null)
            roboto_bold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        if (roboto_light == null)
            roboto_light = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        if (roboto_condensed == null)
            roboto_condensed = Typeface.createFromAsset(this.mContext.getAssets(), "Roboto-Condensed.ttf");
        this.listener = listener;
    }


    @Override
    public int getCount() {
        // The pager re-reads this after notifyDataSetChanged, so a removed profile drops one page.
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem added, so the cast holds.
        container.removeView((View) object);
    }

    /**
     * Builds a dropdown anchored to the card's settings icon and offers report, edit or delete,
     * depending on the profile.
     */
    public void displayPopupWindow(ImageView anchorView, final DefuntProfil profil) {
        final PopupWindow popup = new PopupWindow(mContext);
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.defun_popup, null);
        layout.setBackgroundResource(R.drawable.defun_popup_bg);
        RelativeLayout rl_edit = (RelativeLayout) layout.findViewById(R.id.rl_editer);
        RelativeLayout rl_delete = (RelativeLayout) layout.findViewById(R.id.rl_delete);
        RelativeLayout rl_signaler = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);

        // A profile not in the local table only offers report. Otherwise edit is shown, and delete
        // only when the stored user id matches the owner id, ignoring case. For example, user id
        // "42" and owner 42 give "42" equals "42", so delete shows; an empty user id hides it.
        if (defuntDB.getMyDefunt(profil.getId()) == null) {
            rl_signaler.setVisibility(View.VISIBLE);
            rl_edit.setVisibility(View.GONE);
            rl_delete.setVisibility(View.GONE);
        } else {
            rl_signaler.setVisibility(View.GONE);
            rl_edit.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(PreferenceManager.getUserId(mContext)) || !PreferenceManager.getUserId(mContext).equalsIgnoreCase("" + profil.getOwnerId())) {
                rl_delete.setVisibility(View.GONE);
            } else {
                rl_delete.setVisibility(View.VISIBLE);
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the popup does not stay over the fragment or dialog that the
                // chosen action opens.
                popup.dismiss();
                switch (v.getId()) {
                    case R.id.rl_delete:
                        showDeleteConfirmDialog(profil);
                        break;
                    case R.id.rl_editer:
                        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out); // animation
                        // enter
                        // /
                        // exit
                        EditMesDefuntFragment editMesDefuntFragment = EditMesDefuntFragment.getInstance(profil);
                        transaction.addToBackStack("EditMesDefuntFragment"); // name
                        // Added on top of content_frame, not replaced, and pushed on the back
                        // stack so back returns to this pager.
                        transaction.add(R.id.content_frame, editMesDefuntFragment, "EditMesDefuntFragment").commit();
                        break;
                    case R.id.rl_sigaler:
                        showSigalerDialog(profil);
                        break;
                }
            }
        };

        rl_edit.setOnClickListener(onClickListener);
        rl_delete.setOnClickListener(onClickListener);
        rl_signaler.setOnClickListener(onClickListener);

        overrideFonts(layout, roboto_condensed);
        popup.setContentView(layout);
        // Makes the popup's own background fully transparent so only the layout's popup drawable
        // shows.
        popup.getBackground().setAlpha(0);
        int marginRightDP = 5;
        int dropdownWidth = (int) mContext.getResources().getDimension(R.dimen.publier_video_photo_height);
        popup.setWidth(dropdownWidth);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        // Outside touches plus focus let a tap elsewhere or the back key dismiss the popup.
        popup.setFocusable(true);

        int marginRightPixels = (int) Utils.convertDpToPixel(marginRightDP, mContext);

        // Shifts the popup left so most of it lies left of the anchor. With a width of 200px and
        // 10px margin: 200 * -3 = -600, / 4 = -150, + 20 = -130, and yPos = 5. The multiply comes
        // before the integer divide.
        int xPos = dropdownWidth * -3 / 4 + (2 * marginRightPixels);
        int yPos = marginRightPixels / 2;

        popup.showAsDropDown(anchorView, xPos, yPos);
    }

    /**
     * Asks for confirmation, then reports the profile to the server. It reuses the must-login
     * dialog layout with its texts replaced.
     */
    public void showSigalerDialog(final DefuntProfil profil) {

        //get size screen
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // Dialog width is 90% of the screen width, so a 1080px screen gives 972px.
        final DialogPlus dialog = DialogPlus.newDialog(mContext).setContentHolder(new ViewHolder(R.layout.dialog_must_login)).
                setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (width * 0.9f))
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.tv_no:
                                dialog.dismiss();
                                break;
                            case R.id.tv_yes:
                                dialog.dismiss();
                                if (ConnectivityUtils.isConnected(mContext)) {
                                    // On success the profile is flagged as reported and all pages
                                    // are rebuilt, which hides that card's settings icon. On
                                    // failure nothing changes.
                                    new SignalPostDoInBackround(mContext, "" + profil.getId(), "", new SignalPostDoInBackround.SignalListener() {
                                        @Override
                                        public void finish(boolean isOK) {
                                            if (isOK) {
                                                profil.setReported(true);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    // The dialog is already dismissed, so going offline only shows
                                    // this toast and does not report.
                                    Toast.makeText(mContext, mContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                })
                .create();
        View view = dialog.getHolderView();
        // Fonts are overridden before the title is set to bold, so the bold typeface is not
        // replaced by the condensed one.
        overrideFonts(view, roboto_condensed);

        TextView tv_yes = (TextView) view.findViewById(R.id.tv_yes);
        TextView tv_titile = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) view.findViewById(R.id.content);

        // Upper-cased with the device locale and used for both the title and the confirm button.
        String quit = mContext.getString(R.string.signaler).toUpperCase(Locale.getDefault());
        tv_yes.setText(quit);
        tv_titile.setText(quit);
        tv_content.setText(mContext.getString(R.string.my_defun_signaler_content));

        tv_titile.setTypeface(roboto_bold);

        dialog.show();

    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so the page can be filled first. It is added to the container
        // just before returning, as the pager requires.
        View itemView = mLayoutInflater.inflate(R.layout.mes_defunts_item, container, false);
        // Final so the click and refresh listeners below capture this page's profile.
        final DefuntProfil profil = list.get(position);

        ImageView profile_image = (ImageView) itemView.findViewById(R.id.profile_image);
        ImageView defun_star = (ImageView) itemView.findViewById(R.id.defun_star);
        final ImageView defun_setting = (ImageView) itemView.findViewById(R.id.defun_setting);
        TextView full_name = (TextView) itemView.findViewById(R.id.full_name);
        TextView maiden_name = (TextView) itemView.findViewById(R.id.maiden_name);
        TextView date_of_birthday = (TextView) itemView.findViewById(R.id.date_of_birthday);
        TextView date_of_death = (TextView) itemView.findViewById(R.id.date_of_death);
        RecyclerView groupRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) itemView.findViewById(R.id.swipe_container);
        ImageView iv_location = (ImageView) itemView.findViewById(R.id.iv_location);

        final FloatingActionButton action_group = (FloatingActionButton) itemView.findViewById(R.id.action_group);

        overrideFonts(itemView, roboto_condensed);
        groupRecyclerView.setHasFixedSize(true);
        iv_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out); // animation
                // enter
                // /
                // exit
                MapFragment mapFragment = MapFragment.createInstance(profil.getLat(), profil.getLon(), profil.getGraveId());
                transaction.addToBackStack("MapFragment"); // name
                transaction.add(R.id.content_frame, mapFragment, "MapFragment").commit();
            }
        });
        // The stored photo is a path appended to the base image URL. With no photo, the layout's
        // own image is left in place.
        if (!TextUtils.isEmpty(profil.getPhoto()))
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + profil.getPhoto(), profile_image, options_profile);
        // Any verify value other than 0 shows the star.
        if (profil.getVerify() == 0) {
            defun_star.setVisibility(View.GONE);
        } else {
            defun_star.setVisibility(View.VISIBLE);
        }
        // Concatenation turns each decoded Spanned into plain text, so entities are decoded but
        // any markup styling is dropped.
        full_name.setText(Html.fromHtml(profil.getFirstName()) + " " + Html.fromHtml(profil.getLastName()));
        maiden_name.setText(Html.fromHtml(profil.getMaidenName()));

        String date_input = profil.getDob();
        if (!TextUtils.isEmpty(date_input)) {
            // Input and output patterns are the same, so the date is only reparsed and printed as
            // dd/MM/yyyy. A missing date uses INVISIBLE, which keeps its space in the layout.
            date_of_birthday.setText(DateUtils.formatDateTime(date_input, "dd/MM/yyyy", "dd/MM/yyyy").toString());
        } else {
            date_of_birthday.setVisibility(View.INVISIBLE);
        }

        date_input = profil.getDod();

        if (!TextUtils.isEmpty(date_input)) {
            date_of_death.setText(DateUtils.formatDateTime(date_input, "dd/MM/yyyy", "dd/MM/yyyy").toString());
        } else {
            date_of_death.setVisibility(View.INVISIBLE);
        }

        // A reported profile gets no settings icon, so it cannot be reported again or edited from
        // here.
        defun_setting.setVisibility(profil.isReported() ? View.GONE : View.VISIBLE);

        defun_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPopupWindow(defun_setting, profil);
            }
        });
        action_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewGroup(profil);
            }
        });


        groupRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        groupRecyclerView.setHasFixedSize(true);

        // Refresh only reaches the host when connected. Every path stops the spinner or leaves it
        // to the host's reload.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ConnectivityUtils.isConnected(mContext)) {
                    if (!from_map) {
                        // The spinner stops whether or not the fetch succeeds. On success two
                        // preferences flag a new profile and the id to jump to, and then the host
                        // is told to reload.
                        new GetGroupInDefuntTask(profil.getId(), mContext, new GetGroupInDefuntTask.GetListener() {
                            @Override
                            public void finish(boolean isOK) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                if (isOK) {
                                    PreferenceUtils.saveBoolean("new_defunt", true, mContext);
                                    PreferenceUtils.saveString("jumptodefunt", profil.getId(), mContext);
                                    listener.finish(profil.getId());
                                }
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Opened from the map, the host loads the profile's groups itself when
                        // asked to reload, with no profile to jump to.
                        PreferenceUtils.saveBoolean("new_defunt", true, mContext);
                        listener.finish("");
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    // Offline, the spinner must be stopped here, since no task will stop it.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Each page gets its own group adapter bound to its profile.
        GroupAdapter adapter = new GroupAdapter(mContext, profil);
        groupRecyclerView.setAdapter(adapter);

        container.addView(itemView);
        return itemView;
    }

    /**
     * POSITION_NONE makes the pager destroy and rebuild every live page on each
     * notifyDataSetChanged. That is how report and delete results appear, at the cost of
     * rebuilding unchanged pages.
     */
    @Override
    public int getItemPosition(Object object) {
        //Sets all items to refresh each time
        return POSITION_NONE;
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView, including its
     * subclasses. An exception is logged and does not reach the caller.
     */
    public void overrideFonts(final View v, Typeface customFont) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child, customFont);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(customFont);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(customFont);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(customFont);
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    /**
     * Asks for confirmation, then deletes the profile on the server. A success removes its page,
     * and deleting the last profile falls back to the dashboard.
     */
    public void showDeleteConfirmDialog(final DefuntProfil profil) {
        //get size screen
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        final DialogPlus dialog = DialogPlus.newDialog(mContext).setContentHolder(new ViewHolder(R.layout.dialog_must_login)).
                setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (width * 0.9f))
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.tv_no:
                                dialog.dismiss();
                                break;
                            case R.id.tv_yes:
                                dialog.dismiss();
                                if (ConnectivityUtils.isConnected(mContext)) {
                                    // Deletion is sent with both the profile id and its grave id.
                                    new DeleteDefuntTask(mContext, profil.getId(), profil.getGraveId(), new DeleteDefuntTask.DeleteListener() {
                                        @Override
                                        public void finish(boolean isOK) {
                                            if (isOK) {
                                                // Removes by equality from the shared list and
                                                // rebuilds the pages, so the caller's list and the
                                                // pager stay in step.
                                                list.remove(profil);
                                                notifyDataSetChanged();
                                                // With no profiles left, a fresh dashboard with
                                                // empty arguments is added over a cleared back stack
                                                // and the action bar is hidden. This is skipped if a
                                                // DashboardFragment is already present.
                                                if (list.size() == 0) {
                                                    if (((DashboardFragment) (mContext).getSupportFragmentManager().findFragmentByTag("DashboardFragment")) == null) {
                                                        mContext.clearAllBackStackFragment();
                                                        DashboardFragment fragment = DashboardFragment.getInstance("", "", "", null);
                                                        mContext.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "DashboardFragment").commit();

                                                        mContext.getSupportActionBar().hide();

                                                    }

                                                }

                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                })
                .create();
        View view = dialog.getHolderView();
        overrideFonts(view, roboto_condensed);

        TextView tv_yes = (TextView) view.findViewById(R.id.tv_yes);
        TextView tv_titile = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) view.findViewById(R.id.content);

        String quit = mContext.getString(R.string.supprimer_up);
        tv_yes.setText(quit);
        tv_titile.setText(quit);
        tv_content.setText(mContext.getString(R.string.delete_defun_confirm));

        tv_titile.setTypeface(roboto_bold);

        dialog.show();
    }

    /**
     * A non-null session id counts as signed in. Only then does the group wizard open, with the
     * profile id passed as "defunt_id".
     */
    private void createNewGroup(DefuntProfil profil) {
        boolean hasID = PreferenceManager.getSessionID(mContext) != null;
        if (hasID) {
            FragmentManager fragmentManager = mContext.getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putString("defunt_id", profil.getId());
            CreateGroupFragmentStep1 createGroupFragmentStep1 = new CreateGroupFragmentStep1();
            createGroupFragmentStep1.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content_frame, createGroupFragmentStep1, "CreateGroupFragmentStep1");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            showSiginDialog();
        }
    }

    /**
     * Keeps the must-login layout's own texts. Confirming opens registration and finishes
     * MainActivity, so back cannot return to this pager.
     */
    private void showSiginDialog() {
        //get size screen
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        final DialogPlus dialog = DialogPlus.newDialog(mContext).setContentHolder(new ViewHolder(R.layout.dialog_must_login)).
                setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (width * 0.9f)).
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.tv_no:
                                dialog.dismiss();
                                break;
                            case R.id.tv_yes:
                                dialog.dismiss();
                                Intent intent = new Intent(mContext, RegisterActivity.class);
                                mContext.startActivity(intent);
                                mContext.overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
                                mContext.finish();
                                break;
                        }
                    }
                }).setGravity(Gravity.CENTER)
                .create();
        View view = dialog.getHolderView();
        overrideFonts(view, roboto_condensed);
        dialog.show();
    }

    /**
     * Host callback after a successful refresh. It gets the refreshed profile's id, or an empty
     * string when the pager was opened from the map.
     */
    public interface RefreshGroup
    {
        void finish(String defuntId);
    }

}
