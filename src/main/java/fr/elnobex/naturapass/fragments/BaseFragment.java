package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.AcceptInvitationDoInBackground;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.CreateChasseFragmentStep1;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.discussion.AmisChatFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupFragmentStep1;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.CreateDefunStep1;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep1;
import fr.elnobex.naturapass.fragments.signalement.SignalStep3Fragment;
import fr.elnobex.naturapass.fragments.signalement.UseFavoriteQuestionFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens shown in MainActivity's R.id.content_frame. It holds the activity, the
 * fonts, the group or hunt the screen is about, and the helpers the screens share: progress,
 * toasts, alerts, JSON cache files, the tab bars of the group and hunt screens and the hooks those
 * tabs call, which the screens override.
 */
public class BaseFragment extends Fragment {

    protected MainActivity mActivity;
    protected Typeface roboto_condensed, roboto_medium, roboto_regular, roboto_bold, roboto_bold_condensed,
            roboto_light, helevita_bold, helevita_regular;
    protected ImageLoader imageLoader;
    /** A session id is stored, set when the screen is attached. */
    protected boolean isLogin;
    /** The map filter ("filter_value") is on; the map screens read it from the preferences. */
    protected boolean isFilterOn;

    /** The group or hunt the screen is about, from the arguments or the server (parseArguments). */
    protected MesGroupItem groupObject;
    protected MesLounges loungeObject;
    protected int groupID;
    protected int loungeID;
    /** The back button of the screens that have their own header. */
    protected View btnBack;

    /**
     * How many groups and hunts the user belongs to, as the lists last counted them, shared by
     * every screen; -1 while not counted yet.
     */
    public static int TotalMyGroup = -1;
    public static int TotalMyChasse = -1;

    // Hunt tab bar (handleInsideChasseHeaderBar); the screens colour and select the tabs.
    protected TextView tv_chasse_mur, tv_chasse_map, tv_chasse_chat, tv_chasse_member, tv_chasse_info,
            tv_chasse_setting;
    protected ImageView ic_chasse_mur, ic_chasse_map, ic_chasse_chat, ic_chasse_member, ic_chasse_setting;
    protected View v_agenda_mur_selected, v_agenda_carte_selected, v_agenda_discussion_selected,
            v_agenda_invite_selected, v_agenda_info_selected, v_agenda_param_selected;

    // Hunt list bar (handleChasseHeaderBar)
    protected TextView tv_my_chasse, tv_search_chasse, tv_history_chasse, tv_invite_chasse;
    protected View v_a_mon_selected, v_a_search_selected, v_a_invite_selected;

    private TextView chasseRequestCount, groupRequestCount;
    private View groupBar, insideGroupBar, menuBar;
    private ProgressDialog mProgressDialog;

    /**
     * ok is true for yes or OK, and false for no.
     */
    public interface AlertListener {
        void finish(boolean ok);
    }

    /**
     * onCompleted gets the JSON of the object fetched from the server, or null when the arguments
     * already held it; it runs on the UI thread.
     */
    public interface GetObjectListener {
        void onCompleted(String object);

        void onFailed(String error);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Screens work only inside MainActivity; any other host fails this cast at attach.
        mActivity = (MainActivity) context;
        roboto_condensed = Typeface.createFromAsset(context.getAssets(), "Roboto-Condensed.ttf");
        roboto_medium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        roboto_bold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        roboto_bold_condensed = Typeface.createFromAsset(context.getAssets(), "Roboto-BoldCondensed.ttf");
        roboto_light = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        helevita_bold = Typeface.createFromAsset(context.getAssets(), "helveticaneue-bold-webfont.ttf");
        helevita_regular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Roman.otf");
        imageLoader = ImageLoader.getInstance();
        // isLogin is set only here, so a login or logout after attach is not seen until the screen
        // is attached again.
        isLogin = PreferenceManager.getSessionID(context) != null;
    }

    /**
     * Back from this screen. The screens expect MainActivity's back key to land here, so the
     * default pops the screen itself rather than calling the activity's onBackPressed; with the home
     * screen alone left, the activity ends.
     */
    public void onBackPress() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            mActivity.finish();
        }
    }

    /** With overrideFont, every text of the screen gets the default font, roboto_condensed. */
    protected void setupViews(View view, boolean overrideFont) {
        if (overrideFont) {
            overrideFonts(view, roboto_condensed);
        }
    }

    protected void setupViews(View view, Typeface typeface) {
        overrideFonts(view, typeface);
    }

    /** Every TextView under v (EditText and Button included) gets typeface. */
    protected void overrideFonts(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                overrideFonts(vg.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }

    protected void overrideFonts(View v) {
        overrideFonts(v, roboto_condensed);
    }

    /** The labels of a floating action menu are bold. */
    protected void overrideBoldFonts(View v) {
        overrideFonts(v, roboto_bold);
    }

    public void showProgressDialog(boolean show) {
        showProgressDialog(show, false);
    }

    /** The cancelable flag is applied when the dialog is first created. */
    public void showProgressDialog(boolean show, boolean setCancelable) {
        // show() throws when the activity's window is gone; the exception is only logged, so a
        // late call does not end the screen.
        try {
            if (show) {
                // The dialog is made once and reused, so the cancelable flag of the first call
                // holds for the screen's life; the flag of later calls is ignored.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(setCancelable);
                }
                mProgressDialog.show();
                // The custom layout is set after show(), because ProgressDialog builds its own
                // content when first shown and would replace a layout set before.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /** Safe from any thread. */
    public void showToast(String message) {
        mActivity.showToast(message);
    }

    public void showToast(int message) {
        mActivity.showToast(mActivity.getString(message));
    }

    public void showToastNoNetwork() {
        // Unlike showToast, this builds the Toast directly, so it must be called on the UI thread.
        Toast.makeText(mActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    /** An alert with OK; with isBack, OK also leaves the screen. */
    protected void showAlert(int message, boolean isBack) {
        CommonMethods.showAlertMessage(mActivity, R.string.app_name, message, isBack);
    }

    protected void hideKeyboard() {
        // Without a focused view there is no window token to hide from, and nothing is done.
        View focus = mActivity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected void setToolbarColorTitle(int color, int title) {
        mActivity.setToolbarColorTitle(color, title);
    }

    /** A drawable as the toolbar's background, with a title. */
    protected void setToolbarBackgroundTitle(int drawable, int title) {
        mActivity.getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(mActivity, drawable));
        mActivity.getSupportActionBar().setTitle(title);
    }

    /** The group and hunt screens' name for setToolbarBackgroundTitle. */
    protected void setToolbarDrawableTitle(int drawable, int title) {
        setToolbarBackgroundTitle(drawable, title);
    }

    protected void returnToLevel(int level) {
        mActivity.returnToLevel(level);
    }

    // ---------- JSON cache files (common.Utils keeps them in the app's files)

    /** A cache file shared by every user of the device (category tree, cards, lists); null if never written. */
    protected String loadCommonJsonFile(String fileName) {
        return Utils.loadCommonJsonFile(mActivity, fileName);
    }

    protected void writeCommonJsonfile(String fileName, String data) {
        Utils.writeCommonJsonfile(mActivity, fileName, data);
    }

    /** A cache file of the logged-in user (settings, drafts); null if never written. */
    protected String loadJsonFile(String fileName) {
        return Utils.loadJsonFile(mActivity, fileName);
    }

    protected void writeJsonfile(String fileName, String data) {
        Utils.writeJsonfile(mActivity, fileName, data);
    }

    // ---------- The group or hunt of the screen

    /**
     * Reads the hunt (type 0: "chasseID", "chasseObject") or the group (type 1: "groupID",
     * "groupObject") from the arguments. A given object is kept and onCompleted(null) follows at
     * once; with only the id, the object is fetched from the server and its JSON handed to
     * onCompleted, for parseObject.
     */
    protected void parseArguments(int type, GetObjectListener listener) {
        Bundle arguments = getArguments();
        if (type == 0) {
            // The default is the current loungeID, so a missing "chasseID" keeps the id already
            // set, for example by handleInsideChasseHeaderBar.
            loungeID = arguments.getInt("chasseID", loungeID);
            if (arguments.getParcelable("chasseObject") != null) {
                loungeObject = arguments.getParcelable("chasseObject");
                // onCompleted runs before parseArguments returns, so the caller must be ready for
                // it before calling.
                listener.onCompleted(null);
            } else {
                new GetObjectDoInBackground(getString(R.string.lounges_url) + "/" + loungeID, "lounge", listener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Any type other than 0 is treated as a group.
            groupID = arguments.getInt("groupID", groupID);
            if (arguments.getParcelable("groupObject") != null) {
                groupObject = arguments.getParcelable("groupObject");
                listener.onCompleted(null);
            } else {
                new GetObjectDoInBackground(getString(R.string.groupes_url) + "/" + groupID, "group", listener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /** Type 0 fills loungeObject from the JSON of a hunt, type 1 groupObject from that of a group. */
    protected void parseObject(int type, String json) {
        try {
            // A JSON that does not parse leaves loungeObject or groupObject as they were; the
            // error is only logged.
            JSONObject object = new JSONObject(json);
            if (type == 0) {
                loungeObject = DataParseUtils.parseLounges(object);
            } else {
                groupObject = DataParseUtils.parseGroupItem(object);
            }
        } catch (JSONException e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /** GET of one hunt or group; the answer holds it under key ("lounge" or "group"). */
    private class GetObjectDoInBackground extends AsyncTask<Void, Void, WebResponse> {
        private final String url;
        private final String key;
        private final GetObjectListener listener;

        GetObjectDoInBackground(String url, String key, GetObjectListener listener) {
            this.url = url;
            this.key = key;
            this.listener = listener;
        }

        @Override
        protected WebResponse doInBackground(Void... params) {
            return BaseWebService.getInstance().get(url);
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            // A screen removed before the answer arrives hears nothing: neither onCompleted nor
            // onFailed is called.
            if (!isAdded()) {
                return;
            }
            if (response.code == 200) {
                try {
                    // Only the object under key is handed on, as a JSON string, so parseObject
                    // receives the hunt or group itself rather than the whole answer.
                    listener.onCompleted(new JSONObject(response.content).getJSONObject(key).toString());
                } catch (JSONException e) {
                    listener.onFailed(e.getMessage());
                }
            } else {
                // Any code other than 200 is a failure, and the raw body is passed on as the
                // message.
                listener.onFailed(response.content);
            }
        }
    }

    // ---------- Dialogs

    /**
     * The layout dialog_must_login: a title, a message, the buttons tv_yes and tv_no in button1,
     * or tv_retour alone in button2.
     */
    private DialogPlus createDialog(int title, int message, boolean cancelable, OnClickListener listener) {
        return createDialog(title, getString(message), cancelable, listener);
    }

    private DialogPlus createDialog(int title, CharSequence message, boolean cancelable, OnClickListener listener) {
        DisplayMetrics dm = new DisplayMetrics();
        // The dialog is 90% of the screen width, e.g. 972 px on a display 1080 px wide.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_must_login))
                .setContentWidth((int) (0.90f * dm.widthPixels))
                .setGravity(Gravity.CENTER)
                .setCancelable(cancelable)
                .setOnClickListener(listener)
                .create();
        View holderView = dialog.getHolderView();
        // The font is set over the whole holder first and the title is made bold after; the other
        // order would leave the title condensed.
        overrideFonts(holderView, roboto_condensed);
        TextView tvTitle = (TextView) holderView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        tvTitle.setTypeface(roboto_bold);
        ((TextView) holderView.findViewById(R.id.content)).setText(message);
        return dialog;
    }

    private void setDialogButtons(DialogPlus dialog, int yes, int no) {
        ((TextView) dialog.getHolderView().findViewById(R.id.tv_yes)).setText(yes);
        ((TextView) dialog.getHolderView().findViewById(R.id.tv_no)).setText(no);
    }

    /** For a screen that needs an account: log in or sign up, both leaving MainActivity. */
    protected void showSiginDialog() {
        DialogPlus dialog = createDialog(R.string.must_login_title, R.string.must_login_content, true,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.tv_yes:
                                dialog.dismiss();
                                openAccountScreen(LoginActivity.class);
                                break;
                            case R.id.tv_no:
                                dialog.dismiss();
                                openAccountScreen(RegisterActivity.class);
                                break;
                        }
                    }
                });
        // tv_yes is relabelled as sign-in and opens LoginActivity; tv_no is relabelled as sign-up
        // and opens RegisterActivity.
        setDialogButtons(dialog, R.string.must_login_signin, R.string.must_login_signup);
        dialog.show();
    }

    private void openAccountScreen(Class<?> screen) {
        // MainActivity finishes once the account screen has started, so back from that screen does
        // not return here.
        startActivity(new Intent(mActivity, screen));
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        mActivity.finish();
    }

    /**
     * Asks whether to give up the publication being made or edited (from: the code of the screen
     * the flow started on). With yes, the listener hears it first (the screens restore their copy
     * of an edited publication), then the flow is left: an edit goes back below EditListFragment,
     * a new publication drops every screen of the publication flow. The listener hears no too.
     */
    protected void showAlertPublication(int from, final AlertListener listener) {
        // Not cancelable: the user must answer, so the listener always hears yes or no.
        DialogPlus dialog = createDialog(R.string.cancel_publication_title, R.string.cancel_publication_content, false,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.tv_yes:
                                dialog.dismiss();
                                // The listener runs before leavePublication, while the application
                                // still holds the draft and the edited publication;
                                // leavePublication clears both.
                                listener.finish(true);
                                leavePublication();
                                break;
                            case R.id.tv_no:
                                dialog.dismiss();
                                listener.finish(false);
                                break;
                        }
                    }
                });
        setDialogButtons(dialog, R.string.yes, R.string.no);
        dialog.show();
    }

    /**
     * Leaving the publication flow. With EditListFragment on the stack, index is its entry, and
     * popping from there removes it and every screen above it. Without it, index starts at the
     * entry count and drops by one for each signalement or publication screen met from the top
     * down. It stops at the first other BaseFragment, or at 0. Fragments that are not BaseFragment
     * are passed over without counting. Example: 5 entries, the top three screens belong to the
     * flow, then comes the wall: index goes 5, 4, 3, 2, and entries 4, 3 and 2 are popped.
     */
    private void leavePublication() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        int index = getIndex("EditListFragment");
        if (index == count) {
            // The screens of the flow on top of the stack, each added with its own entry
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = fragments.size() - 1; i >= 0 && index > 0; i--) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof BaseFragment) {
                    if (!isPublicationScreen(fragment)) {
                        break;
                    }
                    index--;
                }
            }
        }
        popFrom(index);
        // The draft, the edited publication and the alert flag are cleared only after the pops are
        // queued.
        NaturapassApplication application = (NaturapassApplication) mActivity.getApplicationContext();
        application.setShowAlertExist(-1);
        application.setmEditPublications(null);
        application.setPublications(null);
    }

    private boolean isPublicationScreen(Fragment fragment) {
        String name = fragment.getClass().getName();
        return name.startsWith("fr.elnobex.naturapass.fragments.signalement.")
                || name.startsWith("fr.elnobex.naturapass.fragments.publication.");
    }

    /** Tells that the edited publication was saved; OK hands over to the listener. */
    protected void showAlertEditPublication(final AlertListener listener) {
        DialogPlus dialog = createDialog(R.string.edit_publication_title, R.string.edit_publication_content, false,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.tv_retour) {
                            dialog.dismiss();
                            listener.finish(true);
                        }
                    }
                });
        View holderView = dialog.getHolderView();
        // Only button2, holding tv_retour, shows, and the dialog is not cancelable, so OK is the
        // only way out and the listener always hears true.
        holderView.findViewById(R.id.button1).setVisibility(View.GONE);
        holderView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
        ((TextView) holderView.findViewById(R.id.tv_retour)).setText(R.string.ok);
        dialog.show();
    }

    /**
     * Asks whether to give up creating or editing a group (code 101) or a hunt (102). Giving up an
     * edit returns to the edit list; giving up a creation drops its screens from the first step on.
     */
    protected void showAlertChasseGroup(final int code, final boolean fromEdit) {
        int message;
        // Any code other than 101 is taken as a hunt.
        if (code == 101) {
            message = fromEdit ? R.string.cancel_group_edit_content : R.string.cancel_group_content;
        } else {
            message = fromEdit ? R.string.cancel_chasse_edit_content : R.string.cancel_chasse_content;
        }
        DialogPlus dialog = createDialog(R.string.cancel_creation_title, message, true, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.tv_yes:
                        dialog.dismiss();
                        if (fromEdit) {
                            mActivity.returnFragmentByName(code == 101 ? "EditGroupListFragment" : "EditChasseMainFragment");
                        } else {
                            // Giving up a creation pops from the first step up. If that step is
                            // not on the stack, getIndex returns the entry count and nothing is
                            // popped. The alert flag is reset as leavePublication does.
                            popFrom(getIndex(code == 101 ? "CreateGroupFragmentStep1" : "CreateChasseFragmentStep1"));
                            ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                        }
                        break;
                    case R.id.tv_no:
                        dialog.dismiss();
                        break;
                }
            }
        });
        setDialogButtons(dialog, R.string.yes, R.string.no);
        dialog.show();
    }

    /**
     * Back-stack index of the screen named tag: the entry added under that name, or else the entry
     * that added the fragment with that tag (each screen is added by one entry). Popping every
     * entry from the top down to this index removes the screen; the entry count when it is absent.
     */
    protected int getIndex(String tag) {
        // Names given to addToBackStack are searched first, newest first, so the topmost entry of
        // that name wins.
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        for (int i = count - 1; i >= 0; i--) {
            if (tag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                return i;
            }
        }
        // Screens added with a null back-stack name can only be found here, by their tag.
        Fragment screen = fragmentManager.findFragmentByTag(tag);
        if (screen == null) {
            return count;
        }
        // Counting down from the entry count, one for each BaseFragment from the top down to and
        // including the screen, gives the entry that added it. Example: 4 entries and fragments
        // home, A, B, C with B the screen: C gives 3, B gives 2. So 2 is returned, and popping
        // entries 3 and 2 removes C and B. The max keeps the result at 0 or more when more screens
        // are counted than there are entries.
        int index = count;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment) {
                index--;
            }
            if (fragment == screen) {
                break;
            }
        }
        return Math.max(index, 0);
    }

    private void popFrom(int index) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // The entry count is read once, and popBackStack only queues each pop, so the loop queues
        // count - index pops. Example: 6 entries and index 2 give 4 pops. An index equal to the
        // count, as getIndex returns for an absent screen, pops nothing.
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= index; i--) {
            fragmentManager.popBackStack();
        }
    }

    /** Offers the Wi-Fi settings when Wi-Fi is off, since it sharpens the position on the map. */
    protected void checkWifiEnableorNot() {
        // WifiManager is taken from the application context so that it does not hold on to the
        // activity.
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.wifi_disabled)
                    .setPositiveButton(getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .setNegativeButton(getString(R.string.annuler).toUpperCase(), null)
                    .show();
        }
    }

    // ---------- Publications waiting for the sync adapter

    /** Queues the publication in the sync provider and asks for an upload now. */
    protected void savePendingPost(PendingPublication publication) {
        try {
            // Every field of the pending publication goes into one row, with the logged-in email
            // as its account. The same email names the account whose sync is requested.
            ContentValues values = new ContentValues();
            values.put(PublishcationEntry.Entry.COLUMN_NAME_ENTRY_ID, publication.getId());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_CONTENT, publication.getContent());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_URLSTRING, publication.getUrlString());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_PUBLICATIONGROUP, publication.getPublicationGroup());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_CHASSES, publication.getPublicationChasse());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_TYPE, publication.getType());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_SHARE, publication.getShare());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_WITHOUTS, publication.getWithouts());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_OBSERVATION, publication.getObservation());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_LAT, publication.getLat());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_LNG, publication.getLon());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_ALTITUE, publication.getAltitude());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_LEGEND, publication.getLegend());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_COLOR, publication.getColor());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_FILENAME, publication.getFileName());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_TAGS, publication.getTags());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_ADDRESS, publication.getAddress());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_CREATEDTIME, publication.getCreatedTime());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_RETRY_COUNT, publication.getRetryCount());
            values.put(PublishcationEntry.Entry.COLUMN_NAME_ACCOUNT, PreferenceManager.getEmail(mActivity));
            mActivity.getContentResolver().insert(PublishcationEntry.Entry.CONTENT_URI, values);
            // The upload is asked for only after the insert succeeded. If anything throws, the
            // publication is not queued and only a log line remains.
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    // ---------- Screens of the other areas

    /** Adds the screen on top of this one under tag; back comes here again. */
    private void showScreen(Fragment screen, String tag, String backStackName) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The screen is added, not replaced: the one below stays in the frame under it, and back
        // pops this entry to show it again. A null backStackName leaves the entry unnamed, so
        // getIndex finds the screen by its tag only.
        transaction.add(R.id.content_frame, screen, tag);
        transaction.addToBackStack(backStackName);
        transaction.commit();
    }

    /** An action of a floating menu: the menu closes, then the screen opens for a logged-in user. */
    private void showScreenFromMenu(FloatingActionMenu menu, Fragment screen, String tag, String backStackName) {
        // The menu closes first, so it also closes when the sign-in dialog shows instead of the
        // screen.
        menu.close(true);
        if (!isLogin) {
            showSiginDialog();
            return;
        }
        showScreen(screen, tag, backStackName);
    }

    /** The friends' screens, from their first tab: inviting friends. */
    protected void addAmis(FloatingActionMenu menu) {
        showScreenFromMenu(menu, AmisInvitePrepareEmailFragment.getInstance(""), "AmisInvitePrepareEmailFragment", null);
    }

    /** A new discussion: the friends to write to are picked first. */
    protected void addDiscussion(FloatingActionMenu menu) {
        showScreenFromMenu(menu, new AmisChatFragment(), "AmisChatFragment", null);
    }

    /** The favourite addresses to pick from; the maps centre on the one chosen (MainActivity keeps it). */
    protected void addFavoritePlace(FloatingActionMenu menu) {
        Bundle args = new Bundle();
        args.putBoolean("isSelectAddress", true);
        args.putInt("from", NPConstants.FROM_MAP);
        CarteAdressFavoriteFragment fragment = new CarteAdressFavoriteFragment();
        fragment.setArguments(args);
        showScreenFromMenu(menu, fragment, "CarteAdressFavoriteFragment", "CarteAdressFavoriteFragment");
    }

    /** Creation of an agenda (hunt). */
    protected void addAgenda(FloatingActionMenu menu) {
        showScreenFromMenu(menu, new CreateChasseFragmentStep1(), "CreateChasseFragmentStep1", null);
    }

    /**
     * Creation of a group, which is made for one of the user's deceased (CreateGroupFragmentStep1
     * leaves at once without one): for the only one at once; with several, from their pages, which
     * each offer it; with none, the deceased's profile is created first.
     */
    protected void addGroup(FloatingActionMenu menu) {
        // The branch depends on how many deceased profiles DefuntDB holds for the user: exactly
        // one, more than one, or none.
        ArrayList<DefuntProfil> defunts = DefuntDB.getInstance().getMyDefunts();
        if (defunts.size() == 1) {
            Bundle args = new Bundle();
            args.putString("defunt_id", defunts.get(0).getId());
            CreateGroupFragmentStep1 fragment = new CreateGroupFragmentStep1();
            fragment.setArguments(args);
            showScreenFromMenu(menu, fragment, "CreateGroupFragmentStep1", null);
        } else if (defunts.size() > 1) {
            showScreenFromMenu(menu, new MesDefuntsFragment(), "mesDefuntsFragment", null);
        } else {
            showScreenFromMenu(menu, new CreateDefunStep1(), "CreateDefunStep1", "CreateDefunStep1");
        }
    }

    /**
     * After a 401, from a background task: logs in again with the saved credentials. True when a
     * new session is saved and the request can be retried; otherwise the user is logged out, or the
     * maintenance screen shows on 503.
     */
    protected boolean reLogin() {
        // This sends a network request on the calling thread, so it belongs in a background task,
        // never on the UI thread. Without saved credentials there is nothing to log in with, and
        // the user is logged out.
        if (!PreferenceManager.isSaveLogin(mActivity)) {
            logOut();
            return false;
        }
        String url;
        // A Facebook account logs in again by its Facebook id; any other account sends the saved
        // email and password.
        if (PreferenceManager.isFBLogin(mActivity)) {
            url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity);
        } else {
            url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                    + PreferenceManager.getLoginPassword(mActivity);
        }
        url += "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        WebResponse loginResponse = BaseWebService.getInstance().getWithoutSession(url);
        // A 200 with an empty body is not a success; it falls through to the last branch and its
        // empty message.
        if (loginResponse.code == 200 && !TextUtils.isEmpty(loginResponse.content)) {
            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
            return true;
        } else if (loginResponse.code == 503) {
            showMaintenance();
        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
            logOut();
        } else {
            showToast(loginResponse.content);
        }
        return false;
    }

    protected void logOut() {
        // The session id is cleared at once on the calling thread. deConnect is posted to the UI
        // thread because logOut is also reached from background tasks, such as reLogin.
        PreferenceManager.setSessionID(null, mActivity);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.deConnect();
            }
        });
    }

    /** The server is in maintenance (503): the app shows only the maintenance screen. */
    protected void showMaintenance() {
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        // NEW_TASK with CLEAR_TASK leaves the maintenance screen alone in a new task, so back
        // cannot return to the app's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** A report, from the first screen of its wizard. */
    protected void addSignalement(FloatingActionMenu menu) {
        // addNewPublication checks the login itself, so the menu is closed here first in both
        // cases.
        menu.close(true);
        addNewPublication(NPConstants.FROM_MUR);
    }

    /** A publication, as the wall makes one. */
    protected void addPublication(FloatingActionMenu menu) {
        showScreenFromMenu(menu, CreatePublicationStep1.getInstance(null, NPConstants.FROM_MUR, 0), "CreatePublicationStep1",
                "CreatePublicationStep1");
    }

    /**
     * A new report or publication made from the screen coded from (101 group wall, 102 hunt wall,
     * 105 map, 106 group map, 107 hunt map, 109 live hunt). The wizard fills the application's
     * draft, from its first screen, which asks whether to start from a favourite (no: legend,
     * colour, then whether to place it on a map).
     */
    protected void addNewPublication(int from) {
        if (!isLogin) {
            showSiginDialog();
            return;
        }
        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(newReportDraft());
        // The draft is put in the application before the wizard's first screen is added.
        showScreen(UseFavoriteQuestionFragment.getInstance(from), "UseFavoriteQuestionFragment", null);
    }

    /**
     * The same, placed at once where a map shows: the draft gets the place, as the wizard's map
     * screen gives it, and the wizard goes on from the step after the map.
     */
    protected void addNewPublicationOnMap(double lat, double lng, int from) {
        if (!isLogin) {
            showSiginDialog();
            return;
        }
        Publications draft = newReportDraft();
        // The "true" text is what addPublicationToDB checks to keep a publication on the map. The
        // coordinates are kept as text, e.g. 45.5 becomes "45.5", and are parsed back with
        // Double.parseDouble there.
        draft.setGeoLoc("true");
        draft.setLati(String.valueOf(lat));
        draft.setLongi(String.valueOf(lng));
        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(draft);
        showScreen(SignalStep3Fragment.getInstance(lat, lng, from), "SignalStep3Fragment", null);
    }

    /** A report of the user, made now, as the wizard's map screen makes one. */
    private Publications newReportDraft() {
        Publications draft = new Publications();
        draft.setCreated(DateUtils.getCurrentFrDateTime());
        draft.setOwnerId(PreferenceManager.getUserId(mActivity));
        draft.setOwnerFirstName(PreferenceManager.getFirstName(mActivity));
        draft.setOwnerLastName(PreferenceManager.getLastName(mActivity));
        draft.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
        draft.setType(BaseMapPoint.TYPE_SIGNALEMENT);
        return draft;
    }

    /** Adds a geolocated publication to the map store (PublicationDB), or updates it there. */
    protected void addPublicationToDB(Publications publication) {
        // Only publications whose geoLoc is "true", in any case, go on the map; for the others any
        // stored row is left as it is.
        if (!publication.getGeoLoc().equalsIgnoreCase("true")) {
            return;
        }
        PublicationDB db = PublicationDB.getInstance();
        // postId, ownerId and share must hold integer text, and lati and longi decimal text. A
        // parse failure throws out of this method before anything is written.
        int postId = Integer.parseInt(publication.getPostId());
        CarteLocal carteLocal = db.getCarteLocal(postId);
        boolean isNew = carteLocal == null;
        if (isNew) {
            carteLocal = new CarteLocal();
            carteLocal.postId = postId;
        }
        carteLocal.ownerId = Integer.parseInt(publication.getOwnerId());
        carteLocal.type = publication.getMediaType();
        carteLocal.lat = Double.parseDouble(publication.getLati());
        carteLocal.lon = Double.parseDouble(publication.getLongi());
        carteLocal.legend = publication.getLegend();
        carteLocal.picto = publication.getMarkerPicto();
        carteLocal.sharing = Integer.valueOf(publication.getShare());
        carteLocal.groups = publication.getStringGroupIDsWithQuote();
        carteLocal.hunts = publication.getStringHuntIDsWithQuote();
        carteLocal.sharedUsers = publication.getStringUserIDsWithQuote();
        // Both sharing flags are always set to 1 here, whatever the publication's sharing.
        carteLocal.isSharingFriend = 1;
        carteLocal.isSharingMember = 1;
        carteLocal.updateTime = publication.getUpdatedTime();
        // The category comes from the first observation only. Without observations, a stored row
        // keeps its category and a new row has the field's default.
        if (publication.getObservation() != null && publication.getObservation().size() > 0) {
            carteLocal.category_id = publication.getObservation().get(0).id;
        }
        // The row is looked up by postId first, so a publication already stored is updated in
        // place rather than added twice.
        if (isNew) {
            db.add(carteLocal);
        } else {
            db.update(carteLocal);
        }
    }

    /** A group a publication is shared with is named only to its members (the user's stored groups). */
    protected boolean isAddGroupToList(MesGroupItem group) {
        // This is a membership test only: the group is named when the user's GroupDB holds its id.
        return GroupDB.getInstance().get(group.getGroupID()) != null;
    }

    protected boolean isAddAgendaToList(MesLounges lounge) {
        return HuntDB.getInstance().get(lounge.getLoungeId()) != null;
    }

    /** The group's wall; its admins (access 3) manage it. */
    protected void enterGroup(MesGroupItem groupItem, int groupId) {
        Bundle args = new Bundle();
        args.putInt("groupID", groupId);
        // isAdmin comes from the item's access, while groupId is passed apart from the item and
        // stored as given.
        args.putBoolean("isAdmin", groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
        args.putParcelable("groupObject", groupItem);
        GroupMurFragment fragment = new GroupMurFragment();
        fragment.setArguments(args);
        showScreen(fragment, "GroupMurFragment", "GroupMurFragment");
    }

    /** The hunt's wall. */
    protected void enterMurChasse(MesLounges lounge, int loungeId) {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeId);
        // Hunts are compared with the same admin access value as groups.
        args.putBoolean("isAdmin", lounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
        args.putParcelable("chasseObject", lounge);
        ChasseMurFragment fragment = new ChasseMurFragment();
        fragment.setArguments(args);
        showScreen(fragment, "ChasseMurFragment", "ChasseMurFragment");
    }

    /** Where the publication is, to see on the app's map or to go to with a GPS application. */
    protected void showAllerDialog(Publications publication, int from) {
        new PostAllerDialog(mActivity, publication, from).show();
    }

    /**
     * An invitation to a group the user is not in yet (from a push). Accepted, the group lists
     * open and enter it once loaded; later, the invitation waits in the group invitations.
     */
    public void showGroupInvitationDialog(final int objectId, String senderName, String groupName, String defuntName) {
        String message = TextUtils.isEmpty(defuntName)
                ? getString(R.string.invite_group_content, senderName, groupName)
                : getString(R.string.invite_group_defunt_content, senderName, groupName, defuntName);
        showInvitationDialog(R.string.invite_group_title, message, String.valueOf(objectId),
                AcceptInvitationDoInBackground.TYPE_GROUP, new Runnable() {
                    @Override
                    public void run() {
                        // The group lists are marked for update before they open, so the newly
                        // joined group is loaded and can be entered.
                        PreferenceManager.setUpdateGroupes(true, mActivity);
                        Bundle args = new Bundle();
                        args.putInt("groupID", objectId);
                        args.putString("PushType", "group.join.accepted");
                        MesGroupFragment fragment = new MesGroupFragment();
                        fragment.setArguments(args);
                        showScreen(fragment, "MesGroupFragment", "MesGroupFragment");
                    }
                });
    }

    /** The same for an agenda (hunt); accepted, the user's agendas open and enter it. */
    public void showAgendaInvitationDialog(final int objectId, String senderName, String agendaName, String defuntName) {
        String message = TextUtils.isEmpty(defuntName)
                ? getString(R.string.invite_agenda_content, senderName, agendaName)
                : getString(R.string.invite_agenda_defunt_content, senderName, agendaName, defuntName);
        showInvitationDialog(R.string.invite_agenda_title, message, String.valueOf(objectId),
                AcceptInvitationDoInBackground.TYPE_AGENDA, new Runnable() {
                    @Override
                    public void run() {
                        Bundle args = new Bundle();
                        args.putInt("chasseID", objectId);
                        args.putString("PushType", "lounge.join.accepted");
                        MesChasseFragment fragment = new MesChasseFragment();
                        fragment.setArguments(args);
                        showScreen(fragment, "MesChasseFragment", "MesChasseFragment");
                    }
                });
    }

    /**
     * An invitation to a deceased person's page. Accepted, the profile is stored and the user's
     * deceased open on it, or reload on it if already on top (AcceptInvitationDoInBackground
     * leaves "jumptodefunt").
     */
    public void showDefuntInvitationDialog(String objectId, String defuntName, String senderName) {
        showInvitationDialog(R.string.invite_defunt_title,
                getString(R.string.invite_defunt_content, senderName, defuntName), objectId,
                AcceptInvitationDoInBackground.TYPE_DEFUNT, new Runnable() {
                    @Override
                    public void run() {
                        // The top screen of the content frame decides: an open MesDefuntsFragment
                        // reloads rather than a second one being stacked on it.
                        Fragment top = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (top instanceof MesDefuntsFragment) {
                            ((MesDefuntsFragment) top).refreshPage();
                        } else {
                            showScreen(new MesDefuntsFragment(), "mesDefuntsFragment", null);
                        }
                    }
                });
    }

    /** Accept sends the acceptance, then runs onAccepted; later just closes. */
    private void showInvitationDialog(int title, String message, final String objectId, final int objectType,
                                      final Runnable onAccepted) {
        DialogPlus dialog = createDialog(title, message, true, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.tv_yes:
                        dialog.dismiss();
                        // The progress shows while the acceptance is sent and hides on both
                        // outcomes.
                        showProgressDialog(true);
                        new AcceptInvitationDoInBackground(objectId, objectType, mActivity,
                                new AcceptInvitationDoInBackground.AcceptInvitationListener() {
                                    @Override
                                    public void finish() {
                                        showProgressDialog(false);
                                        // onAccepted adds or refreshes a screen, which is skipped
                                        // when the activity is already finishing.
                                        if (!mActivity.isFinishing()) {
                                            onAccepted.run();
                                        }
                                    }

                                    @Override
                                    public void onError(String message) {
                                        showProgressDialog(false);
                                        showToast(message);
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case R.id.tv_no:
                        dialog.dismiss();
                        break;
                }
            }
        });
        setDialogButtons(dialog, R.string.accepter, R.string.invite_later);
        dialog.show();
    }

    // ---------- Memory and map filters

    /** Empties the image memory cache; after an OutOfMemoryError, collect also asks for a GC. */
    protected void freeMemory(boolean collect) {
        // Only the images held in memory are dropped; the loader's disk cache is untouched.
        imageLoader.clearMemoryCache();
        if (collect) {
            System.gc();
        }
    }

    /** The ids of a filter value stored as "id_title,id_title": "12_Paul,40_Anne" gives "12,40". */
    protected String getIds(String values) {
        // Null or empty is returned as it is. An item without "_" is kept whole, so "7,12_Paul"
        // gives "7,12".
        if (TextUtils.isEmpty(values)) {
            return values;
        }
        StringBuilder ids = new StringBuilder();
        for (String value : values.split(",")) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            // Only the text before the first "_" is kept, so "12_Jean_Paul" gives "12".
            int end = value.indexOf("_");
            ids.append(end < 0 ? value : value.substring(0, end));
        }
        return ids.toString();
    }

    // ---------- Tab bars

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mur_menu_mur:
                    callMurFragment();
                    break;
                case R.id.mur_menu_filter:
                    callFilterFragment();
                    break;
                case R.id.mur_menu_setting:
                    callSettingFragment();
                    break;
                case R.id.group_bar_mine:
                    showMyGroup();
                    break;
                case R.id.group_bar_all:
                    showAllGroup();
                    break;
                case R.id.group_bar_invite:
                    showInviteScreen();
                    break;
                case R.id.group_bar_setting:
                    showGroupCommonSettings();
                    break;
                case R.id.chasse_bar_mine:
                    showMyChasse();
                    break;
                case R.id.chasse_bar_all:
                    showAllChasse();
                    break;
                case R.id.chasse_bar_history:
                    showHistoryChasse();
                    break;
                case R.id.chasse_bar_invite:
                    showChasseIntiveScreen();
                    break;
                case R.id.chasse_bar_setting:
                    showChasseCommonSettings();
                    break;
                case R.id.group_tab_mur:
                // Group and hunt tabs share the wall and map hooks; the same override serves
                // whichever bar the screen shows.
                case R.id.chasse_tab_mur:
                    showMurTab();
                    break;
                case R.id.group_tab_carte:
                case R.id.chasse_tab_map:
                    showCarteTab();
                    break;
                case R.id.group_tab_chat:
                    showGroupChat();
                    break;
                case R.id.group_tab_agenda:
                    showAgendaTab();
                    break;
                case R.id.group_tab_setting:
                    showInsideGroupSetting();
                    break;
                case R.id.chasse_tab_chat:
                    showDiscussion();
                    break;
                case R.id.chasse_tab_member:
                // Members (for admins) and information (for the others) call the same hook;
                // handleInsideChasseHeaderBar shows only one of the two.
                case R.id.chasse_tab_info:
                    showMembers();
                    break;
                case R.id.chasse_tab_setting:
                    showInsideChasseSetting();
                    break;
            }
        }
    };

    private void setTabListener(View root, int... ids) {
        for (int id : ids) {
            // Every id must exist under root; findViewById returns null for an absent one, and
            // setting the listener then throws.
            root.findViewById(id).setOnClickListener(tabClickListener);
        }
    }

    /** The index-th child of bar (from 1) is selected, the others not. */
    private void selectTab(View bar, int index) {
        ViewGroup tabs = (ViewGroup) bar;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The index counts from 1, so index 2 selects child 1, and 0 or any number past the
            // last tab selects none.
            tabs.getChildAt(i).setSelected(i == index - 1);
        }
    }

    /** The wall's bar (layout mur_menu_bar): 1 wall, 2 filter, 3 settings. */
    protected void setupMenuBar(View view, int index) {
        menuBar = view.findViewById(R.id.mur_menu_bar);
        setTabListener(view, R.id.mur_menu_mur, R.id.mur_menu_filter, R.id.mur_menu_setting);
        selectTab(menuBar, index);
    }

    /** The bar of the group lists (layout group_list_bar): my groups, all groups, invitations, settings. */
    protected void handleGroupHeaderBar(View view) {
        groupBar = view.findViewById(R.id.group_list_bar);
        groupRequestCount = (TextView) view.findViewById(R.id.group_bar_request_count);
        setTabListener(view, R.id.group_bar_mine, R.id.group_bar_all, R.id.group_bar_invite, R.id.group_bar_setting);
    }

    /** 1 my groups, 2 all groups, 3 invitations. */
    protected void setActiveGroupBar(int index) {
        // handleGroupHeaderBar must have run first; groupBar is set only there.
        selectTab(groupBar, index);
    }

    /** The bar of the hunt lists (layout chasse_list_bar): mine, all, history, invitations, settings. */
    protected void handleChasseHeaderBar(View view) {
        tv_my_chasse = (TextView) view.findViewById(R.id.tv_my_chasse);
        tv_search_chasse = (TextView) view.findViewById(R.id.tv_search_chasse);
        tv_history_chasse = (TextView) view.findViewById(R.id.tv_history_chasse);
        tv_invite_chasse = (TextView) view.findViewById(R.id.tv_invite_chasse);
        v_a_mon_selected = view.findViewById(R.id.v_a_mon_selected);
        v_a_search_selected = view.findViewById(R.id.v_a_search_selected);
        v_a_invite_selected = view.findViewById(R.id.v_a_invite_selected);
        chasseRequestCount = (TextView) view.findViewById(R.id.chasse_bar_request_count);
        setTabListener(view, R.id.chasse_bar_mine, R.id.chasse_bar_all, R.id.chasse_bar_history, R.id.chasse_bar_invite,
                R.id.chasse_bar_setting);
    }

    /** The pending group invitations on the bar's tab; with save, also kept for the other screens. */
    protected void showGroupRequestCount(int count, boolean save) {
        if (save) {
            PreferenceUtils.saveInt(PreferenceUtils.GROUP_NOTIFY_COUNT, count, mActivity);
        }
        // groupRequestCount is set only by handleGroupHeaderBar, which must have run first.
        showRequestCount(groupRequestCount, count);
    }

    protected void showChasseRequestCount(int count, boolean save) {
        if (save) {
            PreferenceUtils.saveInt(PreferenceUtils.CHASSE_NOTIFY_COUNT, count, mActivity);
        }
        // chasseRequestCount is set only by handleChasseHeaderBar, which must have run first.
        showRequestCount(chasseRequestCount, count);
    }

    private void showRequestCount(TextView badge, int count) {
        badge.setText(String.valueOf(count));
        // A count of 0 or less hides the badge, though its text is still set.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The tabs inside a group (layout group_tab_bar): wall, map, chat, agenda, settings. The chat
     * tab shows to members only when the group lets them see the chat; admins always see it.
     */
    protected void handleInsideGroupHeaderBar(View view) {
        insideGroupBar = view.findViewById(R.id.group_tab);
        setTabListener(view, R.id.group_tab_mur, R.id.group_tab_carte, R.id.group_tab_chat, R.id.group_tab_agenda,
                R.id.group_tab_setting);
        // With no groupObject yet, as while parseArguments is still fetching, the chat tab shows.
        // Call this once the object is known for the group's setting to apply.
        boolean showChat = groupObject == null || groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
                || groupObject.getAllowshowChat() == 1;
        view.findViewById(R.id.group_tab_chat).setVisibility(showChat ? View.VISIBLE : View.GONE);
    }

    /** 1 wall, 2 map, 3 chat, 4 agenda, 5 settings. */
    protected void setActiveInsideGroupBar(int index) {
        selectTab(insideGroupBar, index);
    }

    /**
     * The tabs inside a hunt (layout chasse_tab_bar): wall, map, chat, members for its admins or
     * information for the others, settings. The chat tab shows to members only when the hunt lets
     * them see the chat. The screens mark their own tab.
     */
    protected void handleInsideChasseHeaderBar(View view, boolean isAdmin, int loungeId) {
        // The given id replaces any loungeID read by parseArguments.
        loungeID = loungeId;
        tv_chasse_mur = (TextView) view.findViewById(R.id.tv_chasse_mur);
        tv_chasse_map = (TextView) view.findViewById(R.id.tv_chasse_map);
        tv_chasse_chat = (TextView) view.findViewById(R.id.tv_chasse_chat);
        tv_chasse_member = (TextView) view.findViewById(R.id.tv_chasse_member);
        tv_chasse_info = (TextView) view.findViewById(R.id.tv_chasse_info);
        tv_chasse_setting = (TextView) view.findViewById(R.id.tv_chasse_setting);
        ic_chasse_mur = (ImageView) view.findViewById(R.id.ic_chasse_mur);
        ic_chasse_map = (ImageView) view.findViewById(R.id.ic_chasse_map);
        ic_chasse_chat = (ImageView) view.findViewById(R.id.ic_chasse_chat);
        ic_chasse_member = (ImageView) view.findViewById(R.id.ic_chasse_member);
        ic_chasse_setting = (ImageView) view.findViewById(R.id.ic_chasse_setting);
        v_agenda_mur_selected = view.findViewById(R.id.v_agenda_mur_selected);
        v_agenda_carte_selected = view.findViewById(R.id.v_agenda_carte_selected);
        v_agenda_discussion_selected = view.findViewById(R.id.v_agenda_discussion_selected);
        v_agenda_invite_selected = view.findViewById(R.id.v_agenda_invite_selected);
        v_agenda_info_selected = view.findViewById(R.id.v_agenda_info_selected);
        v_agenda_param_selected = view.findViewById(R.id.v_agenda_param_selected);
        setTabListener(view, R.id.chasse_tab_mur, R.id.chasse_tab_map, R.id.chasse_tab_chat, R.id.chasse_tab_member,
                R.id.chasse_tab_info, R.id.chasse_tab_setting);
        // Exactly one of the members and information tabs shows, chosen by isAdmin.
        view.findViewById(R.id.chasse_tab_member).setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.chasse_tab_info).setVisibility(isAdmin ? View.GONE : View.VISIBLE);
        // As for groups, a hunt not yet known shows the chat tab; call this after loungeObject is
        // set.
        boolean showChat = isAdmin || loungeObject == null || loungeObject.getAllowshowChat() == 1;
        view.findViewById(R.id.chasse_tab_chat).setVisibility(showChat ? View.VISIBLE : View.GONE);
    }

    // ---------- Hooks of the tabs and shared actions, overridden by the screens

    public void callMurFragment() {
    }

    /**
     * Like every hook here, this is empty by default: a tab whose hook a screen does not override
     * does nothing.
     */
    public void callFilterFragment() {
    }

    public void callSettingFragment() {
    }

    protected void showMurTab() {
    }

    protected void showCarteTab() {
    }

    protected void showGroupChat() {
    }

    protected void showAgendaTab() {
    }

    protected void showInsideGroupSetting() {
    }

    protected void showDiscussion() {
    }

    protected void showMembers() {
    }

    protected void showInsideChasseSetting() {
    }

    protected void showMyGroup() {
    }

    protected void showAllGroup() {
    }

    protected void showInviteScreen() {
    }

    protected void showGroupCommonSettings() {
    }

    protected void showMyChasse() {
    }

    protected void showAllChasse() {
    }

    protected void showHistoryChasse() {
    }

    protected void showChasseIntiveScreen() {
    }

    protected void showChasseCommonSettings() {
    }

    public void addPhoto() {
    }

    public void addVideo() {
    }

    public void addFromGallery(String type, int requestCode) {
    }

    public void getContact() {
    }

    public void setupMyLocation() {
    }

    public void setupMyLocationButton(boolean isVR) {
    }
}
