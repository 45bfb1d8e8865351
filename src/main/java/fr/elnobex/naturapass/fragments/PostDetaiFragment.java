/*
 * Shows one publication in full: author, text, photo or video preview, date, location, observation
 * details, and the groups and hunts it was shared to. It also offers report, blacklist, edit and
 * delete actions on the post, plus a comment list adapter with like, edit and delete actions.
 * onCreate restores the post, group, hunt and origin code. onCreateView binds the views and calls
 * displayData(true), which renders the local copy and may start GetPostDoInBackground; that task's
 * completion calls displayData(false). The `posts` object is the shared state: background tasks
 * write server results into it and the UI reads from it. The origin code `from` picks colors,
 * icons and string resources.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.carte.AgendaView;
import fr.elnobex.naturapass.fragments.carte.GroupView;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapBaseFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.LiveMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.mur.ChangeStatusDialog;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.signalement.SignalCommentDialog;
import fr.elnobex.naturapass.fragments.signalement.SignalezDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail fragment built on HMapBaseFragment. From that base it uses mActivity, imageLoader, the
 * typefaces, isLogin, groupObject, loungeObject, groupID, TotalMyChasse, showProgressDialog,
 * showToast and onBackPress. It overrides the base class's tab and navigation hooks near the end
 * of the class. Every background task except GetCommentDoInBackground handles a 401 by logging in
 * again with the stored credentials and repeating its own request.
 */
public class PostDetaiFragment extends HMapBaseFragment {
    private static final String TAG = PostDetaiFragment.class.getName();
    /**
     * Key for the origin code, used in the arguments bundle and in saved state alike. onCreate
     * falls back to FROM_MUR when the key is absent.
     */
    private static final String FROM_FRAGMENT = "from_fragment";
    /**
     * Key for the group object, shared by getInstance, onCreate and onSaveInstanceState, so
     * arguments and saved state restore through the same lookup.
     */
    private static final String GROUP_ITEM = "groupInfo";
    private RelativeLayout whole_layout;
    private TextView user_name_tv, desc_tv, date_tv, like_bottom_tv, comment_bottom_tv, total_likes_comments_tv;
    private String firstName;
    private ImageView post_image, profile_image, like_image;
    /**
     * The publication on screen. GetPostDoInBackground, GetCommentDoInBackground and the like
     * tasks write server results into it, and displayData reads it. After such a write the screen
     * only matches once a render step has run again.
     */
    private Publications posts;
    private ImageView play_btn;
    /**
     * Image loader settings: options for post media, avatarOptions for round profile pictures.
     * Both are built in onCreateView before displayData first uses them.
     */
    private DisplayImageOptions options, avatarOptions;
    private RelativeLayout publication_comment_layout;
    private RelativeLayout post_layout, rl_federation, rl_group, rl_hunts, like_layout;
    private ScrollView mScrollView;
    private LinearLayout ll_setting_button, ll_obs, ll_obs_attachments, ll_obs_content;
    private LinearLayout geo_layout, geo_layout_lat_lon, bottom_text_layout;
    private TextView address_tv, latLon_tv;
    /**
     * Comment list whose load-more header is added by getComments or displayComments, and whose
     * rows come from CommentListAdapater.
     */
    private ExpandableHeightListView commentListView;
    private RelativeLayout rl_back;
    /**
     * Created on the first displayComments call that finds comments. Later calls only refresh it.
     * The edit and like tasks call notifyDataSetChanged on it.
     */
    private CommentListAdapater commentListAdapter;
    /**
     * Rows read by CommentListAdapater. It is reassigned from posts.getComments() when comments
     * are prepared, and edited in place by the comment delete and like tasks.
     */
    private ArrayList<Comments> commentList = new ArrayList<Comments>();
    private ImageButton envoyer_tv;
    private RelativeLayout rl_person;
    private EditText comment_editext;
    private TextView tv_obs, tv_share, tv_federation, tv_federation_value;
    /**
     * Absolute URLs built in displayData and handed to ViewPhotoActivity when the photo is tapped:
     * the base image URL followed by the media or avatar path.
     */
    private String postImgUrl;
    private String profileImgUrl;
    private InputMethodManager imm;
    /**
     * Author name assembled in displayData and sent to the photo viewer. It starts empty, so on
     * the first render a missing first name gives the last name with a leading space.
     */
    private String fullName = "", postCommentText = "";
    private ImageView setting_button;
    /**
     * Resolves a readable address from the coordinates when the post has none stored. It is
     * created in onCreateView before displayData needs it.
     */
    private AddressLoader addressloader = null;
    private TextView status_tv, tv_groups, tv_groups_value, tv_hunts_value, tv_hunts, tv_person, tv_person_value;
    private LinearLayout layout_status, comment_layout;
    private TextView error_message, txtAller;
    private ImageView iconShare;
    private TextView txtShareTitle;
    private TextView mTextView;
    private ProgressBar mloadingProgressBar;
    private ImageView mLoadingIcon;
    private ViewGroup mHeaderView;
    /**
     * Formatted post date shown in date_tv and passed to the photo viewer. displayData sets it to
     * an empty string when the server value is missing or the text "null".
     */
    private String createdDate;
    /**
     * Comment id that LikeCommentDoInBackround puts into its URL. getView overwrites it for every
     * row it binds, so the like click handler assigns it again right before starting the task.
     */
    private String id_comment;

    private RelativeLayout top_content;
    private RelativeLayout group_hunt_share, agenda_button, group_button;
    private ImageView icon_arrow_agenda, icon_arrow_group;
    private LinearLayout agenda_value, group_value;
    /**
     * Overwritten in onCreate from saved state or arguments; this initial value only stands until
     * then.
     */
    private boolean isCommentShow = true;
    /**
     * Open state of the hunts panel and the groups panel built in updateGroupHuntShare. Opening
     * either panel sets the other flag to false, so at most one is open.
     */
    private boolean isAgendaActivate = false;
    private boolean isGroupActivate = false;
    private View tab_bar, group_bar, agenda_bar;
    /**
     * Origin code of the screen that opened this one. Switches on it choose colors, icons, string
     * resources, the detail origin for editing, and how many screens the live navigation pops. It
     * is assigned only in onCreate.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * Detail origin handed to EditListFragment. displayPopupWindow recomputes it from `from` each
     * time the post menu opens.
     */
    private int fromDetail = NPConstants.FROM_MUR_DETAIL;
    /**
     * Whether the user is admin of the group or hunt passed in. It is forwarded in the bundles
     * that open the group and hunt screens.
     */
    private boolean isAdmin = false;

    /**
     * Packs the post, group, hunt, origin code and comment flag into the arguments, so they
     * survive when the system recreates the fragment. The post must be non-null and have a
     * non-null comment list, because the log line below reads its comment count.
     */
    public static PostDetaiFragment getInstance(Publications post, MesGroupItem groupInfo, MesLounges chasseObject, int from, boolean isShowComment) {
        PostDetaiFragment mFragment = new PostDetaiFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        bundle.putParcelable("chasseObject", chasseObject);
        bundle.putParcelable(GROUP_ITEM, groupInfo);
        bundle.putInt(FROM_FRAGMENT, from);
        bundle.putBoolean("isCommentShow", isShowComment);
        mFragment.setArguments(bundle);
        Logger.i(TAG, "call createInstance in PostDetaiFragment:" + post.getComments().size());
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments; both use the same keys. Missing values
        // fall back to FROM_MUR for the origin and false for the comment flag. With no arguments
        // at all, the post stays null, and displayData later shows an error and leaves the screen.
        if (savedInstanceState != null) {
            posts = savedInstanceState.getParcelable("post");
            groupObject = savedInstanceState.getParcelable(GROUP_ITEM);
            loungeObject = savedInstanceState.getParcelable("chasseObject");
            from = savedInstanceState.getInt(FROM_FRAGMENT, NPConstants.FROM_MUR);
            isCommentShow = savedInstanceState.getBoolean("isCommentShow", false);
        } else {
            posts = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable(GROUP_ITEM) : null;
            loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;
            from = getArguments() != null ? getArguments().getInt(FROM_FRAGMENT, NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            isCommentShow = getArguments() != null ? getArguments().getBoolean("isCommentShow", false) : false;
        }


        // The hunt is checked second, so when both a group and a hunt are present the hunt
        // decides. Both checks compare against MesGroupItem.ADMIN_ACCESS. With neither present,
        // isAdmin keeps its default false.
        if (groupObject != null) {
            isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? true : false;
        }
        if (loungeObject != null) {
            isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? true : false;
        }
        Logger.i(TAG, "call onCreate in PostDetaiFragment");
    }

    /**
     * Stores the post, group, hunt and origin code under the keys that onCreate reads first, so a
     * recreated fragment shows the same post and origin.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.i(TAG, "call onSaveInstanceState in PostDetaiFragment");
        outState.putParcelable("post", posts);
        outState.putParcelable(GROUP_ITEM, groupObject);
        outState.putParcelable("chasseObject", loungeObject);
        outState.putInt(FROM_FRAGMENT, from);
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds every view of the detail layout, prepares the image options and click handlers, then
     * renders. whole_layout is hidden here and displayData makes it visible, so a post is not
     * shown while only partly filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "call onCreateView in PostDetaiFragment");
        final View view = inflater.inflate(R.layout.publication_detail_layout, container, false);
        layout_status = (LinearLayout) view.findViewById(R.id.layout_status);
        top_content = (RelativeLayout) view.findViewById(R.id.top_content);

        status_tv = (TextView) view.findViewById(R.id.status_tv);
        bottom_text_layout = (LinearLayout) view.findViewById(R.id.bottom_text_layout);
        publication_comment_layout = (RelativeLayout) view.findViewById(R.id.publication_comment_layout);
        envoyer_tv = (ImageButton) view.findViewById(R.id.envoyer_tv);
        comment_editext = (EditText) view.findViewById(R.id.comment_ediitext);
        user_name_tv = (TextView) view.findViewById(R.id.username_tv);
        post_image = (ImageView) view.findViewById(R.id.post_image);
        play_btn = (ImageView) view.findViewById(R.id.play_btn);
        post_layout = (RelativeLayout) view.findViewById(R.id.post_layout);
        whole_layout = (RelativeLayout) view.findViewById(R.id.whole_layout);
        whole_layout.setVisibility(View.GONE);
        date_tv = (TextView) view.findViewById(R.id.date_tv);
        desc_tv = (TextView) view.findViewById(R.id.desc_tv);

        address_tv = (TextView) view.findViewById(R.id.address_tv);
        geo_layout = (LinearLayout) view.findViewById(R.id.layout_geolocation_address);
        geo_layout_lat_lon = (LinearLayout) view.findViewById(R.id.layout_geolocation);
        latLon_tv = (TextView) view.findViewById(R.id.tv_geo);
        like_bottom_tv = (TextView) view.findViewById(R.id.like_bottom_tv);
        comment_bottom_tv = (TextView) view.findViewById(R.id.comment_bottom_tv);
        total_likes_comments_tv = (TextView) view.findViewById(R.id.total_likes_comments_tv);
        profile_image = (ImageView) view.findViewById(R.id.profile_image);
        like_image = (ImageView) view.findViewById(R.id.like_image);
        like_layout = (RelativeLayout) view.findViewById(R.id.like_layout);
        mScrollView = (ScrollView) view.findViewById(R.id.pull_to_refresh_sv);
        ll_setting_button = (LinearLayout) view.findViewById(R.id.rl_setting_button);
        setting_button = (ImageView) view.findViewById(R.id.setting_button);


        ll_obs = (LinearLayout) view.findViewById(R.id.ll_obs);
        tv_obs = (TextView) view.findViewById(R.id.tv_obs);
        tv_share = (TextView) view.findViewById(R.id.tv_share);

        tv_groups_value = (TextView) view.findViewById(R.id.tv_groups_value);
        tv_hunts_value = (TextView) view.findViewById(R.id.tv_hunts_value);
        rl_group = (RelativeLayout) view.findViewById(R.id.rl_group);
        rl_hunts = (RelativeLayout) view.findViewById(R.id.rl_hunts);
        tv_groups = (TextView) view.findViewById(R.id.tv_groups);
        tv_hunts = (TextView) view.findViewById(R.id.tv_hunts);

        ll_obs_attachments = (LinearLayout) view.findViewById(R.id.ll_obs_attachments);
        ll_obs_content = (LinearLayout) view.findViewById(R.id.ll_obs_content);

        rl_federation = (RelativeLayout) view.findViewById(R.id.rl_federation);
        tv_federation_value = (TextView) view.findViewById(R.id.tv_federation_value);
        tv_federation = (TextView) view.findViewById(R.id.tv_federation);
        error_message = (TextView) view.findViewById(R.id.error_message);
        comment_layout = (LinearLayout) view.findViewById(R.id.comment_layout);
        commentListView = (ExpandableHeightListView) view.findViewById(R.id.commentListView);

        txtAller = (TextView) view.findViewById(R.id.aller_tv);
        iconShare = (ImageView) view.findViewById(R.id.icon_share);
        txtShareTitle = (TextView) view.findViewById(R.id.share_title);

        //Share Live
        rl_person = (RelativeLayout) view.findViewById(R.id.rl_person);
        tv_person = (TextView) view.findViewById(R.id.tv_person);
        tv_person_value = (TextView) view.findViewById(R.id.tv_person_value);
        //Share Live END

        group_hunt_share = (RelativeLayout) view.findViewById(R.id.group_hunt_share);
        agenda_button = (RelativeLayout) view.findViewById(R.id.agenda_button);
        group_button = (RelativeLayout) view.findViewById(R.id.group_button);
        icon_arrow_agenda = (ImageView) view.findViewById(R.id.icon_arrow_agenda);
        icon_arrow_group = (ImageView) view.findViewById(R.id.icon_arrow_group);
        agenda_value = (LinearLayout) view.findViewById(R.id.agenda_value);
        group_value = (LinearLayout) view.findViewById(R.id.group_value);

        tab_bar = view.findViewById(R.id.nav_bar2);
        group_bar = view.findViewById(R.id.group_tab);
        agenda_bar = view.findViewById(R.id.chasse_tab);

        // The three tab bars from the layout start hidden, and no code in this class makes them
        // visible again.
        tab_bar.setVisibility(View.GONE);
        group_bar.setVisibility(View.GONE);
        agenda_bar.setVisibility(View.GONE);

        // Clears the comment-updated preference. Within this class only LikePostDoInBackround sets
        // it back to true, after a successful like change.
        PreferenceManager.setCommentUpdated(false, mActivity);
        addressloader = new AddressLoader(mActivity);
        // Input manager kept for later keyboard handling. dispatchTouchEvent fetches its own
        // instance instead of using this field.
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Must run after commentListView has been looked up, since the header is inflated with
        // that list as its parent.
        setupsListView();

        // Post media settings: placeholder while loading, for an empty URL and on failure; caching
        // in memory and on disk; EXIF orientation applied; exact scaling; RGB_565 bitmaps, which
        // use two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.media_placeholder).showImageForEmptyUri(R.drawable.media_placeholder).showImageOnFail(R.drawable.media_placeholder).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Avatar settings, the same as the media options but with rounded corners whose radius is
        // half the avatar dimension. For example, a 60px dimension gives a 30px radius, which
        // draws a circle for a square bitmap of that size.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2)).showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Guests see the sign-in prompt. Signed-in users get the post menu, anchored to this
        // layout and shown under the settings icon.
        ll_setting_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isLogin) {
                    showSiginDialog();
                } else {
                    displayPopupWindow(ll_setting_button, setting_button, posts);
                }
            }
        });

        // Tapping the bottom text opens SignalCommentDialog for this post with the current origin
        // code. No sign-in check is done here.
        bottom_text_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SignalCommentDialog(mActivity, posts, from).show();
            }
        });

        // Guests see the sign-in prompt. Otherwise UserCommentFragment is added over this screen
        // in content_frame and put on the back stack, so Back returns to the detail.
        publication_comment_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isLogin) {
                    showSiginDialog();
                } else {
                    UserCommentFragment commentFrag = UserCommentFragment.getInstance(posts, from);
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.add(R.id.content_frame, commentFrag, "UserCommentFragment").commit();
                }

            }
        });

        post_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Media type "100" goes to the photo viewer with the image URL, avatar URL, author
                // name and formatted date. Any other type is played through VideoActivity.
                if (posts.getMediaType().equals("100")) {

                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", postImgUrl);
                    intent.putExtra("profileImgUrl", profileImgUrl);
                    intent.putExtra("fullName", fullName);
                    intent.putExtra("createdDate", createdDate);
                    startActivity(intent);

                } else {
                    // Builds the video path from the media path. For example, "/m/resize/a.jpeg"
                    // becomes "/m/mp4/a.jpeg", then "/m/mp4/a" once the extension is cut, then
                    // "/m/mp4/a.mp4". String.replace swaps every occurrence of "resize", not just
                    // the first one.
                    String imagePath = posts.getMediaPath().replace("resize", "mp4");
                    int dotPos = imagePath.lastIndexOf('.');
                    // lastIndexOf returns -1 when there is no dot. In that case nothing is cut and
                    // ".mp4" is simply appended.
                    if (dotPos >= 0) {
                        imagePath = imagePath.substring(0, dotPos);
                    }
                    imagePath += ".mp4";
                    // The relative path is joined to the base image URL from BaseWebService, the
                    // same base used for the photo and avatar URLs.
                    String videoUrl = BaseWebService.getBaseImageUrl() + imagePath;
                    Logger.i("VIDEO_URL", videoUrl);
                    Intent intent = new Intent(mActivity, VideoActivity.class);
                    intent.putExtra("url", videoUrl);
                    startActivity(intent);
                }

            }
        });


        // Clears the stored comment-notification post id. displayData stores this post's id again,
        // but only when it starts a server refresh.
        PreferenceManager.setCommentNotificationPostID(null, getActivity());

        setupViews(view, roboto_regular);

        user_name_tv.setTypeface(roboto_bold);
        date_tv.setTypeface(roboto_light);
        address_tv.setTypeface(roboto_light);
        latLon_tv.setTypeface(roboto_light);
        tv_federation.setTypeface(roboto_bold);
        txtAller.setTypeface(roboto_bold);

        // Starts a timed analytics event named after this class. onDestroyView ends it, so the
        // measured time covers the life of this view.
        FlurryAgent.logEvent(PostDetaiFragment.class.getName(), true);

        // First render, with loadData true: the post passed in is drawn at once, and a refresh is
        // started when the user is signed in and online.
        displayData(true);

        return view;
    }

    /**
     * Fills the hunts panel and the groups panel from the post's share lists. Each panel's button
     * toggles it; opening one closes the other and scrolls the page to the bottom so the opened
     * list is in view. A list that is null or empty makes its button INVISIBLE rather than GONE,
     * so the layout keeps that space.
     */
    private void updateGroupHuntShare() {
        if (posts == null) {
            return;
        }

        ArrayList<MesGroupItem> groupes = posts.getGroupes();
        ArrayList<MesLounges> hunts = posts.getHunts();

        // displayData calls this at the end of each full render, so the comment input area and the
        // comment list end up hidden on this screen.
        comment_layout.setVisibility(View.GONE);
        commentListView.setVisibility(View.GONE);

        if (hunts != null && hunts.size() > 0) {
            AgendaView agendaView = new AgendaView(mActivity);
            agendaView.display(hunts);

            // Rebuilt on every render. removeAllViews drops the AgendaView from the previous call
            // before the new one is added, so repeated renders do not stack copies.
            agenda_value.removeAllViews();
            agenda_value.addView(agendaView);
            agenda_button.setVisibility(View.VISIBLE);
            // The open flag is reset to closed on each render, but agenda_value's own visibility
            // is not changed here. The next tap therefore always takes the opening branch.
            isAgendaActivate = false;

            //Event
            agenda_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only hides this panel and turns its arrow up. Opening also hides the
                    // groups panel and resets that panel's arrow and flag.
                    if (isAgendaActivate) {
                        isAgendaActivate = false;
                        agenda_value.setVisibility(View.GONE);
                        icon_arrow_agenda.setImageResource(R.drawable.arrow_up_white);
                    } else {
                        isAgendaActivate = true;
                        isGroupActivate = false;
                        agenda_value.setVisibility(View.VISIBLE);

                        icon_arrow_agenda.setImageResource(R.drawable.arrow_down_white);
                        icon_arrow_group.setImageResource(R.drawable.arrow_up_white);

                        group_value.setVisibility(View.GONE);

                        // Posted to the scroll view's queue so the scroll runs after the newly
                        // shown panel has been laid out. Scrolling at once would use the height
                        // from before the panel appeared.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, mScrollView.getBottom());
                            }
                        });
                    }
                }
            });
        } else {
            agenda_button.setVisibility(View.INVISIBLE);
        }

        //isGroupActivate
        if (groupes != null && groupes.size() > 0) {
            // Same rebuild as the hunts panel, using a GroupView over the post's groups, with the
            // open flag reset to closed.
            GroupView groupView = new GroupView(mActivity);
            groupView.display(groupes);

            group_value.removeAllViews();
            group_value.addView(groupView);
            group_button.setVisibility(View.VISIBLE);
            isGroupActivate = false;

            //Event
            group_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the hunts toggle: closing hides only this panel, while opening
                    // hides the hunts panel, clears its flag and resets its arrow.
                    if (isGroupActivate) {
                        isGroupActivate = false;
                        group_value.setVisibility(View.GONE);
                        icon_arrow_group.setImageResource(R.drawable.arrow_up_white);
                    } else {
                        isGroupActivate = true;
                        isAgendaActivate = false;
                        group_value.setVisibility(View.VISIBLE);

                        icon_arrow_group.setImageResource(R.drawable.arrow_down_white);
                        icon_arrow_agenda.setImageResource(R.drawable.arrow_up_white);

                        agenda_value.setVisibility(View.GONE);

                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.scrollTo(0, mScrollView.getBottom());
                            }
                        });
                    }
                }
            });
        } else {
            // No shared groups: the button is made INVISIBLE, so it keeps its place next to the
            // hunts button.
            group_button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the action bar and themes the title and the comment button by origin. If another
     * screen, or a successful report here, set the post-edited flag, it re-renders and refetches.
     * The flag is cleared before displayData runs, so each edit causes one refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();

        // Group and hunt origins share the same title drawable and differ only in the comment
        // button background. The live and map origins fall into the default branch with the violet
        // banner.
        int titleId = R.drawable.group_bg_title;
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                titleId = R.drawable.group_bg_title;
                publication_comment_layout.setBackgroundResource(R.drawable.group_round_bottom_buttom);
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                titleId = R.drawable.group_bg_title;
                publication_comment_layout.setBackgroundResource(R.drawable.agenda_round_bottom_buttom);
                break;
            default:
                titleId = R.drawable.bandeau_violine;
                publication_comment_layout.setBackgroundResource(R.drawable.purple_round_bottom_button);
                break;
        }
        setToolbarDrawableTitle(titleId, R.string.list_reports);

        Logger.i(TAG, "call onResume");
        if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            displayData(true);
        }

    }

    /**
     * Ends the timed analytics event started in onCreateView, and hides the keyboard so it does
     * not stay open over the next screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlurryAgent.endTimedEvent(PostDetaiFragment.class.getName());
        hideKeyboard();
    }

    /**
     * Builds the "load more" header for the comment list. Inflating with commentListView as parent
     * but not attached gives the header list layout params without adding it. getComments or
     * displayComments adds it when fewer comments are loaded than the post's total. A tap fetches
     * the next page when online and shows a network alert otherwise.
     */
    private void setupsListView() {
        mHeaderView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.header_post_detail_list, commentListView, false);

        mloadingProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.loading_more_comment);
        mLoadingIcon = (ImageView) mHeaderView.findViewById(R.id.image_load);
        mTextView = (TextView) mHeaderView.findViewById(R.id.textView);
        mLoadingIcon.setVisibility(View.VISIBLE);
        mloadingProgressBar.setVisibility(View.INVISIBLE);
        mTextView.setTypeface(helevita_regular);

        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnection.isConnected(mActivity)) {
                    // false marks a follow-up page. The request uses the number of comments
                    // already held as its offset, and the header shows its own spinner instead of
                    // the blocking progress dialog.
                    new GetCommentDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });
    }

    /**
     * Opens the comment composer for this post with FROM_MUR as origin, whatever `from` is. The
     * click handler on the comment button passes `from` instead.
     */
    public void postComment() {
        UserCommentFragment commentFrag = UserCommentFragment.getInstance(posts, NPConstants.FROM_MUR);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.content_frame, commentFrag, "UserCommentFragment").commit();
    }

    /**
     * Shows the total comment count, not likes. For example, 3 gives "3 " followed by the remarque
     * string with an "s" added, while 0 or 1 get no "s".
     */
    public void showLikePostCount() {
        String likeText;
        int likeCount = posts.getTotalcomments();
        if (likeCount > 1) {
            likeText = getString(R.string.remarque) + "s";
        } else {
            likeText = getString(R.string.remarque);
        }
        total_likes_comments_tv.setText(String.valueOf(likeCount) + " " + likeText);
    }

    /**
     * Shows the post action menu under the settings icon. The icon switches to its active image
     * while the menu is open and back to the origin's normal icon on dismiss. The actions offered
     * depend on whether the signed-in user owns the post, and each action closes the popup before
     * acting.
     */
    public void displayPopupWindow(final View popupAnchorView, final ImageView setting_button, final Publications pubs) {
        final PopupWindow popup = new PopupWindow(mActivity);
        View view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mur_popup_window, null);
        setting_button.setImageResource(R.drawable.mur_ic_action_setting_post_active);

        // Themes the menu and its anchor by origin. It also maps the list origin to the matching
        // detail origin that the edit action hands to EditListFragment; live origins map to
        // FROM_LIVE_DETAIL.
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                view.setBackgroundResource(R.drawable.group_round_popup_bg);
                popupAnchorView.setBackgroundResource(R.drawable.group_round_icon_bg);
                fromDetail = NPConstants.FROM_GROUP_DETAIL;
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                view.setBackgroundResource(R.drawable.agenda_round_popup_bg);
                popupAnchorView.setBackgroundResource(R.drawable.agenda_round_icon_bg);
                fromDetail = NPConstants.FROM_CHASSE_DETAIL;
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                view.setBackgroundResource(R.drawable.live_bg_popup);
                popupAnchorView.setBackgroundResource(R.drawable.live_bg_setting);
                fromDetail = NPConstants.FROM_LIVE_DETAIL;
                break;
            default:
                view.setBackgroundResource(R.drawable.map_round_popup_bg);
                popupAnchorView.setBackgroundResource(R.drawable.map_round_icon_bg);
                fromDetail = NPConstants.FROM_MUR_DETAIL;
                break;
        }

        final RelativeLayout editLayout = (RelativeLayout) view.findViewById(R.id.rl_editer);
        final RelativeLayout deleteLayout = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
        final RelativeLayout signalerLayout = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
        final RelativeLayout addBlackListLayout = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                switch (v.getId()) {
                    case R.id.rl_blacklist:
                        // Both name parts are upper-cased with the device locale and inserted into
                        // the confirmation message.
                        String username = pubs.getOwnerFirstName().toUpperCase(Locale.getDefault()) + " " + pubs.getOwnerLastName().toUpperCase(Locale.getDefault());
                        CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), getString(R.string.add_blacklist_msg, username), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the blacklist task from the common.task package, not the
                                // inner class of the same name below. Only when it reports success
                                // does this record the "blacklist_update" preference and leave the
                                // screen.
                                new fr.elnobex.naturapass.common.task.AddBlacklistInBackround(pubs.getOwnerId(), mActivity,
                                        new fr.elnobex.naturapass.common.task.AddBlacklistInBackround.AddBlacklistListener() {
                                    @Override
                                    public void finish(boolean blacklisted) {
                                        if (blacklisted) {
                                            PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                            onBackPress();
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        break;
                    case R.id.rl_editer:
                        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                        // The editor receives the post, the group and hunt objects, and the detail
                        // origin computed when this menu opened.
                        EditListFragment listFrag = EditListFragment.getInstance(pubs, groupObject, loungeObject, fromDetail);
                        fragmentTransaction.addToBackStack("EditListFragment");
                        fragmentTransaction.add(R.id.content_frame, listFrag, "EditListFragment").commit();
                        break;
                    case R.id.rl_supprimer:
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                        alertDialog.setTitle(getResources().getString(R.string.app_name));
                        alertDialog.setMessage(getString(R.string.delete_publication));
                        // Not cancelable, so Back or an outside tap cannot dismiss the
                        // confirmation; the user has to pick yes or no.
                        alertDialog.setCancelable(false);
                        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Started with execute(), so it runs on AsyncTask's default serial
                                // executor, unlike the other tasks here, which use the thread
                                // pool.
                                new DeletePublication(pubs).execute();

                            }
                        });
                        Dialog dialog = alertDialog.create();
                        dialog.show();
                        break;
                    case R.id.rl_sigaler:
                        new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {
                            @Override
                            public void postData(String mReportCause) {
                                // The reason chosen in the dialog becomes the explanation sent by
                                // SignalPostDoInBackround. The dialog is themed with the origin
                                // code.
                                new SignalPostDoInBackround(pubs, mReportCause).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }, from).show();
                        break;
                    default:
                        break;
                }

            }
        };

        // Options depend on whether the current user owns the post
        if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
            // For someone else's post, only report and blacklist stay. For the user's own post,
            // edit and delete stay and report and blacklist are hidden. The owner id comparison
            // ignores letter case.
            editLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
        } else {
            editLayout.setVisibility(View.VISIBLE);
            signalerLayout.setVisibility(View.GONE);
            addBlackListLayout.setVisibility(View.GONE);
        }

        editLayout.setOnClickListener(itemClickListener);
        deleteLayout.setOnClickListener(itemClickListener);
        signalerLayout.setOnClickListener(itemClickListener);
        addBlackListLayout.setOnClickListener(itemClickListener);
        // Called with true for the popup view, the same inherited helper used on the fragment's
        // root view.
        setupViews(view, true);
        popup.setContentView(view);

        // Sets the popup window's own background to alpha 0 so that only the themed background of
        // the inflated menu view shows.
        popup.getBackground().setAlpha(0);

        // Width comes from a dimension resource. The margin is 4dp converted to pixels, for
        // example 8px at a density of 2.
        int popupWidth = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
        int popupMargin = (int) Utils.convertDpToPixel(4.0F, mActivity);
        popup.setWidth(popupWidth);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable and focusable let a tap outside or Back close the menu, which triggers
        // the dismiss listener below.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                popupAnchorView.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                switch (from) {
                    case NPConstants.FROM_GROUP:
                    case NPConstants.FROM_GROUP_MAP:
                        setting_button.setImageResource(R.drawable.group_ic_setting);
                        break;
                    case NPConstants.FROM_CHASSE:
                    case NPConstants.FROM_CHASSE_MAP:
                        setting_button.setImageResource(R.drawable.chasse_ic_setting);
                        break;
                    case NPConstants.FROM_MAP_LIVE:
                    case NPConstants.FROM_MUR_LIVE:
                        setting_button.setImageResource(R.drawable.live_ic_setting);
                        break;
                    default:
                        setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                        break;
                }
            }

        });

        // Right-aligns the menu near the anchor. With width 200px, an anchor 40px wide and an 8px
        // margin, the x offset is -200 + 40 - 8 = -168, so the popup's right edge ends 8px inside
        // the anchor's right edge. The y offset is half the margin, here 4px below the icon.
        popup.showAsDropDown(setting_button, -popupWidth + popupAnchorView.getWidth() - popupMargin, popupMargin / 2);
    }

    /**
     * Inner task that sends an empty JSON object to the post's signal endpoint and handles the
     * response codes like the other tasks. Its completion hook has an empty body, so only the
     * progress dialog reacts when it finishes.
     */
    private class AddBlacklistInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, response1;
        Publications post;
        String content;

        public AddBlacklistInBackround(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            // A fresh response object replaces any earlier one before the request runs.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // UI work is skipped once the fragment is detached, because getString and the views
            // need an attached fragment.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // For example, with post id 42 the URL is the publications path, "/42/", then the
                // signal path, both paths taken from string resources.
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject json = new JSONObject();
                JSONObject commentJSON = new JSONObject();
                response = BaseWebService.getInstance().post(url, json.toString());

                switch (response.code) {
                    // A 401 means the session is no longer valid. Without saved login, the session
                    // id is cleared and the activity disconnects on the UI thread. With saved
                    // login, the task logs in again through the Facebook endpoint or the email
                    // endpoint, whichever the user uses. On success it stores the returned profile
                    // and calls itself to repeat the request with the new session.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);

                            }

                            // During re-login: 503 opens maintenance, 200 with content retries,
                            // and 401, 403 or 404 clear the session and disconnect. Any other code
                            // shows the response text as a toast.
                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response1.content);
                            }
                        }
                        break;
                    // 503 ends the current activity and starts MaintenanceActivity in a new task
                    // with the old task cleared, so Back cannot return to this screen.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Success needs no handling here; runPostExecute is where a task reacts to the
                    // result.
                    case 200:
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        public void runPostExecute() {
        }
    }

    /**
     * Renders every section from `posts`: header, text, media, date, location, like state, comment
     * count, observation, status and share panels. An absent post or post id shows an error toast
     * and leaves the screen. When the author name is empty nothing is drawn, though the refresh
     * below still starts if loadData allows it.
     */
    public void displayData(boolean loadData) {
        if (posts != null && !TextUtils.isEmpty(posts.getPostId())) {
            // A post this user already reported has no settings menu. SignalPostDoInBackround
            // hides the menu the same way right after a successful report.
            if (posts.isReported()) {
                ll_setting_button.setVisibility(View.GONE);
            } else {
                ll_setting_button.setVisibility(View.VISIBLE);
            }
            Logger.i(TAG, "Display data");
            String lastName = "";
            firstName = posts.getOwnerFirstName();
            lastName = posts.getOwnerLastName();
            // The name is built from its parts; for example, "A" and "B" give "A B". Rendering
            // below only happens when this result is non-empty.
            if (!TextUtils.isEmpty(firstName)) {
                fullName = firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                fullName = fullName + " " + lastName;
            }
            if (!TextUtils.isEmpty(fullName)) {
                user_name_tv.setText(fullName);
                if (posts.getContent() != null) {
                    // Newlines become <br/> before HTML parsing, because Html.fromHtml collapses
                    // plain line breaks. unescapeJava turns Java escape sequences stored in the
                    // text into their characters. LinkMovementMethod makes links in the text
                    // respond to taps.
                    String desc = posts.getContent().replaceAll("\n", "<br/>");
                    String desc1 = StringEscapeUtils.unescapeJava(desc);
                    desc_tv.setText(Html.fromHtml(desc1));
                    desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // The avatar URL is the base image URL plus the owner's picture path. It is kept
                // in profileImgUrl for the photo viewer as well.
                profileImgUrl = BaseWebService.getBaseImageUrl() + posts.getOwnerProfilePicture();
                imageLoader.displayImage(profileImgUrl, profile_image, avatarOptions);
                // Media type "101" takes the preview branch with a play icon. Every other type
                // loads the media path directly as an image, with the play icon hidden.
                if (!TextUtils.isEmpty(posts.getMediaPath())) {
                    if (!posts.getMediaType().equals("101")) {
                        postImgUrl = BaseWebService.getBaseImageUrl() + posts.getMediaPath();
                        post_layout.setVisibility(View.VISIBLE);
                        play_btn.setVisibility(View.GONE);
                        imageLoader.displayImage(postImgUrl, post_image, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                // A failed download hides the whole media block instead of leaving
                                // the placeholder showing.
                                post_layout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            }
                        });
                    } else {
                        // Videos are shown through their preview image
                        String imagePath = posts.getMediaPath();
                        // Preview path example: "/v/clip.mp4" becomes "/v/clip" and then
                        // "/v/clip.jpeg". Without a dot, ".jpeg" is just appended.
                        int dotPos = imagePath.lastIndexOf('.');
                        if (dotPos >= 0) {
                            imagePath = imagePath.substring(0, dotPos);
                        }
                        imagePath += ".jpeg";
                        postImgUrl = BaseWebService.getBaseImageUrl() + imagePath;
                        post_layout.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(postImgUrl, post_image, options, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                post_layout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                // The play icon appears only once the preview has loaded, so a
                                // failed preview, which hides the block, never shows a bare play
                                // button.
                                play_btn.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    post_layout.setVisibility(View.GONE);
                }

                try {
                    createdDate = posts.getCreated();
                    // The literal text "null" counts as no date. The value is parsed with
                    // DateUtils.sdf_input and shown as a full French date. A parse error jumps to
                    // the catch below and skips the whole location section.
                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
                        Date date = DateUtils.sdf_input.parse(createdDate);
                        createdDate = DateUtils.formatFrenchFullDate(date);
                        date_tv.setText(createdDate);
                    } else {
                        createdDate = "";
                    }
                    // Both location rows start hidden on every render and are shown again only for
                    // the parts that have data.
                    geo_layout.setVisibility(View.GONE);
                    geo_layout_lat_lon.setVisibility(View.GONE);
                    // Location shows only when the geo flag is the text "true" and both
                    // coordinates are non-null. Tapping either row adds ViewMapFragment for this
                    // post over the screen and puts it on the back stack.
                    if (posts.getGeoLoc().equals("true") && posts.getLati() != null && posts.getLongi() != null) {

                        View.OnClickListener onLocationClick = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FragmentTransaction fTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                ViewMapFragment f = ViewMapFragment.createInstance(posts, from);
                                fTransaction.addToBackStack(null);
                                fTransaction.add(R.id.content_frame, f, "ViewMapFragment").commit();
                            }
                        };

                        String lati = "", longi = "";
                        // A coordinate of "0.0" or empty counts as missing. Values longer than 8
                        // characters are cut; for example, "45.1234567" shows as "45.12345".
                        if (posts.getLati() != null && !TextUtils.isEmpty(posts.getLati()) && !posts.getLati().equals("0.0")) {
                            if (posts.getLati().length() > 8) {
                                lati = posts.getLati().substring(0, 8);
                            } else {
                                lati = posts.getLati();
                            }
                            lati = "" + "Lat. " + lati;
                        }

                        if (posts.getLongi() != null && !TextUtils.isEmpty(posts.getLongi()) && !posts.getLongi().equals("0.0")) {
                            if (posts.getLongi().length() > 8) {
                                longi = posts.getLongi().substring(0, 8);
                            } else {
                                longi = posts.getLongi();
                            }
                            // With both coordinates the text reads "Lat. 45.12345  Lng. 2.123456".
                            // With only a longitude it is "  Lng. 2.123456", with two leading
                            // spaces, which still counts as non-empty below.
                            lati = "" + lati + "  " + "Lng. " + longi;
                        }
                        if (!TextUtils.isEmpty(lati)) {
                            latLon_tv.setText(lati);
                            geo_layout_lat_lon.setVisibility(View.VISIBLE);
                            geo_layout_lat_lon.setOnClickListener(onLocationClick);
                        } else {
                            geo_layout_lat_lon.setVisibility(View.GONE);
                        }

                        final String address = posts.getAddress();
                        // A stored address is shown directly and the row is tappable. Otherwise
                        // AddressLoader looks one up from the coordinates into address_tv and
                        // shows the row only when that succeeds; no click handler is set on the
                        // row in that case.
                        if (!TextUtils.isEmpty(address)) {
                            address_tv.setText(address);
                            geo_layout.setOnClickListener(onLocationClick);
                            geo_layout.setVisibility(View.VISIBLE);
                        } else {
                            geo_layout.setVisibility(View.GONE);
                            addressloader.DisplayAddress(posts.getLati(), posts.getLongi(), address_tv, new AddressLoader.AddressLoadingListener() {

                                @Override
                                public void onLoadFailed() {
                                    geo_layout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadCompleted() {
                                    geo_layout.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }

                } catch (Exception e) {

                    // Any failure in the date or location block is logged, and rendering continues
                    // with the like state.
                    Logger.e(TAG, "Exception", e);
                }

                // A liked post gets the origin's like icon and color, and live origins use the
                // live theme. An unliked post uses the same grey icon and text color for every
                // origin.
                if (posts.isUserLike()) {
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            like_image.setImageResource(R.drawable.group_ic_like);
                            like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            like_image.setImageResource(R.drawable.chasse_ic_like);
                            like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            like_image.setImageResource(R.drawable.live_ic_like);
                            like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                            break;
                        default:
                            like_image.setImageResource(R.drawable.mur_ic_post_like);
                            like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_green));
                            break;
                    }
                } else {
                    like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                    like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
                }

                // The counter shows the comment total, read after any refresh has written new
                // totals into `posts`.
                showLikePostCount();

                // The post becomes visible here. The sections below only change the visibility and
                // content of child views.
                whole_layout.setVisibility(View.VISIBLE);

                int obsCount = 0;
                if (posts.getObservation() != null && posts.getObservation().size() > 0) {
                    obsCount = posts.getObservation().get(0).listReceiver.size();
                }

                // Only the first observation is used. Its receivers are joined into the federation
                // row with commas; for example, names A, B and C give "A, B, C". An empty receiver
                // list leaves the row hidden.
                String fedName = "";
                if (posts.getObservation() != null && posts.getObservation().size() > 0) {
                    ll_obs.setVisibility(View.GONE);
                    ll_obs_content.setVisibility(View.VISIBLE);
                    Observation obs = posts.getObservation().get(0);
                    ArrayList<Receiver> users = obs.listReceiver;

                    int userSize = users.size();
                    for (int i = 0; i < userSize; i++) {
                        if (i == userSize - 1) {
                            fedName += users.get(i).name;
                        } else {
                            fedName += users.get(i).name + ", ";
                        }
                    }

                    // Tree names are joined with " / ". For example, two entries X and Y give "X /
                    // Y". An empty list gives an empty string, which hides the observation content
                    // below.
                    String esp = "";
                    int espSize = obs.trees.size();
                    for (int i = 0; i < espSize; i++) {
                        if (i == espSize - 1) {
                            esp += obs.trees.get(i);
                        } else {
                            esp += obs.trees.get(i) + " / ";
                        }
                    }

                    // tv_obs gets the tree text but is set INVISIBLE, so it keeps its space
                    // without showing. The attachment list is built only when the tree text is
                    // non-empty.
                    if (!TextUtils.isEmpty(esp)) {
                        tv_obs.setText(esp);
                        tv_obs.setVisibility(View.INVISIBLE);

                        if (obs.attachments.size() > 0) {
                            ll_obs_content.removeAllViews();
                            ll_obs_attachments.setVisibility(View.VISIBLE);
                            // One TextView per attachment, from an HTML string resource filled
                            // with the file name and size. Hunt origins use the same obs_mur
                            // format as the default branch, and the map origin has its own format.
                            for (Map.Entry<String, String> entry : obs.attachments.entrySet()) {
                                String fileName = entry.getKey();
                                String fileSize = entry.getValue();
                                TextView tv = new TextView(mActivity);
                                Spanned str = null;
                                switch (from) {
                                    case NPConstants.FROM_CHASSE:
                                    case NPConstants.FROM_CHASSE_MAP:
                                        str = Html.fromHtml(mActivity.getString(R.string.obs_mur, fileName, fileSize));
                                        break;
                                    case NPConstants.FROM_GROUP:
                                    case NPConstants.FROM_GROUP_MAP:
                                        str = Html.fromHtml(mActivity.getString(R.string.obs_group, fileName, fileSize));
                                        break;
                                    case NPConstants.FROM_MAP_LIVE:
                                    case NPConstants.FROM_MUR_LIVE:
                                        str = Html.fromHtml(mActivity.getString(R.string.obs_live_hunt, fileName, fileSize));
                                        break;
                                    case NPConstants.FROM_MAP:
                                        str = Html.fromHtml(mActivity.getString(R.string.obs_map, fileName, fileSize));
                                        break;
                                    default:
                                        str = Html.fromHtml(mActivity.getString(R.string.obs_mur, fileName, fileSize));
                                        break;
                                }
                                tv.setText(str);
                                ll_obs_content.addView(tv);

                            }
                        } else {
                            ll_obs_attachments.setVisibility(View.GONE);
                        }
                    } else {
                        ll_obs.setVisibility(View.GONE);
                        ll_obs_content.setVisibility(View.GONE);
                    }
                } else {
                    ll_obs.setVisibility(View.GONE);
                    ll_obs_content.setVisibility(View.GONE);
                }

                // The federation row shows only when at least one receiver name was found in the
                // first observation.
                if (!TextUtils.isEmpty(fedName)) {
                    tv_federation_value.setText(fedName);
                    rl_federation.setVisibility(View.VISIBLE);
                } else {
                    rl_federation.setVisibility(View.GONE);
                }

                // TYPE_SIGNALEMENT posts show a status row in place of tv_obs. Tapping it, when
                // signed in, opens ChangeStatusDialog, and a successful change redraws the status
                // through the inherited updateStatus.
                if (posts.getType() == BaseMapPoint.TYPE_SIGNALEMENT) {
                    layout_status.setVisibility(View.VISIBLE);
                    tv_obs.setVisibility(View.GONE);
                    layout_status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isLogin) {
                                showSiginDialog();
                            } else {
                                new ChangeStatusDialog(mActivity, posts, new ChangeStatusDialog.ChangeStatusListener() {

                                    @Override
                                    public void onSuccess() {
                                        updateStatus(posts, layout_status, status_tv);
                                    }
                                }).show();
                            }
                        }
                    });
                    updateStatus(posts, layout_status, status_tv);
                } else {
                    layout_status.setVisibility(View.GONE);
                    tv_obs.setVisibility(View.VISIBLE);
                }

                // Runs last, so the share panels match the post as it has just been rendered.
                updateGroupHuntShare();
            }
            // loadData is false when GetPostDoInBackground calls back, so a refresh never triggers
            // another refresh. While loading, the post id is stored as the comment-notification id
            // that onCreateView cleared.
            if (loadData && isLogin && ConnectivityUtils.isConnected(mActivity)) {
                PreferenceManager.setCommentNotificationPostID(posts.getPostId(), getActivity());
                new GetPostDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            // Nothing to show without a post or its id, so the user gets a request-error toast and
            // the screen is left.
            Logger.i(TAG, "Post is Empty");
            showToast(getString(R.string.common_request_error));
            onBackPress();
        }

    }

    /**
     * Prepares comments without touching the adapter. It takes the post's comments, clears every
     * edit flag, adds the load-more header when fewer are loaded than the total, and sorts them in
     * the natural order defined by Comments. For example, 5 loaded out of 12 adds the header.
     */
    private void getComments() {
        if (posts != null && posts.getComments() != null && isAdded()) {
            Logger.i(TAG, "Display Comments");
            commentList = posts.getComments();
            if (commentList != null && commentList.size() > 0) {
                for (Comments comments : commentList) {
                    comments.setIsEdit(false);
                }

                if (posts != null && posts.getComments() != null) {
                    if (posts.getComments().size() < posts.getTotalcomments()) {
                        commentListView.addHeaderView(mHeaderView);
                    }
                }
                Collections.sort(commentList);
            }
        }
    }

    /**
     * Same preparation as getComments, and it also binds the list. The first call adds the header
     * before setAdapter, which older ListView versions require, and creates the adapter. Later
     * calls only sort and refresh; with progress true they also scroll to the bottom and focus the
     * comment input once layout has run.
     */
    private void displayComments(boolean progress) {
        if (posts != null && posts.getComments() != null && isAdded()) {
            Logger.i(TAG, "Display Comments");
            commentList = posts.getComments();
            if (commentList != null && commentList.size() > 0) {
                for (Comments comments : commentList) {
                    comments.setIsEdit(false);
                }

                if (commentListAdapter == null) {
                    if (posts != null && posts.getComments() != null) {
                        if (posts.getComments().size() < posts.getTotalcomments()) {
                            commentListView.addHeaderView(mHeaderView);
                        }
                    }
                    Collections.sort(commentList);
                    commentListAdapter = new CommentListAdapater();
                    commentListView.setAdapter(commentListAdapter);
                } else {
                    Collections.sort(commentList);
                    commentListAdapter.notifyDataSetChanged();
                    if (progress) {
                        mScrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                comment_editext.requestFocus();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fetches the current state of this post from the v2 publications endpoint and copies it field
     * by field into `posts`, keeping the same object and post id. The reported flag is not among
     * the copied fields, so a local report survives the refresh. Completion re-renders with
     * displayData(false).
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response2;
        private JSONObject jsonobj;
        private Intent intent;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true, true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The response is applied to `posts` even when the fragment is already detached; only
            // the redraw and the dialog are skipped.
            if (isAdded()) {
                displayData(false);
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                // For example, post id 42 requests "v2/publications/42".
                String url = "v2/" + "publications" + "/" + posts.getPostId();
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                    // The nested call repeats the fetch with the new session on
                                    // the same background thread, and its result replaces the 401
                                    // response.
                                    getWebserviceDetails();
                                }
                            } else if (response2.code == 401 || response2.code == 403 || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response2.content);
                            }
                        }

                        break;
                    // The maintenance screen replaces the whole task; onPostExecute still runs if
                    // the fragment is attached.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        // The server wraps the post in a "publication" object. A parse that
                        // returns null leaves `posts` as it was.
                        Publications publication = DataParseUtils.parsePublication(jsonobj.getJSONObject("publication"));
                        if (publication != null) {
                            posts.setAddress(publication.getAddress());
                            posts.setContent(publication.getContent());
                            posts.setCreated(publication.getCreated());
                            posts.setGeoLoc(publication.getGeoLoc());
                            posts.setIsUserlike(publication.isUserLike());
                            posts.setIsUserUnlike(publication.isUserUnlike());
                            posts.setLati(publication.getLati());
                            posts.setLongi(publication.getLongi());
                            posts.setAltitude(publication.getAltitude());
                            posts.setLikesCount(publication.getLikesCount());
                            posts.setUnLikesCount(publication.getUnLikesCount());
                            posts.setOwnerLastName(publication.getOwnerLastName());
                            posts.setOwnerFirstName(publication.getOwnerFirstName());
                            posts.setOwnerId(publication.getOwnerId());
                            posts.setOwnerProfilePicture(publication.getOwnerProfilePicture());
                            posts.setOwnerUserTag(publication.getOwnerUserTag());
                            // Comments and their total are replaced by the server's lists too,
                            // which sets what the comment list reads next.
                            posts.setComments(publication.getComments());
                            posts.setTotalComments(publication.getTotalcomments());
                            posts.setShare(publication.getShare());
                            posts.setMediaCreated(publication.getMediaCreated());
                            posts.setMediaId(publication.getMediaId());
                            posts.setMediaPath(publication.getMediaPath());
                            posts.setMediaType(publication.getMediaType());
                            posts.setMediaState(publication.getMediaState());
                            posts.setMediaUpdated(publication.getMediaUpdated());
                            posts.setMediaName(publication.getMediaName());
                            posts.setObservation(publication.getObservation());
                            posts.setUpdatedTime(publication.getUpdatedTime());
                            posts.setHunts(publication.getHunts());
                            posts.setGroupes(publication.getGroupes());
                            posts.setColor(publication.getColor());
                            posts.setType(publication.getType());
                            posts.setStatusNumber(publication.getStatusNumber());
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Loads comments five at a time. A first load replaces the post's comments with the first
     * page. A later load asks the server to skip the comments already held and appends the new
     * page. Completion restores the header and hides the dialog but does not rebind the list.
     */
    private class GetCommentDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response1;
        private JSONObject jsonobj1;
        private ArrayList<Comments> tempcommentList;
        private boolean isFirstLoad;

        public GetCommentDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            response1 = new WebResponse();
            response1.code = 400;
            // The page buffer belongs to the task and is emptied before each run, so one page
            // never mixes with another.
            if (tempcommentList == null) {
                tempcommentList = new ArrayList<Comments>();
            }
            tempcommentList.clear();

            // A first load blocks the screen with the progress dialog. A follow-up load swaps the
            // header's icon for its spinner and shows the loading text instead.
            if (isFirstLoad) {
                showProgressDialog(true, true);
            } else {
                if (mLoadingIcon != null) {
                    mLoadingIcon.setVisibility(View.INVISIBLE);
                    mTextView.setText(mActivity.getString(R.string.load_text));
                    mloadingProgressBar.setVisibility(View.VISIBLE);
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Puts the header back into its idle look, with the icon, the "load more" text and the
            // spinner hidden, whatever the response was.
            if (isAdded()) {
                if (mLoadingIcon != null) {
                    mLoadingIcon.setVisibility(View.VISIBLE);
                    mTextView.setText(mActivity.getString(R.string.load_more_text));
                    mloadingProgressBar.setVisibility(View.INVISIBLE);
                }
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.getcomments_url) + "?";
                if (isFirstLoad) {
                    // A first load asks for limit=5&loaded=0. With 5 comments held, a follow-up
                    // asks for limit=5&loaded=5, meaning the next five after those already loaded.
                    url = url + "limit=5&loaded=0";
                } else {
                    url = url + "limit=5&loaded=" + posts.getComments().size();
                }
                response1 = BaseWebService.getInstance().get(url);
                switch (response1.code) {
                    case 200:
                        jsonobj1 = new JSONObject(response1.content);
                        if (jsonobj1.has("comments")) {
                            JSONArray commentArray = jsonobj1.getJSONArray("comments");
                            for (int i = 0; i < commentArray.length(); i++) {
                                Comments comments = DataParseUtils.parseComment(commentArray.getJSONObject(i), posts.getPostId());
                                // Entries that fail to parse come back null and are skipped, so a
                                // page can hold fewer than five comments.
                                if (comments != null) {
                                    tempcommentList.add(comments);
                                }
                            }

                            // Follow-up pages are appended to the existing list, while a first
                            // load replaces it. Without a "comments" key the post's comments stay
                            // untouched.
                            if (!isFirstLoad) {
                                ArrayList<Comments> list = posts.getComments();
                                list.addAll(tempcommentList);
                                posts.setComments(list);
                            } else {
                                posts.setComments(tempcommentList);
                            }
                        }
                        break;
                    case 1000:
                        showToast(response1.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * When more than five comments are loaded, keeps five taken from the end of the list, in
     * reverse order. For example, 8 comments at indices 0 to 7 leave indices 7, 6, 5, 4, 3 in that
     * order. The loop stops before index 0, which is never needed because at least six comments
     * are present.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ArrayList<Comments> comments = posts.getComments();
        if (comments != null && comments.size() > 5) {
            ArrayList<Comments> commentLists = new ArrayList<Comments>();
            int commentListSize = comments.size();
            for (int i = commentListSize - 1; i > 0; i--) {
                commentLists.add(comments.get(i));
                if (commentLists.size() >= 5) {
                    break;
                }
            }
            posts.setComments(commentLists);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.i(TAG, "call onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * After the base behaviour, adds FilterFragment over this screen in content_frame and puts it
     * on the back stack.
     */
    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FilterFragment filterFrag = new FilterFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_frame, filterFrag, "FilterFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * After the base behaviour, adds SettingFragment over this screen in content_frame and puts it
     * on the back stack.
     */
    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        SettingFragment signFrag = new SettingFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_frame, signFrag, "SettingFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Needs groupObject. Opens the group's agenda with the group id, the group object, the admin
     * flag and the "GroupMur" origin marker used by all the group and hunt screens here.
     */
    @Override
    protected void showAgendaTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment agendaFragment = new GroupAgendaFragment();
        agendaFragment.setArguments(bundle);
        ft.add(R.id.content_frame, agendaFragment, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * Only the plain group and hunt origins open a map. Every other origin, the map ones included,
     * does nothing here.
     */
    @Override
    protected void showCarteTab() {
        if (from == NPConstants.FROM_GROUP) {
            showGroupCarteTab();
        } else if (from == NPConstants.FROM_CHASSE) {
            showChasseCarteTab();
        }
    }

    private void showGroupCarteTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        // An existing GroupMapFragment has its map cleared before a new one is added under the
        // same tag.
        Fragment frag = mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (frag != null) {
            ((GroupMapFragment) frag).clearMapInstance();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupMapFragment groupMap = new GroupMapFragment();
        groupMap.setArguments(bundle);
        ft.add(R.id.content_frame, groupMap, "GroupMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Takes the id from the inherited groupID field, whereas the other group screens read
     * groupObject.getGroupID().
     */
    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment chatFragment = new GroupChatFragment();
        chatFragment.setArguments(bundle);
        ft.add(R.id.content_frame, chatFragment, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideGroupSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupObject.getGroupID());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings groupSetting = new GroupSettings();
        groupSetting.setArguments(bundle);
        ft.add(R.id.content_frame, groupSetting, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Needs loungeObject. Passes the hunt id, the hunt object, the admin flag and the inherited
     * TotalMyChasse count, and clears any earlier ChasseMapFragment before adding a new one.
     */
    protected void showChasseCarteTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        Fragment frag = mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (frag != null) {
            ((ChasseMapFragment) frag).clearMapInstance();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMapFragment chasseMap = new ChasseMapFragment();
        chasseMap.setArguments(bundle);
        ft.add(R.id.content_frame, chasseMap, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the hunt discussion with the same bundle as the hunt map.
     */
    @Override
    protected void showDiscussion() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment discussFragment = new ChasseDiscussionFragment();
        discussFragment.setArguments(bundle);
        ft.add(R.id.content_frame, discussFragment, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings groupSetting = new ChasseSettings();
        groupSetting.setArguments(bundle);
        // ChasseSettings is added under the tag "GroupSettings", the same tag the group settings
        // screen uses.
        ft.add(R.id.content_frame, groupSetting, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Leaves this screen first, then opens ChasseMembersManagement for admins or
     * ChasseNonAdminInfoFragment otherwise, both for loungeObject.
     */
    @Override
    protected void showMembers() {
        onBackPress();
        Bundle bundle = new Bundle();
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement groupSetting = new ChasseMembersManagement();
            groupSetting.setArguments(bundle);
            ft.add(R.id.content_frame, groupSetting, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment groupSetting = new ChasseNonAdminInfoFragment();
            groupSetting.setArguments(bundle);
            ft.add(R.id.content_frame, groupSetting, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Pops two screens when opened from FROM_MUR_LIVE and one otherwise, then adds the live
     * discussion for loungeObject.
     */
    @Override
    protected void callLiveDiscussionFragment() {
        if (from == NPConstants.FROM_MUR_LIVE) {
            onBackPress();
        }

        onBackPress();
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeObject.getLoungeId());
        bundle.putParcelable("chasseObject", loungeObject);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        HMapDiscussionFragment hDisFragment = new HMapDiscussionFragment();
        hDisFragment.setArguments(bundle);
        ft.add(R.id.content_frame, hDisFragment, "HMapDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * After the base behaviour, pops one screen when opened from FROM_MAP_LIVE and two from any
     * other origin.
     */
    @Override
    protected void callLiveMapFragment() {
        super.callLiveMapFragment();

        if (from == NPConstants.FROM_MAP_LIVE) {
            onBackPress();
        } else {
            onBackPress();
            onBackPress();
        }
    }

    /**
     * From FROM_MUR_LIVE it only pops this screen. From other origins it pops and then adds a
     * LiveMurFragment for loungeObject.
     */
    @Override
    public void callLiveMurFragment() {
        super.callLiveMurFragment();

        if (from == NPConstants.FROM_MUR_LIVE) {
            onBackPress();
        } else {
            onBackPress();
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeObject.getLoungeId());
            bundle.putParcelable("chasseObject", loungeObject);

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            LiveMurFragment hDisFragment = new LiveMurFragment();
            hDisFragment.setArguments(bundle);
            ft.add(R.id.content_frame, hDisFragment, "LiveMurFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * When a touch falls outside comment_layout, as judged by Utils.outSite, hides the keyboard
     * and clears the comment field's focus. Touches inside the comment area leave the keyboard as
     * it is.
     */
    public void dispatchTouchEvent(MotionEvent event) {

        if (Utils.outSite(event, comment_layout)) {

            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (comment_editext != null) {
                imm.hideSoftInputFromWindow(comment_editext.getWindowToken(), 0);
                comment_editext.clearFocus();
            }

        }
    }

    /**
     * Deletes the post on the server, with the same expired-session handling as the other tasks.
     * On success it also removes the post from the local PublicationDB, records its id under
     * "deleted_publication_id" and leaves the screen.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response2;
        private Publications publications;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // A plain DELETE on publications/<id>, without the v2 prefix used by the refresh.
                String url = getString(R.string.getpublications_url) + "/" + publications.getPostId();
                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {
                    // Expired session, handled as in the other tasks: disconnect without saved
                    // login, or log in again and repeat the delete through this same method.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response2.code == 401 || response2.code == 403 || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response2.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {

                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                showProgressDialog(false);
                // Only success acts. Failures were already reported by a toast or the session
                // handling during the request.
                switch (response.code) {
                    case 200:
                        // Integer.parseInt requires the post id to be numeric. The id is stored as
                        // text under "deleted_publication_id".
                        PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                        PreferenceUtils.saveString("deleted_publication_id", publications.getPostId(), mActivity);
                        onBackPress();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Reports the post, with the reason picked in SignalezDialog as the explanation.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, response1;
        Publications post;
        String content;

        public SignalPostDoInBackround(Publications post, String content) {
            this.post = post;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject json = new JSONObject();
                JSONObject commentJSON = new JSONObject();
                // Body example: {"publication":{"signal":1,"explanation":"<reason>"}}, sent as a
                // POST to the post's signal endpoint.
                commentJSON.put("signal", 1);
                commentJSON.put("explanation", content);
                json.put("publication", commentJSON);

                response = BaseWebService.getInstance().post(url, json.toString());

                switch (response.code) {
                    case 401:
                        // Expired session: disconnect without saved login, otherwise log in again
                        // and send the report once more.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response1.content);
                            }
                        }

                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }

        /**
         * On success it marks the post reported, hides the settings menu at once and sets the
         * post-edited flag. The next onResume therefore re-renders and refetches.
         */
        public void runPostExecute() {
            switch (response.code) {
                case 200:
                    post.setReported(true);
                    ll_setting_button.setVisibility(View.GONE);
                    PreferenceManager.setPostMessageEdited(true, mActivity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles the current user's like on the post. An unliked post gets a POST to the v2 likes
     * endpoint and a liked one gets a DELETE. The like count returned is applied only when it
     * moved in the expected direction.
     */
    private class LikePostDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response, response1;
        private JSONObject jsonobj;
        private Intent intent;

        public LikePostDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts as 400, so a request that throws before assigning the response is not taken
            // as success by runPostExecute.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {

                // The choice uses the like state held locally before the request, and
                // runPostExecute reads the same state to interpret the result.
                if (!posts.isUserLike()) {
                    String url = "v2/";
                    url = url + getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);

                } else {
                    String url = getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(url);
                }
                switch (response.code) {
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    // Expired session: disconnect without saved login, otherwise log in again and
                    // repeat the like or unlike request.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                String url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response1.content);
                            }
                        }
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Example: liking with a local count of 3 and a server count of 4 sets 4 and marks the
         * post liked, while a server count of 3 changes nothing. Unliking needs the server count
         * to be lower than the local one.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        if (!posts.isUserLike()) {
                            if (jsonobj.has("likes")) {
                                int likes = jsonobj.getInt("likes");
                                if (posts.getLikesCount() < likes) {
                                    posts.setLikesCount(likes);
                                    posts.setIsUserlike(true);
                                    showLikePostCount();
                                }
                            }
                        } else {
                            if (jsonobj.has("likes")) {
                                int likes = jsonobj.getInt("likes");
                                if (posts.getLikesCount() > likes) {
                                    posts.setLikesCount(likes);
                                    posts.setIsUserlike(false);
                                    showLikePostCount();
                                }
                            }
                        }

                        // If posts.isUserLike() is false, the image like is blank
                        like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                        // If posts.isUserLike() is true, the image like is detected
                        if (posts.isUserLike()) {
                            switch (from) {
                                case NPConstants.FROM_GROUP:
                                case NPConstants.FROM_GROUP_MAP:
                                    like_image.setImageResource(R.drawable.group_ic_like);
                                    like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_blue));
                                    break;
                                case NPConstants.FROM_CHASSE:
                                case NPConstants.FROM_CHASSE_MAP:
                                    like_image.setImageResource(R.drawable.chasse_ic_like);
                                    like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                                    break;
                                case NPConstants.FROM_MAP_LIVE:
                                case NPConstants.FROM_MUR_LIVE:
                                    like_image.setImageResource(R.drawable.live_ic_like);
                                    like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                                    break;
                                default:
                                    like_image.setImageResource(R.drawable.mur_ic_post_like);
                                    like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_green));
                                    break;
                            }
                        } else {
                            like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                            like_bottom_tv.setTextColor(getResources().getColor(R.color.mur_gray_black));
                        }
                        // Sets the comment-updated preference that onCreateView cleared, but only
                        // after a 200 reply.
                        PreferenceManager.setCommentUpdated(true, mActivity);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }
    }

    /**
     * Saves new text for one of the user's comments with a PUT to the v2 comment endpoint. The
     * text is sent through EmojiTextUtils.encodeEmoji, while the local comment keeps the plain
     * text.
     */
    private class EditCommentDoInBackround extends AsyncTask<Void, Void, Void> {
        private Comments comments;
        private String content;
        private WebResponse response, response2;
        private Intent intent;

        public EditCommentDoInBackround(Comments comments, String content) {
            this.comments = comments;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Starts as 400, so a request that throws leaves the old text in place when
            // onPostExecute checks for 200.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    comments.setContent(content);
                }
                // The row leaves edit mode whatever the outcome, but only a 200 changes its text.
                comments.setIsEdit(false);
                commentListAdapter.notifyDataSetChanged();
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = "v2/";
                // For example, comment id 7 gives "v2/publications/7/comment", with a body of
                // {"comment":{"content":"<encoded text>"}}.
                url = url + "publications/" + comments.getCommentId() + "/comment";
                JSONObject json = new JSONObject();
                JSONObject commentJSON = new JSONObject();
                commentJSON.put("content", EmojiTextUtils.encodeEmoji(content));
                json.put("comment", commentJSON);
                response = BaseWebService.getInstance().put(url, json.toString());

                switch (response.code) {
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    // Expired session: disconnect without saved login, otherwise log in again and
                    // send the edit once more.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response2.code == 401 || response2.code == 403 || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response2.content);
                            }
                        }

                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Adapter over commentList with one row per comment: name, avatar, text, date and like count.
     * A row shows either its normal view or an inline editor, depending on the comment's edit
     * flag. Setting the flag and calling notifyDataSetChanged switches between the two.
     */
    public class CommentListAdapater extends BaseAdapter {
        private LayoutInflater inflater;

        public CommentListAdapater() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the comment. Rows look their comment up in
            // commentList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Comment menu with only edit and delete, since report and blacklist are hidden. Edit
         * opens the row's inline editor, and delete asks for confirmation and then needs a
         * connection. The icon and its background are themed by origin while the menu is open and
         * reset on dismiss.
         */
        public void displayPopupComment(final ViewHolder holder, final Comments comments) {
            final PopupWindow popup = new PopupWindow(mActivity);
            View view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mur_popup_window, null);
            holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post_active);

            switch (from) {
                case NPConstants.FROM_GROUP:
                case NPConstants.FROM_GROUP_MAP:
                    view.setBackgroundResource(R.drawable.group_ic_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.group_ic_bg_setting);
                    break;
                case NPConstants.FROM_CHASSE:
                case NPConstants.FROM_CHASSE_MAP:
                    view.setBackgroundResource(R.drawable.chasse_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.chasse_bg_setting);
                    break;
                case NPConstants.FROM_MAP_LIVE:
                case NPConstants.FROM_MUR_LIVE:
                    view.setBackgroundResource(R.drawable.live_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.live_bg_setting);
                    break;
                default:
                    view.setBackgroundResource(R.drawable.bg_popup_post);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.bg_setting_post);
                    break;
            }

            final RelativeLayout editLayout = (RelativeLayout) view.findViewById(R.id.rl_editer);
            final RelativeLayout deleteLayout = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            final RelativeLayout signalerLayout = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout addBlackListLayout = (RelativeLayout) view.findViewById(R.id.rl_blacklist);
            addBlackListLayout.setVisibility(View.GONE);

            View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    switch (v.getId()) {
                        case R.id.rl_editer:
                            comments.setIsEdit(true);
                            notifyDataSetChanged();
                            break;
                        case R.id.rl_supprimer:
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                            alertDialog.setMessage(getString(R.string.delete_comment));
                            alertDialog.setCancelable(false);
                            alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Offline deletes show the no-network toast and keep the
                                    // comment.
                                    if (ConnectivityUtils.isConnected(mActivity)) {
                                        new DeleteComment(comments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        showToastNoNetwork();
                                    }

                                }
                            });
                            Dialog dialog = alertDialog.create();
                            dialog.show();
                            break;
                        default:
                            break;
                    }
                }
            };

            // Comments can only be edited or deleted, not reported
            signalerLayout.setVisibility(View.GONE);

            editLayout.setOnClickListener(itemClickListener);
            deleteLayout.setOnClickListener(itemClickListener);
            setupViews(view, true);
            popup.setContentView(view);

            popup.getBackground().setAlpha(0);

            // Unlike the post menu, the margin here comes from a dimension resource.
            int popupWidth = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int popupMargin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);
            popup.setWidth(popupWidth);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    holder.rl_setting_button.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            holder.setting_button.setImageResource(R.drawable.group_ic_setting);
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            holder.setting_button.setImageResource(R.drawable.live_ic_setting);
                            break;
                        default:
                            holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                            break;
                    }
                }

            });

            // The popup's left edge sits popupWidth minus popupMargin to the left of the settings
            // icon. For example, with a 200px width and an 8px margin it sits 192px to the left,
            // directly below the icon.
            popup.showAsDropDown(holder.setting_button, -popupWidth + popupMargin, 0);

        }

        /**
         * Recycles rows through ViewHolder. Origin colors and icons are applied only when a row is
         * first inflated, which is enough because `from` stays fixed after onCreate.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.comment_list_item, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) view.findViewById(R.id.username_tv);
                holder.desc_tv = (TextView) view.findViewById(R.id.desc_tv);
                holder.total_likes_tv = (TextView) view.findViewById(R.id.total_likes_tv);
                holder.prof_image = (ImageView) view.findViewById(R.id.profile_image);
                holder.myProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.comment_date = (TextView) view.findViewById(R.id.comment_create_date);
                holder.like_image = (ImageView) view.findViewById(R.id.like_image);
                holder.rl_setting_button = (LinearLayout) view.findViewById(R.id.rl_setting_button);
                holder.setting_button = (ImageView) view.findViewById(R.id.setting_button);
                holder.line = view.findViewById(R.id.view1);

                holder.content_normal = (LinearLayout) view.findViewById(R.id.content_normal);
                holder.content_edit = (LinearLayout) view.findViewById(R.id.content_edit);
                holder.content_comment = (EditText) view.findViewById(R.id.content_comment);
                holder.btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
                holder.btn_update = (Button) view.findViewById(R.id.btn_update);
                switch (from) {
                    case NPConstants.FROM_GROUP:
                    case NPConstants.FROM_GROUP_MAP:
                        holder.setting_button.setImageResource(R.drawable.group_ic_setting);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                        break;
                    case NPConstants.FROM_CHASSE:
                    case NPConstants.FROM_CHASSE_MAP:
                        holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                        break;
                    case NPConstants.FROM_MAP_LIVE:
                    case NPConstants.FROM_MUR_LIVE:
                        holder.setting_button.setImageResource(R.drawable.live_ic_setting);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                        break;
                    default:
                        holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
                        holder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                        holder.btn_update.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                        break;
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            holder.myProgressBar.setVisibility(View.GONE);

            try {
                final Comments comments = commentList.get(position);
                // The edit flag decides which half of the row is visible, and it also hides the
                // settings icon below while editing.
                if (comments.isEdit()) {
                    holder.content_normal.setVisibility(View.GONE);
                    holder.content_edit.setVisibility(View.VISIBLE);
                } else {
                    holder.content_normal.setVisibility(View.VISIBLE);
                    holder.content_edit.setVisibility(View.GONE);
                }
                String firstname = comments.getOwnerFirstName();
                String lastname = comments.getOwnerLastName();
                // Leaves id_comment at the id of the last row bound. The like handler sets it
                // again before use.
                id_comment = comments.getCommentId();
                String createdDate = "";

                String prof_image_url = BaseWebService.getBaseImageUrl() + comments.getOwnerProfilePicture();
                holder.desc_tv.setTypeface(helevita_regular);
                holder.total_likes_tv.setTypeface(helevita_regular);
                holder.comment_date.setTypeface(helevita_regular);

                // The name is built from first and last name like the post author's, and the name
                // view is hidden when both are empty.
                String name = "";
                if (!TextUtils.isEmpty(firstname)) {
                    name = firstname;
                }
                if (!TextUtils.isEmpty(lastname)) {
                    name = name + " " + lastname;
                }

                if (!TextUtils.isEmpty(name)) {
                    holder.user_name_tv.setText(name);
                    holder.user_name_tv.setVisibility(View.VISIBLE);
                } else {
                    holder.user_name_tv.setVisibility(View.GONE);
                }

                if (comments.getContent() != null) {
                    // Same newline and escape handling as the post text. The edit field gets the
                    // unescaped text directly, without HTML parsing.
                    String desc = comments.getContent().replaceAll("\n", "<br/>");
                    String desc1 = StringEscapeUtils.unescapeJava(desc);
                    holder.desc_tv.setText(Html.fromHtml(desc1));
                    holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.content_comment.setText(StringEscapeUtils.unescapeJava(desc));
                }

                if (!TextUtils.isEmpty(prof_image_url) && !prof_image_url.equals("null"))
                    imageLoader.displayImage(prof_image_url, holder.prof_image, avatarOptions);
                String createdCommentDate = comments.getCreated();
                if (!TextUtils.isEmpty(createdCommentDate) && !createdCommentDate.equals("null")) {
                    // prettyDate formats the parsed creation date. An empty result hides the date
                    // view, and an unparsable date jumps to the catch at the end.
                    createdDate = DateUtils.prettyDate(DateUtils.sdf_input.parse(createdCommentDate), mActivity);
                    if (!TextUtils.isEmpty(createdDate)) {
                        holder.comment_date.setText(createdDate);
                        holder.comment_date.setVisibility(View.VISIBLE);
                    } else {
                        holder.comment_date.setVisibility(View.GONE);
                    }
                } else {
                    holder.comment_date.setVisibility(View.GONE);
                }
                // A liked comment gets the origin's like icon and color. An unliked one uses the
                // grey icon and light text for every origin.
                if (comments.isUserLike()) {
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            holder.like_image.setImageResource(R.drawable.group_ic_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            holder.like_image.setImageResource(R.drawable.chasse_ic_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            holder.like_image.setImageResource(R.drawable.live_ic_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                            break;
                        default:
                            holder.like_image.setImageResource(R.drawable.mur_ic_post_like);
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                            break;
                    }
                } else {
                    holder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                    holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                }
                holder.total_likes_tv.setText(Integer.toString(comments.getLikesCount()) + " " + getString(R.string.like));

                holder.total_likes_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sets id_comment to this row's comment id right before starting the task,
                        // because LikeCommentDoInBackround builds its URL from that field.
                        id_comment = comments.getCommentId();
                        if (InternetConnection.isConnected(mActivity)) {
                            new LikeCommentDoInBackround(comments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showAlert(R.string.network_error, false);
                        }

                    }
                });

                // The divider is hidden under the last row only.
                if (position == commentList.size() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }

                // Only the author sees the settings icon, and not while the row is in edit mode.
                if (PreferenceManager.getUserId(mActivity).equals(comments.getOwnerId())) {
                    holder.rl_setting_button.setVisibility(comments.isEdit() ? View.GONE : View.VISIBLE);
                } else {
                    holder.rl_setting_button.setVisibility(View.GONE);
                }

                final ViewHolder viewHolder = holder;

                holder.rl_setting_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        displayPopupComment(viewHolder, comments);
                    }
                });

                holder.btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        comments.setIsEdit(false);
                        notifyDataSetChanged();
                    }
                });

                holder.btn_update.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sends the trimmed text only when online and different from the current
                        // content. Otherwise the row leaves edit mode and the no-network toast
                        // shows, which also happens when the text is unchanged.
                        String content = viewHolder.content_comment.getText().toString().trim();
                        if (ConnectivityUtils.isConnected(mActivity) && !comments.getContent().equals(content)) {
                            new EditCommentDoInBackround(comments, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            comments.setIsEdit(false);
                            notifyDataSetChanged();
                            showToastNoNetwork();
                        }
                    }
                });

            } catch (Exception e) {
                // A failure while binding, such as an unparsable date, is logged and the row is
                // returned partly filled.
                Logger.e(TAG, "Exception", e);
            }

            return view;
        }

        /**
         * Holds the view references of one inflated row, stored as its tag so a recycled row skips
         * findViewById.
         */
        class ViewHolder {
            TextView user_name_tv, desc_tv, total_likes_tv, comment_date;
            ImageView prof_image, setting_button, like_image;
            ProgressBar myProgressBar;
            View line;
            LinearLayout rl_setting_button;

            EditText content_comment;
            LinearLayout content_normal;
            LinearLayout content_edit;

            Button btn_update;
            Button btn_cancel;
        }
    }

    /**
     * Deletes one comment through publications/<id>/comment, without the v2 prefix. On success it
     * removes the comment from commentList, lowers the post's total by one, and refreshes the
     * counter and the list.
     */
    class DeleteComment extends AsyncTask<Void, Void, Void> {
        private Comments comments;
        private WebResponse response, response2;
        private Intent intent;

        public DeleteComment(Comments comments) {
            this.comments = comments;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                String url = "publications/" + comments.getCommentId() + "/comment";
                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Expired session: disconnect without saved login, otherwise log in again and
                    // repeat the delete.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response2.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response2.code == 200) {
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response2.code == 401 || response2.code == 403 || response2.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response2.content);
                            }
                        }

                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                showProgressDialog(false);
                switch (response.code) {
                    case 200:
                        commentList.remove(comments);
                        int count = posts.getTotalcomments();
                        // For example, a total of 12 becomes 11, and the counter then reads "11 "
                        // with the plural form.
                        posts.setTotalComments(count - 1);
                        showLikePostCount();
                        commentListAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Toggles the user's like on one comment. The URL uses id_comment, which the click handler set
     * to this comment's id. The `comments` field decides between liking and unliking and receives
     * the result.
     */
    private class LikeCommentDoInBackround extends AsyncTask<Void, Void, Void> {
        private Comments comments;
        private JSONObject jsonobj;
        private WebResponse response, response1;
        private Intent intent;

        public LikeCommentDoInBackround(Comments comments) {
            this.comments = comments;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {

                if (!comments.isUserLike()) {
                    String url = "v2/";
                    // Liking posts to the v2 likes path under the comments path. Unliking sends a
                    // DELETE to a different path built from the likecomments and delete_like
                    // resources.
                    url = url + getString(R.string.getpublications_url) + "/" + id_comment + "/" + getString(R.string.getcomments_url) + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);
                } else {

                    String url = getString(R.string.getpublications_url) + "/" + id_comment + "/" + getString(R.string.likecomments_url) + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(url);
                }
                switch (response.code) {
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 200:
                        break;
                    // Expired session: disconnect without saved login, otherwise log in again and
                    // send the like change once more.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                String url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response1.content);
                            }
                        }

                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * The comment is removed and put back at the same index, so it keeps its place. For
         * example, at index 2 with 0 likes and a server count of 1, it returns to index 2 with 1
         * like and marked liked. A count that did not move the expected way leaves it unchanged.
         */
        public void runPostExecute() {
            try {
                switch (response.code) {
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        if (!comments.isUserLike()) {
                            if (jsonobj.has("likes")) {
                                int likes = jsonobj.getInt("likes");
                                if (comments.getLikesCount() < likes) {
                                    Comments comments1 = comments;
                                    int position = commentList.indexOf(comments);
                                    commentList.remove(comments);
                                    comments1.setLikesCount(likes);
                                    comments1.setUserLike(true);
                                    commentList.add(position, comments1);
                                }
                            }
                        } else {
                            if (jsonobj.has("likes")) {
                                int likes = jsonobj.getInt("likes");
                                if (comments.getLikesCount() > likes) {
                                    Comments comments1 = comments;
                                    int position = commentList.indexOf(comments);
                                    commentList.remove(comments);
                                    comments1.setLikesCount(likes);
                                    comments1.setUserLike(false);
                                    commentList.add(position, comments1);
                                }
                            }
                        }
                        commentListAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }
    }
}
