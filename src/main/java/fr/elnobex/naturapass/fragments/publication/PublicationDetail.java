/*
 * Shows one publication in full and lets the user act on it. It displays the author, text, media,
 * place, likes, share targets, observation details and paged comments. The user can like the post,
 * comment, edit or delete their own comments, and report, blacklist, edit or delete the post.
 * onCreate restores the post and the origin code `from`. onCreateView binds the views and calls
 * displayData(true), which paints the cached post and starts GetPostDoInBackground; its result is
 * merged into the same post and repainted with displayData(false). Comments flow from
 * posts.getComments() into commentList, which CommentListAdapater reads. Most network tasks share
 * one shape: progress dialog, request, re-sign-in and retry on 401, maintenance screen on 503,
 * then view updates guarded by isAdded().
 */
package fr.elnobex.naturapass.fragments.publication;

import android.app.AlertDialog;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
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
import fr.elnobex.naturapass.fragments.ViewMapFragment;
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
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.signalement.SignalezDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The navigation hooks near the end of the class override HMapBaseFragment methods. Each builds a
 * Bundle from groupObject or loungeObject and adds the target screen to R.id.content_frame with a
 * back-stack entry, so pressing back returns to this detail screen.
 */
public class PublicationDetail extends HMapBaseFragment {

    private static final String TAG = "fr.elnobex.naturapass.fragments.PostDetaiFragment";
    /**
     * Bundle key shared by getInstance, onCreate and onSaveInstanceState. The other keys ("post",
     * "chasseObject", "from_fragment", "isCommentShow") are literals and must be spelled
     * identically in all three places, or a restore finds nothing.
     */
    private static final String GROUP_ITEM = "groupInfo";
    /**
     * Set from the trimmed editor text on the UI thread just before AddCommentDoInBackround
     * starts. The task reads it on a worker thread, so it must be assigned before the task is
     * executed.
     */
    private String postCommentText = "";
    /**
     * The publication being shown. Background tasks change its fields, comments and counts in
     * place, and displayData re-reads it, so it is the single source the views are repainted from.
     */
    private Publications posts;
    private RelativeLayout top_content;
    private LinearLayout ll_setting_button, geo_layout;
    private TextView user_name_tv, date_tv, desc_tv, address_tv, latLon_tv, total_likes_tv, total_comments_tv, like_bottom_tv, comment_bottom_tv, error_message;
    private ImageView profile_image, post_image, play_btn, like_image, setting_button, icon_arrow_agenda, icon_arrow_group;
    private RelativeLayout post_layout;
    private DisplayImageOptions options, avatarOptions;
    private ScrollView mScrollView;
    private AddressLoader addressloader = null;
    private InputMethodManager imm;
    private TextView tv_obs, tv_groups, tv_hunts, tv_federation, tv_share, tv_groups_value, tv_hunts_value, tv_federation_value, txtAller, tv_person, tv_person_value, txtShareTitle;
    /**
     * Share panels: agenda_button and group_button each expand their own container (agenda_value,
     * group_value). updateGroupHuntShare wires them so that at most one is open.
     */
    private RelativeLayout rl_group, rl_hunts, rl_federation, rl_person, group_hunt_share, agenda_button, group_button;
    private LinearLayout ll_obs, ll_obs_content, ll_obs_attachments, btn_aller, agenda_value, group_value;
    private ImageView iconShare;
    /**
     * Backing list of CommentListAdapater. displayComments points it at posts.getComments(), so
     * sorting or removing entries here changes the post's own list too.
     */
    private ArrayList<Comments> commentList = new ArrayList<Comments>();
    /**
     * Formatted creation date, or "" when the post has none. It is passed, along with fullName,
     * postImgUrl and profileImgUrl, to the photo viewer when the image is tapped.
     */
    private String createdDate;
    private String firstName;
    /**
     * Built in displayData from the first name, then a space and the last name, each only when
     * non-empty. It starts as "", so a post with neither name leaves whole_layout hidden on first
     * display.
     */
    private String fullName = "";
    private String postImgUrl;
    private View tab_bar, group_bar, agenda_bar;
    private LinearLayout comment_layout, geo_layout_lat_lon;
    private RelativeLayout whole_layout, publication_comment_layout;
    private RelativeLayout rl_back;
    private String profileImgUrl;
    private EditText comment_editext;
    private ImageButton envoyer_tv;
    private ExpandableHeightListView commentListView;
    /**
     * Created on the first displayComments call that has comments, and reused afterwards. The row
     * actions that call notifyDataSetChanged on it can only start from rows it has already drawn.
     */
    private CommentListAdapater commentListAdapter;
    private RelativeLayout like_layout;
    /**
     * Comment id used by LikeCommentDoInBackround to build its URL. getView overwrites it for
     * every row it binds, so the like click sets it again right before starting the task;
     * otherwise the request would use whichever row was bound last.
     */
    private String id_comment;
    /**
     * `from` is the NPConstants code of the screen that opened this one. fromDetail is recomputed
     * from `from` in displayPopupWindow and handed to EditListFragment.
     */
    private int from = NPConstants.FROM_MUR, fromDetail = NPConstants.FROM_MUR_DETAIL;
    /**
     * isGetPost is true while a GetPostDoInBackground is running, and it stops displayData from
     * starting a second one. isAgendaActivate and isGroupActivate record which of the two share
     * panels is open.
     */
    private boolean isAdmin = false, isCommentShow = true, isGetPost = false, isAgendaActivate = false, isGroupActivate = false;
    /**
     * Header row of the comment list, built in setupsListView. Tapping it loads the next page of
     * comments. displayComments adds or removes it by comparing the loaded count with the post's
     * total.
     */
    private ViewGroup mHeaderView;
    private ImageView mLoadingIcon;
    private TextView mTextView;
    private ProgressBar mloadingProgressBar;

    /**
     * Factory that packs the post, group, hunt, origin code and comment flag into the arguments
     * read by onCreate. The log line calls noti.getComments().size(), so neither the post nor its
     * comment list may be null.
     */
    public static PublicationDetail getInstance(Publications noti, MesGroupItem groupItem, MesLounges chasseItem, int from, boolean isCommentShow) {
        Bundle args = new Bundle();
        args.putParcelable("post", noti);
        args.putParcelable("chasseObject", chasseItem);
        args.putParcelable(GROUP_ITEM, groupItem);
        args.putInt("from_fragment", from);
        args.putBoolean("isCommentShow", isCommentShow);
        PublicationDetail fragment = new PublicationDetail();
        fragment.setArguments(args);
        Logger.i(TAG, "call createInstance in PostDetaiFragment:" + noti.getComments().size());
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes precedence over the arguments. onSaveInstanceState does not write
        // "isCommentShow", so after a restore it takes the default false.
        if (savedInstanceState != null) {
            posts = savedInstanceState.getParcelable("post");
            groupObject = savedInstanceState.getParcelable(GROUP_ITEM);
            loungeObject = savedInstanceState.getParcelable("chasseObject");
            from = savedInstanceState.getInt("from_fragment", NPConstants.FROM_MUR);
            isCommentShow = savedInstanceState.getBoolean("isCommentShow", false);
        } else {
            // Without arguments, each field falls back to null, FROM_MUR or false. A null post
            // later sends displayData to its error branch, which shows a toast and goes back.
            posts = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable(GROUP_ITEM) : null;
            loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("chasseObject") : null;
            from = getArguments() != null ? getArguments().getInt("from_fragment", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            isCommentShow = getArguments() != null ? getArguments().getBoolean("isCommentShow", false) : false;
        }

        // Admin rights come from the subscriber access level. The hunt is checked second, so when
        // both a group and a hunt are given, the hunt's access decides isAdmin.
        if (groupObject != null) {
            isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? true : false;
        }

        if (loungeObject != null) {
            isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? true : false;
        }

        Logger.i(TAG, "call onCreate in PostDetaiFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.i(TAG, "call onSaveInstanceState in PostDetaiFragment");
        // Saves the post as it currently stands, including any fields merged from the server, so a
        // recreated fragment shows the refreshed data rather than the original arguments.
        outState.putParcelable("post", posts);
        outState.putParcelable(GROUP_ITEM, groupObject);
        outState.putParcelable("chasseObject", loungeObject);
        outState.putInt("from_fragment", from);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "call onCreateView in PostDetaiFragment");
        View view = inflater.inflate(R.layout.publication_detail, container, false);

        // Hands the post and the origin to showAllerDialog. Whether the button is visible is
        // decided later in displayData.
        btn_aller = (LinearLayout) view.findViewById(R.id.layout_button_aller);
        btn_aller.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllerDialog(posts, from);
            }
        });

        top_content = (RelativeLayout) view.findViewById(R.id.top_content);
        publication_comment_layout = (RelativeLayout) view.findViewById(R.id.publication_comment_layout);
        envoyer_tv = (ImageButton) view.findViewById(R.id.envoyer_tv);
        comment_editext = (EditText) view.findViewById(R.id.comment_ediitext);
        commentListView = (ExpandableHeightListView) view.findViewById(R.id.commentListView);
        commentListView.setExpanded(true);

        user_name_tv = (TextView) view.findViewById(R.id.username_tv);
        post_image = (ImageView) view.findViewById(R.id.post_image);
        play_btn = (ImageView) view.findViewById(R.id.play_btn);
        post_layout = (RelativeLayout) view.findViewById(R.id.post_layout);
        whole_layout = (RelativeLayout) view.findViewById(R.id.whole_layout);
        // Kept hidden until displayData has an author name, so an empty card is not shown while
        // data is missing.
        whole_layout.setVisibility(View.GONE);
        date_tv = (TextView) view.findViewById(R.id.date_tv);
        desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        address_tv = (TextView) view.findViewById(R.id.address_tv);
        geo_layout = (LinearLayout) view.findViewById(R.id.layout_geolocation_address);
        geo_layout_lat_lon = (LinearLayout) view.findViewById(R.id.layout_geolocation);
        latLon_tv = (TextView) view.findViewById(R.id.tv_geo);
        like_bottom_tv = (TextView) view.findViewById(R.id.like_bottom_tv);
        comment_bottom_tv = (TextView) view.findViewById(R.id.comment_bottom_tv);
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
        txtAller = (TextView) view.findViewById(R.id.aller_tv);
        iconShare = (ImageView) view.findViewById(R.id.icon_share);
        txtShareTitle = (TextView) view.findViewById(R.id.share_title);
        rl_person = (RelativeLayout) view.findViewById(R.id.rl_person);
        tv_person = (TextView) view.findViewById(R.id.tv_person);
        tv_person_value = (TextView) view.findViewById(R.id.tv_person_value);
        total_likes_tv = (TextView) view.findViewById(R.id.total_likes_tv);
        total_comments_tv = (TextView) view.findViewById(R.id.total_comments_tv);
        group_hunt_share = (RelativeLayout) view.findViewById(R.id.group_hunt_share);
        agenda_button = (RelativeLayout) view.findViewById(R.id.agenda_button);
        group_button = (RelativeLayout) view.findViewById(R.id.group_button);
        icon_arrow_agenda = (ImageView) view.findViewById(R.id.icon_arrow_agenda);
        icon_arrow_group = (ImageView) view.findViewById(R.id.icon_arrow_group);
        agenda_value = (LinearLayout) view.findViewById(R.id.agenda_value);
        group_value = (LinearLayout) view.findViewById(R.id.group_value);

        //Nav
        tab_bar = view.findViewById(R.id.nav_bar2);
        group_bar = view.findViewById(R.id.group_tab);
        agenda_bar = view.findViewById(R.id.chasse_tab);

        tab_bar.setVisibility(View.GONE);
        group_bar.setVisibility(View.GONE);
        agenda_bar.setVisibility(View.GONE);

        // Group, hunt and map origins get the group-style settings icon, a back row that calls
        // onBackPress, and the login_button colour on the header. Wall and live origins keep the
        // layout defaults.
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_MAP:
            case NPConstants.FROM_GROUP_MAP:
            case NPConstants.FROM_CHASSE_MAP:
                setting_button.setImageResource(R.drawable.group_ic_setting);
                rl_back = (RelativeLayout) view.findViewById(R.id.rl_back);
                rl_back.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPress();

                    }
                });
                top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.login_button));
                break;
            default:
                break;
        }

        // Clears the comment-updated flag on entry. The like, new-comment and incomplete-comment
        // paths below set it to true again when they change the post.
        PreferenceManager.setCommentUpdated(false, mActivity);

        // Resolves coordinates into address_tv when a geolocated post has no stored address.
        addressloader = new AddressLoader(mActivity);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must run after commentListView is bound, because the header is inflated against it as
        // parent.
        setupsListView();
        // Post media use the same placeholder while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
        // per pixel instead of four.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.media_placeholder)
                .showImageForEmptyUri(R.drawable.media_placeholder).showImageOnFail(R.drawable.media_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The avatar corner radius is half of mur_detail_post_image_wh, so a square view becomes a
        // circle; a 60 px dimension gives a 30 px radius.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        ll_setting_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPopupWindow(ll_setting_button, setting_button, posts);
            }
        });

        like_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Liking is attempted only while connected; offline, an alert is shown and nothing
                // is sent.
                if (InternetConnection.isConnected(mActivity)) {
                    new LikePostDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

        publication_comment_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the comment counter toggles the comment area, but only when at least one
                // comment is loaded. isCommentShow records the state for updateGroupHuntShare.
                if (commentList != null && commentList.size() > 0) {
                    if (!isCommentShow) {
                        isCommentShow = true;
                        comment_layout.setVisibility(View.VISIBLE);
                        commentListView.setVisibility(View.VISIBLE);
                    } else {
                        isCommentShow = false;
                        comment_layout.setVisibility(View.GONE);
                        commentListView.setVisibility(View.GONE);
                    }
                }
            }
        });

        post_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Media type "100" opens the full-screen photo viewer with the image, avatar, name
                // and date that displayData already computed. Any other type is handed to the
                // video player. getMediaType() must be non-null when the image is tapped.
                if (posts.getMediaType().equals("100")) {
                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", postImgUrl);
                    intent.putExtra("profileImgUrl", profileImgUrl);
                    intent.putExtra("fullName", fullName);
                    intent.putExtra("createdDate", createdDate);
                    startActivity(intent);
                } else {
                    // The video URL is derived from the media path. Every "resize" becomes "mp4"
                    // and the extension after the last dot becomes .mp4, so a/resize/b.jpeg turns
                    // into a/mp4/b.mp4, which is then prefixed with the base image URL. A path
                    // without a dot just gets ".mp4" appended.
                    String path = posts.getMediaPath().replace("resize", "mp4");
                    int i = path.lastIndexOf('.');
                    String substring = i >= 0 ? path.substring(0, i) : path;
                    String videoPath = substring + ".mp4";
                    String VIDEO_URL = BaseWebService.getBaseImageUrl() + videoPath;
                    Logger.i("VIDEO_URL", VIDEO_URL);
                    Intent videoIntent = new Intent(mActivity, VideoActivity.class);
                    videoIntent.putExtra("url", VIDEO_URL);
                    startActivity(videoIntent);
                }
            }
        });

        envoyer_tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is trimmed first, so whitespace-only input sends nothing. The editor is
                // cleared only after the server accepts the comment.
                postCommentText = comment_editext.getText().toString().trim();
                if (!TextUtils.isEmpty(postCommentText)) {
                    postComment();
                }
            }
        });
        comment_editext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the cursor and takes focus on click. The touch listener below does the
                // same earlier in the gesture.
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        });
        comment_editext.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the EditText still receives the touch and places the cursor as
                // usual.
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                return false;
            }
        });

        // Clears the stored comment-notification post id. displayData sets it to this post's id
        // when it refreshes from the server.
        PreferenceManager.setCommentNotificationPostID(null, getActivity());

        setupViews(view, true);
        user_name_tv.setTypeface(helevita_bold);

        // Timed analytics event, closed with endTimedEvent in onDestroyView.
        FlurryAgent.logEvent(PublicationDetail.class.getName(), true);
        // Paints the cached post at once. Because the argument is true, it also starts the server
        // refresh when a connection is available.
        displayData(true);

        return view;
    }

    /**
     * Rebuilds the agenda and group panels from the post's hunts and groups, and decides whether
     * comments are shown. Comments are hidden first, then shown again if isCommentShow was already
     * true or if neither list has items. Example: with two groups, no hunts and isCommentShow
     * false, the group button is visible, the agenda button is invisible, and the comments stay
     * hidden.
     */
    private void updateGroupHuntShare() {
        if (posts != null) {
            ArrayList<MesGroupItem> listGroups = posts.getGroupes();
            ArrayList<MesLounges> listHunts = posts.getHunts();

            int show_group_hunt_share = View.GONE;

            comment_layout.setVisibility(View.GONE);
            commentListView.setVisibility(View.GONE);

            // The hunts here were already filtered by displayData, so the agenda panel lists only
            // the kept items.
            if (listHunts != null && listHunts.size() > 0) {
                AgendaView agendaItemView = new AgendaView(mActivity);
                agendaItemView.display(listHunts);
                // The panel content is replaced rather than appended, so repeated displayData
                // calls do not stack duplicate views.
                agenda_value.removeAllViews();
                agenda_value.addView(agendaItemView);
                agenda_button.setVisibility(View.VISIBLE);
                // Reset together with the new listener, so after a repaint the next tap opens the
                // panel. The container's own visibility is not changed here.
                isAgendaActivate = false;
                agenda_button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accordion behaviour. Opening this panel closes the group panel and sets
                        // both arrows. Closing it leaves the group panel as it is.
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

                            // Posted so the scroll runs after the newly visible panel has been
                            // laid out; scrolling straight away would use the old height.
                            mScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollView.scrollTo(0, mScrollView.getBottom());
                                }
                            });

                        }
                    }
                });

                show_group_hunt_share = View.VISIBLE;
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                agenda_button.setVisibility(View.INVISIBLE);
            }

            if (listGroups != null && listGroups.size() > 0) {
                GroupView groupItemView = new GroupView(mActivity);
                groupItemView.display(listGroups);
                group_value.removeAllViews();
                group_value.addView(groupItemView);
                group_button.setVisibility(View.VISIBLE);
                isGroupActivate = false;
                group_button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirror of the agenda toggle. Opening the group panel closes the agenda
                        // panel and resets its arrow.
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

                show_group_hunt_share = View.VISIBLE;
            } else {
                group_button.setVisibility(View.INVISIBLE);
            }

            // Comments stay visible when the user had them shown, or when there is no panel to
            // show in their place. isCommentShow is then forced to true so the counter toggle
            // starts from "shown".
            if (isCommentShow || show_group_hunt_share == View.GONE) {
                comment_layout.setVisibility(View.VISIBLE);
                commentListView.setVisibility(View.VISIBLE);
                isCommentShow = true;
            }

            if (show_group_hunt_share != View.GONE) {
                group_hunt_share.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The action bar is hidden every time the screen comes back. If the post-edited flag is set
     * (SignalPostDoInBackround sets it after a report), the flag is consumed and the post is
     * repainted and fetched again.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
        Logger.i(TAG, "call onResume");

        if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            displayData(true);
        }
    }

    /**
     * Ends the timed event started in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlurryAgent.endTimedEvent(PublicationDetail.class.getName());
    }

    /**
     * Inflated with commentListView as parent only to resolve layout parameters; attachToRoot is
     * false, and displayComments attaches it as a list header. The spinner stays invisible until a
     * page request starts.
     */
    private void setupsListView() {
        mHeaderView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.header_post_detail_list, commentListView, false);
        mloadingProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.loading_more_comment);
        mLoadingIcon = (ImageView) mHeaderView.findViewById(R.id.image_load);
        mTextView = (TextView) mHeaderView.findViewById(R.id.textView);

        mLoadingIcon.setVisibility(View.VISIBLE);
        mloadingProgressBar.setVisibility(View.INVISIBLE);

        mTextView.setTypeface(helevita_regular);

        // Each tap asks for the next page of five comments; offline, an alert is shown instead.
        mHeaderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    new GetCommentDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showAlert(R.string.network_error, false);
                }
            }
        });

    }

    /**
     * Offline, a toast is shown and the text stays in the editor.
     */
    public void postComment() {
        if (InternetConnection.isConnected(mActivity)) {
            new AddCommentDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    /**
     * Writes both counters from the post. Called after any change to the like count or the comment
     * total.
     */
    public void showLikePostCount() {
        total_likes_tv.setText(String.valueOf(posts.getLikesCount()));
        total_comments_tv.setText(String.valueOf(posts.getTotalcomments()));
    }

    /**
     * Shows the post's action popup under the settings icon. The origin code picks the popup and
     * icon backgrounds and the fromDetail code used for editing. The owner sees edit and delete;
     * anyone else sees report and blacklist. The popup is focusable and touchable outside, so a
     * tap outside it or the back key closes it, and dismissing it restores the icon.
     */
    public void displayPopupWindow(final View v, final ImageView settingView, final Publications pubs) {

        final PopupWindow popup = new PopupWindow(mActivity);
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.mur_popup_window, null);

        settingView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
        // Origins are grouped into four styles: group screens, hunt screens, live screens, and
        // everything else, which falls to the wall style with FROM_MUR_DETAIL.
        switch (from) {
            case NPConstants.FROM_GROUP:
            case NPConstants.FROM_GROUP_MAP:
                layout.setBackgroundResource(R.drawable.group_round_popup_bg);
                v.setBackgroundResource(R.drawable.group_round_icon_bg);
                fromDetail = NPConstants.FROM_GROUP_DETAIL;
                break;
            case NPConstants.FROM_CHASSE:
            case NPConstants.FROM_CHASSE_MAP:
                layout.setBackgroundResource(R.drawable.agenda_round_popup_bg);
                v.setBackgroundResource(R.drawable.agenda_round_icon_bg);
                fromDetail = NPConstants.FROM_CHASSE_DETAIL;
                break;
            case NPConstants.FROM_MAP_LIVE:
            case NPConstants.FROM_MUR_LIVE:
                layout.setBackgroundResource(R.drawable.live_bg_popup);
                v.setBackgroundResource(R.drawable.live_bg_setting);
                fromDetail = NPConstants.FROM_LIVE_DETAIL;
                break;
            default:
                layout.setBackgroundResource(R.drawable.bg_popup_post);
                v.setBackgroundResource(R.drawable.bg_setting_post);
                fromDetail = NPConstants.FROM_MUR_DETAIL;
                break;
        }

        RelativeLayout blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);
        RelativeLayout editer = (RelativeLayout) layout.findViewById(R.id.rl_editer);
        RelativeLayout supprimer = (RelativeLayout) layout.findViewById(R.id.rl_supprimer);
        RelativeLayout signaler = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before any action, so dialogs and new fragments do not
                // open beneath it.
                popup.dismiss();
                switch (v.getId()) {
                    case R.id.rl_blacklist:
                        // The confirmation shows the owner's first and last names joined by a
                        // space, trimmed and upper-cased in the device locale. A missing first
                        // name leaves a leading space that trim() removes; a missing last name
                        // adds nothing.
                        String blacklist_message = getString(R.string.add_blacklist_msg, ((pubs.getOwnerFirstName() != null ? pubs.getOwnerFirstName() : "") + (pubs.getOwnerLastName() != null ? " " + pubs.getOwnerLastName() : "")).trim().toUpperCase(Locale.getDefault()));
                        CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), blacklist_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Blacklisting runs through the shared task in common.task. On
                                // success it sets the "blacklist_update" preference and closes
                                // this screen; on failure nothing changes here.
                                new fr.elnobex.naturapass.common.task.AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new fr.elnobex.naturapass.common.task.AddBlacklistInBackround.AddBlacklistListener() {

                                    @Override
                                    public void finish(boolean isSuccess) {
                                        if (isSuccess) {
                                            PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                            onBackPress();
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        break;
                    case R.id.rl_editer:
                        // fromDetail was set by the switch above during this same call, so the
                        // editor receives the code for the current origin.
                        EditListFragment editListFragment = EditListFragment.getInstance(pubs, groupObject, loungeObject, fromDetail);
                        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                        String tag = "EditListFragment";
                        fragmentTransaction.addToBackStack(tag);
                        fragmentTransaction.add(R.id.content_frame, editListFragment, tag).commit();
                        break;
                    case R.id.rl_supprimer:
                        // Non-cancelable confirmation: only its two buttons close it, and "yes"
                        // starts the delete.
                        AlertDialog.Builder myb = new AlertDialog.Builder(mActivity);
                        String s = getResources().getString(R.string.app_name);
                        myb.setTitle(s);
                        myb.setMessage(getString(R.string.delete_publication));
                        myb.setCancelable(false);
                        myb.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        myb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Started with execute(), which uses AsyncTask's default serial
                                // executor, whereas the other tasks here run on
                                // THREAD_POOL_EXECUTOR.
                                new DeletePublication(pubs).execute();
                            }
                        });
                        AlertDialog alert = myb.create();
                        alert.show();
                        break;
                    case R.id.rl_sigaler:
                        // The dialog collects the report text and passes it to
                        // SignalPostDoInBackround.
                        new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {

                            @Override
                            public void postData(String content) {
                                new SignalPostDoInBackround(pubs, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }, from).show();
                        break;
                    default:
                        break;
                }
            }
        };

        // The owner check compares ids ignoring case and needs getOwnerId() to be non-null. Only
        // the actions that apply stay visible, although all four rows get the listener.
        if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
            editer.setVisibility(View.GONE);
            supprimer.setVisibility(View.GONE);
        } else {
            signaler.setVisibility(View.GONE);
            blacklist.setVisibility(View.GONE);
        }

        editer.setOnClickListener(listener);
        supprimer.setOnClickListener(listener);
        signaler.setOnClickListener(listener);
        blacklist.setOnClickListener(listener);

        setupViews(layout, true);
        popup.setContentView(layout);

        // The window's own background is made fully transparent, so only the layout's themed
        // rounded background shows.
        popup.getBackground().setAlpha(0);

        int dimensionPixelSize = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
        popup.setWidth(dimensionPixelSize);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable plus focusable lets a tap outside the popup, or the back key, close
        // it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                v.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                settingView.setImageResource(R.drawable.group_ic_setting);
            }
        });

        // Offset trace: with a 200 px popup, a 48 px container v and 4 dp equal to 8 px, x = -200
        // + 48 - 4 = -156 and y = 4. The popup therefore shifts left by its width minus the
        // container width. The width comes from v, while the anchor is settingView.
        int marginRightPx = (int) Utils.convertDpToPixel(4, mActivity);
        int x = -dimensionPixelSize + v.getWidth() - marginRightPx / 2;
        int y = marginRightPx / 2;
        popup.showAsDropDown(settingView, x, y);
    }

    /**
     * Paints every section from posts and then optionally refreshes. Without a post or a post id,
     * it shows an error toast and goes back. When isFromServer is true and a connection is
     * available, it starts GetPostDoInBackground; that task calls back with false, so the repaint
     * does not fetch again.
     */
    public void displayData(boolean isFromServer) {
        if (posts != null && !TextUtils.isEmpty(posts.getPostId())) {
            // A post marked as reported shows no action menu. SignalPostDoInBackround hides the
            // menu the same way right after a report.
            if (posts.isReported()) {
                ll_setting_button.setVisibility(View.GONE);
            } else {
                ll_setting_button.setVisibility(View.VISIBLE);
            }

            // The condition reduces to: geolocation is "true", or the origin is one of the four
            // map screens. The map exclusion in the first half changes nothing, because the second
            // half accepts those origins anyway.
            if (((posts.getGeoLoc().equalsIgnoreCase("true")) && ((from != NPConstants.FROM_MAP) && (from != NPConstants.FROM_MAP_LIVE) && (from != NPConstants.FROM_CHASSE_MAP) && (from != NPConstants.FROM_GROUP_MAP)))
                    || ((from == NPConstants.FROM_MAP) || (from == NPConstants.FROM_MAP_LIVE) || (from == NPConstants.FROM_CHASSE_MAP) || (from == NPConstants.FROM_GROUP_MAP))) {
                btn_aller.setVisibility(View.VISIBLE);
            } else {
                btn_aller.setVisibility(View.GONE);
            }

            Logger.i(TAG, "Display data");
            firstName = posts.getOwnerFirstName();
            String lastName = posts.getOwnerLastName();
            // Built only from non-empty parts: a first name "x" and a last name "y" give "x y".
            if (!TextUtils.isEmpty(firstName)) {
                fullName = firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                fullName = fullName + " " + lastName;
            }
            // All remaining painting, including revealing whole_layout, happens only when a name
            // was found.
            if (!TextUtils.isEmpty(fullName)) {
                user_name_tv.setText(fullName);
                if (posts.getContent() != null) {
                    String desc = posts.getContent().replaceAll("\n", "<br/>");
                    desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(desc)));
                    desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
                profileImgUrl = BaseWebService.getBaseImageUrl() + posts.getOwnerProfilePicture();
                imageLoader.displayImage(profileImgUrl, profile_image, avatarOptions);
                // Without a media path, the whole media block is hidden. For type "101" a
                // thumbnail is shown and the play icon appears only after it loads. For any other
                // type the media path itself is the image and the play icon is hidden. A failed
                // load hides the block in both cases.
                if (!TextUtils.isEmpty(posts.getMediaPath())) {
                    if (!posts.getMediaType().equals("101")) {
                        postImgUrl = BaseWebService.getBaseImageUrl() + posts.getMediaPath();
                        post_layout.setVisibility(View.VISIBLE);
                        play_btn.setVisibility(View.GONE);
                        imageLoader.displayImage(postImgUrl, post_image, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                post_layout.setVisibility(View.GONE);
                            }
                        });
                    } else {

                        String mediaPath = posts.getMediaPath();
                        // The video thumbnail shares the video's path with a .jpeg extension
                        int i = mediaPath.lastIndexOf('.');
                        // For example, x/clip.mp4 becomes x/clip.jpeg; a path with no dot gets
                        // .jpeg appended to the whole path.
                        String substring = i >= 0 ? mediaPath.substring(0, i) : mediaPath;
                        String postImgPath = substring + ".jpeg";
                        postImgUrl = BaseWebService.getBaseImageUrl() + postImgPath;
                        post_layout.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(postImgUrl, post_image, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                post_layout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                play_btn.setVisibility(View.VISIBLE);
                            }
                        });

                    }

                } else {
                    post_layout.setVisibility(View.GONE);
                }
                // Date parsing and the location section share one try block. A date in an
                // unexpected format throws before the location code runs, so the location rows
                // keep their previous state and the exception is only logged.
                try {
                    createdDate = posts.getCreated();
                    // The literal text "null" is treated like an empty value: date_tv is left
                    // untouched and createdDate becomes "".
                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
                        createdDate = DateUtils.formatFrenchFullDate(DateUtils.sdf_input.parse(createdDate));
                        date_tv.setText(createdDate);
                    } else {
                        createdDate = "";
                    }
                    // Both location rows are hidden first, so they reappear only when the checks
                    // below succeed.
                    geo_layout.setVisibility(View.GONE);
                    geo_layout_lat_lon.setVisibility(View.GONE);

                    // geoLoc is compared as the text "true", and both coordinates must be present.
                    if (posts.getGeoLoc().equals("true")) {
                        if (posts.getLati() != null && posts.getLongi() != null) {
                            // One listener serves both location rows. It opens ViewMapFragment on
                            // top of this screen with the post and the origin.
                            OnClickListener onClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                                    Fragment fragment = ViewMapFragment.createInstance(posts, from);
                                    String tag = "ViewMapFragment";
                                    transaction.addToBackStack(null);
                                    transaction.add(R.id.content_frame, fragment, tag).commit();
                                }
                            };

                            // strLatLon is built empty here, so the else branch runs and the
                            // coordinate row stays hidden.
                            String strLatLon = "";
                            if (!TextUtils.isEmpty(strLatLon)) {
                                latLon_tv.setText(strLatLon);
                                geo_layout_lat_lon.setVisibility(View.VISIBLE);
                                geo_layout_lat_lon.setOnClickListener(onClickListener);
                            } else {
                                geo_layout_lat_lon.setVisibility(View.GONE);
                            }

                            // A stored address is shown at once. Otherwise the row stays hidden
                            // while AddressLoader writes the resolved address into address_tv and
                            // reveals the row on success. That path does not attach the map
                            // listener during this call.
                            String address = posts.getAddress();
                            if (!TextUtils.isEmpty(address)) {
                                address_tv.setText(address);
                                geo_layout.setOnClickListener(onClickListener);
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
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception", e);
                }

                like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                showLikePostCount();
                // The list of people who liked the post opens only when there is at least one
                // like.
                total_likes_tv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (posts.getLikesCount() > 0) {
                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                            Fragment fragment = LikesAmisFragment.getInstance(posts.getPostId(), groupObject, loungeObject, from);
                            String tag = "LikesAmisFragment";
                            transaction.addToBackStack(null);
                            transaction.add(R.id.content_frame, fragment, tag).commit();
                        }
                    }
                });

                whole_layout.setVisibility(View.VISIBLE);

                // observationCount is the number of receivers of the first observation only, and
                // it needs that observation's listReceiver to be non-null.
                ArrayList<Observation> listObservation = posts.getObservation();
                int observationCount = (null != listObservation && listObservation.size() > 0) ? listObservation.get(0).listReceiver.size() : 0;

                ArrayList<MesGroupItem> listGroups = posts.getGroupes();
                ArrayList<MesLounges> listHunts = posts.getHunts();
                ArrayList<ShareUser> users = posts.getUsers();
                ArrayList<MesGroupItem> previewGroups = new ArrayList<MesGroupItem>();
                // Groups and hunts are kept only if isAddGroupToList or isAddAgendaToList accepts
                // them. The filtered lists replace the post's lists, the old list objects are
                // emptied, and the locals are re-read from the post. Both getters must return
                // non-null lists, because the loops iterate them directly. Later repaints and
                // updateGroupHuntShare therefore see only the kept items.
                for (MesGroupItem item : listGroups) {
                    if (isAddGroupToList(item)) {
                        previewGroups.add(item);
                    }
                }

                posts.setGroupes(previewGroups);
                listGroups.clear();
                listGroups = posts.getGroupes();

                ArrayList<MesLounges> previewLounges = new ArrayList<MesLounges>();
                for (MesLounges item : listHunts) {
                    if (isAddAgendaToList(item)) {
                        previewLounges.add(item);
                    }
                }

                posts.setHunts(previewLounges);
                listHunts.clear();
                listHunts = posts.getHunts();

                // "Not shared" appears only when share is "0" and there are no groups, hunts,
                // users or observation receivers. In that case every detail row is hidden.
                if (posts.getShare().equals("0") && (listGroups == null || listGroups.size() == 0) && (listHunts == null || listHunts.size() == 0)
                        && (users == null || users.size() == 0) && (observationCount == 0)) {
                    iconShare.setImageResource(R.drawable.ic_non_patageee);
                    txtShareTitle.setVisibility(View.VISIBLE);
                    txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
                    txtShareTitle.setTypeface(helevita_bold);

                    tv_share.setVisibility(View.GONE);
                    rl_group.setVisibility(View.GONE);
                    rl_hunts.setVisibility(View.GONE);
                    rl_person.setVisibility(View.GONE);
                    rl_federation.setVisibility(View.GONE);
                } else {
                    iconShare.setImageResource(R.drawable.ic_share_mur);
                    txtShareTitle.setVisibility(View.GONE);
                    tv_share.setVisibility(View.VISIBLE);

                    // Share "1" shows entry 1 of publication_share_display and "3" shows entry 2.
                    // "0" hides the label, and any other value leaves its previous text.
                    String[] arrShareDisplay = mActivity.getResources().getStringArray(R.array.publication_share_display);
                    if (posts.getShare().equals("0")) {
                        tv_share.setVisibility(View.GONE);
                    } else if (posts.getShare().equals("1")) {

                        tv_share.setText(arrShareDisplay[1]);
                    } else if (posts.getShare().equals("3")) {
                        tv_share.setText(arrShareDisplay[2]);
                    }

                    String strHunts = "";
                    String strGroups = "";
                    String strPersons = "";

                    // Names are joined with ", " by comparing the running index with the last
                    // position, so ["a", "b", "c"] gives "a, b, c". The same pattern builds the
                    // group, hunt and receiver strings below.
                    if (users != null) {
                        int indexPerson = 0;
                        int countPerson = users.size();

                        for (ShareUser item : users) {
                            if (indexPerson == countPerson - 1) {
                                strPersons = strPersons + item.name;
                            } else {
                                strPersons = strPersons + item.name + ", ";
                            }

                            indexPerson++;
                        }
                    }

                    if (!TextUtils.isEmpty(strPersons)) {
                        tv_person_value.setText(strPersons);
                        rl_person.setVisibility(View.VISIBLE);
                        // "(s)" is passed as the format argument of the label.
                        tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                    } else {
                        rl_person.setVisibility(View.GONE);
                    }

                    int indexGroup = 0;
                    int countGroup = listGroups.size();

                    for (MesGroupItem item : listGroups) {
                        if (indexGroup == countGroup - 1) {
                            strGroups = strGroups + item.getGroupName();
                        } else {
                            strGroups = strGroups + item.getGroupName() + ", ";
                        }

                        indexGroup++;
                    }

                    // Both branches leave rl_group hidden, although tv_groups_value is still
                    // filled. The groups reach the screen through the group panel built in
                    // updateGroupHuntShare.
                    if (!TextUtils.isEmpty(strGroups)) {
                        tv_groups_value.setText(strGroups);
                        rl_group.setVisibility(View.GONE);
                        tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                    } else {
                        rl_group.setVisibility(View.GONE);
                    }

                    int indexHunt = 0;
                    int countHunt = listHunts.size();

                    for (MesLounges item : listHunts) {
                        if (indexHunt == countHunt - 1) {
                            strHunts = strHunts + item.getLoungeName();
                        } else {
                            strHunts = strHunts + item.getLoungeName() + ", ";
                        }

                        indexHunt++;
                    }

                    // As with groups, rl_hunts ends hidden either way, and hunts appear in the
                    // agenda panel instead.
                    if (!TextUtils.isEmpty(strHunts)) {
                        tv_hunts_value.setText(strHunts);
                        rl_hunts.setVisibility(View.GONE);
                        tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                    } else {
                        rl_hunts.setVisibility(View.GONE);
                    }
                }

                // Declared outside the observation block because the federation row below is set
                // from it even when there is no observation.
                String strReceiver = "";

                /** observation */
                if (posts.getObservation() != null && posts.getObservation().size() > 0) {
                    ll_obs.setVisibility(View.VISIBLE);
                    ll_obs_content.setVisibility(View.VISIBLE);

                    // Only the first observation is displayed, and its listReceiver, trees and
                    // attachments must be non-null.
                    Observation item = posts.getObservation().get(0);

                    ArrayList<Receiver> listRecipient = item.listReceiver;
                    int indexReceiver = 0;
                    int countReceiver = listRecipient.size();

                    for (Receiver itemInfo : listRecipient) {
                        if (indexReceiver == countReceiver - 1) {
                            strReceiver = strReceiver + itemInfo.name;
                        } else {
                            strReceiver = strReceiver + itemInfo.name + ", ";
                        }

                        indexReceiver++;
                    }

                    // Tree entries are joined with " / ", so ["a", "b"] gives "a / b". An empty
                    // tree hides the whole observation section, while the receivers still fill the
                    // federation row below.
                    ArrayList<String> listTrees = item.trees;
                    int indexZoo = 0;
                    int countZoo = listTrees.size();
                    String strZoo = "";

                    for (String itemInfo : listTrees) {
                        if (indexZoo == countZoo - 1) {
                            strZoo = strZoo + itemInfo;
                        } else {
                            strZoo = strZoo + itemInfo + " / ";
                        }

                        indexZoo++;
                    }

                    if (!TextUtils.isEmpty(strZoo)) {
                        tv_obs.setText(strZoo);

                        if (item.attachments.size() > 0) {
                            // The content area is cleared before one TextView per attachment is
                            // added, so a repaint does not duplicate them. Each entry's key and
                            // value fill a string resource chosen by origin, which is rendered as
                            // HTML in the order the map iterates.
                            ll_obs_content.removeAllViews();
                            ll_obs_attachments.setVisibility(View.VISIBLE);
                            for (Map.Entry<String, String> pair : item.attachments.entrySet()) {

                                String desc = pair.getKey();
                                String value = pair.getValue();

                                TextView tvValue = new TextView(mActivity);
                                Spanned text;
                                switch (from) {
                                    case NPConstants.FROM_GROUP:
                                    case NPConstants.FROM_GROUP_MAP:
                                        text = Html.fromHtml(mActivity.getString(R.string.obs_group, desc, value));
                                        break;

                                    case NPConstants.FROM_CHASSE:
                                    case NPConstants.FROM_CHASSE_MAP:
                                        text = Html.fromHtml(mActivity.getString(R.string.obs_chasse, desc, value));
                                        break;
                                    case NPConstants.FROM_MAP_LIVE:
                                    case NPConstants.FROM_MUR_LIVE:
                                        text = Html.fromHtml(mActivity.getString(R.string.obs_live_hunt, desc, value));
                                        break;
                                    default:
                                        text = Html.fromHtml(mActivity.getString(R.string.obs_mur, desc, value));

                                        break;
                                }
                                tvValue.setText(text);

                                ll_obs_content.addView(tvValue);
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

                if (!TextUtils.isEmpty(strReceiver)) {
                    tv_federation_value.setText(strReceiver);
                    rl_federation.setVisibility(View.VISIBLE);
                } else {
                    rl_federation.setVisibility(View.GONE);
                }

                // The first cached comment decides what happens. If its content, id or creation
                // date is empty, the list is treated as incomplete and, when online, the full post
                // is fetched and the comment-updated flag is raised. Otherwise the comments are
                // shown after 200 ms. With no cached comments, neither happens here.
                ArrayList<Comments> postComments = posts.getComments();
                if (postComments != null && postComments.size() > 0) {
                    Comments com = postComments.get(0);
                    if (TextUtils.isEmpty(com.getContent()) || TextUtils.isEmpty(com.getCommentId()) || TextUtils.isEmpty(com.getCreated())) {
                        if (ConnectivityUtils.isConnected(mActivity)) {
                            PreferenceManager.setCommentUpdated(true, mActivity);
                            // Guarded by isGetPost, so when isFromServer is also true and the
                            // comment list is incomplete, only one fetch starts and the one
                            // further down is skipped.
                            if (!isGetPost) {
                                isGetPost = true;
                                new GetPostDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }

                    } else {
                        // The Timer runs the task on its own thread, so the call is passed to the
                        // UI thread before it touches views. displayComments checks isAdded()
                        // because the fragment may be gone by the time it fires.
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            public void run() {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        displayComments(false);
                                    }

                                });
                            }
                        };

                        long delay = 200;
                        timer.schedule(task, delay);
                    }
                }

                // Runs after the groups and hunts were filtered above, so the panels list only the
                // kept items.
                updateGroupHuntShare();
            }

            if (isFromServer) {

                if (ConnectivityUtils.isConnected(mActivity)) {
                    // Records this post as the one whose comment notifications are current, then
                    // starts a single refresh.
                    PreferenceManager.setCommentNotificationPostID(posts.getPostId(), getActivity());
                    if (!isGetPost) {
                        isGetPost = true;
                        new GetPostDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

        } else {
            Logger.i(TAG, "Post is Empty");
            showToast(getString(R.string.common_request_error));
            onBackPress();
        }
    }

    /**
     * Points commentList at the post's comments, takes every row out of edit mode, sorts them by
     * the Comments natural order, and binds or refreshes the adapter. On the first bind, the "load
     * more" header is added only when fewer comments are loaded than the post's total. isScrollEnd
     * scrolls to the bottom and focuses the editor, but only on later refreshes. Example: a total
     * of 12 with 5 loaded adds the header; further loads of 5 and 2 reach 12 and remove it.
     */
    private void displayComments(boolean isScrollEnd) {
        if ((posts != null) && (posts.getComments() != null)) {
            if (!isAdded()) {
                return;
            }
            Logger.i(TAG, "Display Comments");
            commentList = posts.getComments();
            if (commentList != null && commentList.size() > 0) {

                for (Comments item : commentList) {
                    item.setIsEdit(false);
                }

                if (commentListAdapter == null) {
                    if (posts != null && posts.getComments() != null && posts.getComments().size() < posts.getTotalcomments()) {
                        // Added before setAdapter, because ListView on older Android versions
                        // rejects headers added after an adapter is set.
                        commentListView.addHeaderView(mHeaderView);
                    }
                    // Sorting reorders the post's own list, because commentList refers to it.
                    Collections.sort(commentList);
                    commentListAdapter = new CommentListAdapater();
                    commentListView.setAdapter(commentListAdapter);
                } else {
                    Collections.sort(commentList);
                    commentListAdapter.notifyDataSetChanged();

                    if (isScrollEnd) {
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // fullScroll(FOCUS_DOWN) brings the last comment and the editor
                                // into view once the list has been laid out.
                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                comment_editext.requestFocus();
                            }
                        });
                    }
                }
                commentListView.setVisibility(View.VISIBLE);

            } else {
                commentListView.setVisibility(View.GONE);
            }

            // Checked on every display. When the counts match the header is removed, and
            // removeHeaderView does nothing if the header was never added.
            if (commentList.size() == posts.getTotalcomments()) {
                commentListView.removeHeaderView(mHeaderView);
            }
        }
    }

    /**
     * On detaching, the post keeps at most five comments. The list is walked from its last entry
     * backwards, and the walk stops before index 0. With 8 comments, indices 7, 6, 5, 4 and 3 are
     * kept in that reversed order; with 6, indices 5 down to 1. Lists of five or fewer are left
     * alone. posts must be non-null here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ArrayList<Comments> commentsArrayList = posts.getComments();
        if (commentsArrayList != null && commentsArrayList.size() > 5) {
            int index = commentsArrayList.size() - 1;
            int count = 0;
            ArrayList<Comments> comments = new ArrayList<Comments>();
            while (index > 0) {
                comments.add(commentsArrayList.get(index));
                count++;
                if (count >= 5) {
                    break;
                }
                index--;
            }
            posts.setComments(comments);
        }
    }

    /**
     * Only logs the call and defers to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.i(TAG, "call onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the filter screen on top with a back-stack entry, after the base class has done its
     * own handling.
     */
    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FilterFragment fragment = new FilterFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        String tag = "FilterFragment";
        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        // Same pattern as the filter screen, for the settings screen.
        SettingFragment fragment = new SettingFragment();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        String tag = "SettingFragment";
        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Agenda of the current group. groupObject must be non-null, and the tag also serves as the
     * back-stack name.
     */
    @Override
    protected void showAgendaTab() {
        Bundle args = new Bundle();
        args.putInt("groupID", groupObject.getGroupID());
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new GroupAgendaFragment();
        fragment.setArguments(args);
        String tag = "GroupAgendaFragment";
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Only the group and hunt wall origins open a map; any other origin makes this call do
     * nothing.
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
        Bundle args = new Bundle();
        args.putInt("groupID", groupObject.getGroupID());
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        // An existing GroupMapFragment, found by its tag, has its map instance cleared before a
        // new one is added on top.
        GroupMapFragment currentFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (currentFragment != null) {
            currentFragment.clearMapInstance();
        }

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new GroupMapFragment();
        fragment.setArguments(args);
        String tag = "GroupMapFragment";

        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        Bundle args = new Bundle();
        // Group chat receives the same arguments as the other group screens, with the id taken
        // from groupID.
        args.putInt("groupID", groupID);
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new GroupChatFragment();
        fragment.setArguments(args);
        String tag = "GroupChatFragment";
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void showInsideGroupSetting() {
        Bundle args = new Bundle();
        // Group settings for groupObject, which must be non-null.
        args.putInt("groupID", groupObject.getGroupID());
        args.putString("from", "GroupMur");
        args.putParcelable("groupObject", groupObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new GroupSettings();
        fragment.setArguments(args);
        String tag = "GroupSettings";
        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Same pattern as the group map, for the hunt. An existing ChasseMapFragment clears its map
     * first, loungeObject must be non-null, and TotalMyChasse is passed along.
     */
    protected void showChasseCarteTab() {
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);

        ChasseMapFragment currentFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (currentFragment != null) {
            currentFragment.clearMapInstance();
        }

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ChasseMapFragment();
        fragment.setArguments(args);
        String tag = "ChasseMapFragment";

        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showDiscussion() {
        Bundle args = new Bundle();
        // Hunt discussion with the same arguments as the hunt map; loungeObject must be non-null.
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ChasseDiscussionFragment();
        fragment.setArguments(args);
        String tag = "ChasseDiscussionFragment";
        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        // Hunt settings receive the hunt, the admin flag and TotalMyChasse, and are added under
        // the tag "GroupSettings".
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);
        args.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ChasseSettings();
        fragment.setArguments(args);
        String tag = "GroupSettings";
        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Pops this detail screen first. It then opens member management for admins, or the read-only
     * info screen for everyone else; both receive the hunt and isAdmin.
     */
    @Override
    protected void showMembers() {
        onBackPress();
        Bundle args = new Bundle();
        args.putString("from", "GroupMur");
        args.putParcelable("chasseObject", loungeObject);
        args.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            Fragment fragment = new ChasseMembersManagement();
            fragment.setArguments(args);
            String tag = "ChasseMembersManagement";
            transaction.add(R.id.content_frame, fragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Fragment fragment = new ChasseNonAdminInfoFragment();
            fragment.setArguments(args);
            String tag = "ChasseNonAdminInfoFragment";
            transaction.add(R.id.content_frame, fragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Coming from the live wall, two screens are popped; from anywhere else, one. The live
     * discussion is then added on top.
     */
    @Override
    protected void callLiveDiscussionFragment() {
        if (from == NPConstants.FROM_MUR_LIVE) {
            onBackPress();
        }
        onBackPress();

        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putParcelable("chasseObject", loungeObject);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new HMapDiscussionFragment();
        fragment.setArguments(args);
        String tag = "HMapDiscussionFragment";
        fragmentTransaction.add(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Adds nothing. From the live map, one pop returns to it; from other origins, two pops are
     * made.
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
     * From the live wall, a single pop returns to it. From elsewhere, this screen is popped and a
     * new LiveMurFragment for the hunt is added.
     */
    @Override
    public void callLiveMurFragment() {
        super.callLiveMurFragment();
        if (from == NPConstants.FROM_MUR_LIVE) {
            onBackPress();
        } else {
            onBackPress();
            Bundle args = new Bundle();
            args.putInt("chasseID", loungeObject.getLoungeId());
            args.putParcelable("chasseObject", loungeObject);
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            Fragment fragment = new LiveMurFragment();
            fragment.setArguments(args);
            String tag = "LiveMurFragment";
            fragmentTransaction.add(R.id.content_frame, fragment, tag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    // Hides the keyboard when the user touches outside the comment area
    public void dispatchTouchEvent(MotionEvent event) {
        // Utils.outSite decides whether the touch falls outside comment_layout. The editor null
        // check covers calls made before the view exists.
        if (Utils.outSite(event, comment_layout)) {
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (comment_editext != null) {
                inputMethodManager.hideSoftInputFromWindow(comment_editext.getWindowToken(), 0);
                comment_editext.clearFocus();
            }
        }
    }

    /**
     * Reloads the post from "v2/publications/<id>" and copies each parsed field onto the existing
     * posts object instead of replacing it, so anything holding posts sees the new values. The
     * result is repainted with displayData(false).
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonobj;
        /**
         * response2 holds the sign-in reply used while recovering from a 401.
         */
        private WebResponse response = new WebResponse(), response2;
        private Intent intent;

        @Override
        protected void onPreExecute() {
            // Preset to 400 so that a request which throws before assigning response is not read
            // as a success.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true, true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // displayData(false) runs before isGetPost is cleared. If the refreshed first comment
            // is still incomplete, the guard therefore blocks a second fetch from inside that
            // repaint.
            showProgressDialog(false);
            displayData(false);
            isGetPost = false;
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String request_url = "v2/publications/" + posts.getPostId();
                response = BaseWebService.getInstance().get(request_url);

                // 200 merges the post, 401 tries to sign in again, 503 opens the maintenance
                // screen, and 1000 shows the server text. Any other code is ignored without a
                // message.
                switch (response.code) {
                    // Success
                    case 200:
                        jsonobj = new JSONObject(response.content);

                        // If parsing returns null, the post is left unchanged and displayData
                        // repaints the old data.
                        Publications postInfo = DataParseUtils.parsePublication(jsonobj.getJSONObject("publication"));
                        if (postInfo != null) {
                            posts.setAddress(postInfo.getAddress());
                            posts.setContent(postInfo.getContent());
                            posts.setCreated(postInfo.getCreated());
                            posts.setGeoLoc(postInfo.getGeoLoc());
                            posts.setIsUserlike(postInfo.isUserLike());
                            posts.setIsUserUnlike(postInfo.isUserUnlike());
                            posts.setLati(postInfo.getLati());
                            posts.setLongi(postInfo.getLongi());
                            posts.setAltitude(postInfo.getAltitude());
                            posts.setLikesCount(postInfo.getLikesCount());
                            posts.setUnLikesCount(postInfo.getUnLikesCount());
                            posts.setOwnerLastName(postInfo.getOwnerLastName());
                            posts.setOwnerFirstName(postInfo.getOwnerFirstName());
                            posts.setOwnerId(postInfo.getOwnerId());
                            posts.setOwnerProfilePicture(postInfo.getOwnerProfilePicture());
                            posts.setOwnerUserTag(postInfo.getOwnerUserTag());
                            posts.setComments(postInfo.getComments());
                            posts.setTotalComments(postInfo.getTotalcomments());
                            posts.setShare(postInfo.getShare());
                            posts.setMediaCreated(postInfo.getMediaCreated());
                            posts.setMediaId(postInfo.getMediaId());
                            posts.setMediaPath(postInfo.getMediaPath());
                            posts.setMediaType(postInfo.getMediaType());
                            posts.setMediaState(postInfo.getMediaState());
                            posts.setMediaUpdated(postInfo.getMediaUpdated());
                            posts.setMediaName(postInfo.getMediaName());
                            posts.setObservation(postInfo.getObservation());
                            posts.setUpdatedTime(postInfo.getUpdatedTime());
                            posts.setHunts(postInfo.getHunts());
                            posts.setGroupes(postInfo.getGroupes());
                            posts.setColor(postInfo.getColor());
                        }
                        break;

                    // Error
                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            // The retry recurses only after a successful sign-in. 503 opens
                            // maintenance; 401, 403 and 404 clear the session and disconnect;
                            // anything else shows the server text.
                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    // The current activity is finished and the maintenance screen
                                    // is started with NEW_TASK and CLEAR_TASK, which clears the
                                    // existing task so back does not return to earlier screens.
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 1000:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Loads comments five at a time. The first load asks from offset 0 and replaces the post's
     * list; later loads ask from the current count and append. Example: with 5 comments loaded,
     * the query ends "limit=5&loaded=5", and up to five more are added.
     */
    private class GetCommentDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonobj;
        private WebResponse response;
        private ArrayList<Comments> tempcommentList;
        private boolean isFirstLoad = true;

        /**
         * isFirstLoad selects the full progress dialog and offset 0; the header tap passes false.
         */
        public GetCommentDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;

            // tempcommentList collects only this page; the merge below decides how it joins the
            // post's list.
            if (tempcommentList == null) {
                tempcommentList = new ArrayList<Comments>();
            }
            tempcommentList.clear();

            if (isFirstLoad) {
                showProgressDialog(true, true);
            } else {
                // Page loads show progress inside the list header: the icon is hidden, the loading
                // text is set and the spinner is shown. onPostExecute restores the idle state.
                if (null != mLoadingIcon) {
                    mLoadingIcon.setVisibility(View.INVISIBLE);
                    mTextView.setText(mActivity.getString(R.string.load_text));
                    mloadingProgressBar.setVisibility(View.VISIBLE);
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (null != mLoadingIcon) {
                mLoadingIcon.setVisibility(View.VISIBLE);
                mTextView.setText(mActivity.getString(R.string.load_more_text));
                mloadingProgressBar.setVisibility(View.INVISIBLE);
            }

            showProgressDialog(false);
            // Repaints from posts.getComments(), which by now holds the merged list. Reaching the
            // total removes the header.
            displayComments(false);

            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                // Request shape: getpublications_url/<postId>/getcomments_url?limit=5&loaded=N.
                String request_url = getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.getcomments_url) + "?";

                if (isFirstLoad) {
                    request_url = request_url + "limit=5" + "&loaded=0";
                } else {
                    request_url = request_url + "limit=5" + "&loaded=" + posts.getComments().size();
                }
                response = BaseWebService.getInstance().get(request_url);
                switch (response.code) {
                    case 200:
                        jsonobj = new JSONObject(response.content);
                        if (jsonobj.has("comments")) {
                            JSONArray jsonArray = jsonobj.getJSONArray("comments");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Comments comm = DataParseUtils.parseComment(jsonArray.getJSONObject(i), posts.getPostId());
                                // Comments the parser rejects are skipped, so a page can add fewer
                                // than five entries.
                                if (comm != null) {
                                    tempcommentList.add(comm);
                                }
                            }
                            if (!isFirstLoad) {
                                // The merged list is a new ArrayList, so commentList still refers
                                // to the old list until displayComments reassigns it.
                                ArrayList<Comments> currentCommentList = new ArrayList<Comments>(posts.getComments());
                                currentCommentList.addAll(tempcommentList);
                                posts.setComments(currentCommentList);
                            } else {
                                posts.setComments(tempcommentList);
                            }
                        }

                        break;

                    case 1000:
                        showToast(response.content);
                        break;

                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Deletes the post with a DELETE on publications/<id>. On 200, it removes the local
     * PublicationDB row, records "deleted_publication_id" in preferences and closes the screen.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {

        private Publications publications;
        private WebResponse response = new WebResponse(), response2 = new WebResponse();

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
                String request_url = getString(R.string.getpublications_url) + "/" + publications.getPostId();
                response = BaseWebService.getInstance().delete(request_url);
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceIntent);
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
            // Skipped entirely when the fragment is no longer attached, including hiding the
            // progress dialog.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // The local row is keyed by the numeric post id, so getPostId() must parse as
                    // an int.
                    PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                    PreferenceUtils.saveString("deleted_publication_id", publications.getPostId(), mActivity);
                    onBackPress();
                }
            }
        }
    }

    /**
     * Adapter over the fragment's commentList field, so notifyDataSetChanged picks up whichever
     * list displayComments last assigned. getItem returns the position, not the comment.
     */
    public class CommentListAdapater extends BaseAdapter {

        private LayoutInflater inf;

        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public CommentListAdapater() {
            inf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Action popup for one of the user's own comments, with only edit and delete visible. Edit
         * switches the comment into edit mode and redraws, so getView shows the inline editor.
         * Delete asks for confirmation and starts DeleteComment when online.
         */
        public void displayPopupComment(final ViewHolder holder, final Comments comments) {
            final PopupWindow popup = new PopupWindow(mActivity);
            LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.mur_popup_window, null);

            holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            switch (from) {
                case NPConstants.FROM_GROUP:
                case NPConstants.FROM_GROUP_MAP:
                    layout.setBackgroundResource(R.drawable.group_round_popup_bg);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.group_round_icon_bg);
                    break;
                case NPConstants.FROM_CHASSE:
                case NPConstants.FROM_CHASSE_MAP:
                    layout.setBackgroundResource(R.drawable.agenda_round_popup_bg);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.agenda_round_icon_bg);
                    break;
                case NPConstants.FROM_MAP_LIVE:
                case NPConstants.FROM_MUR_LIVE:
                    layout.setBackgroundResource(R.drawable.live_bg_popup);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.live_bg_setting);
                    break;
                default:
                    layout.setBackgroundResource(R.drawable.bg_popup_post);
                    holder.rl_setting_button.setBackgroundResource(R.drawable.bg_setting_post);
                    break;
            }

            RelativeLayout blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);
            RelativeLayout editer = (RelativeLayout) layout.findViewById(R.id.rl_editer);
            RelativeLayout supprimer = (RelativeLayout) layout.findViewById(R.id.rl_supprimer);
            RelativeLayout signaler = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);

            blacklist.setVisibility(View.GONE);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    switch (v.getId()) {
                        case R.id.rl_editer:
                            comments.setIsEdit(true);
                            commentListAdapter.notifyDataSetChanged();
                            break;

                        case R.id.rl_supprimer:
                            AlertDialog.Builder myb = new AlertDialog.Builder(mActivity);
                            String s = getResources().getString(R.string.app_name);
                            myb.setTitle(s);
                            myb.setMessage(getString(R.string.delete_comment));
                            myb.setCancelable(false);

                            myb.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            myb.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    if (ConnectivityUtils.isConnected(mActivity)) {
                                        new DeleteComment(comments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        showToastNoNetwork();
                                    }
                                }
                            });
                            AlertDialog alert = myb.create();
                            alert.show();
                            break;

                        default:
                            break;
                    }
                }
            };

            signaler.setVisibility(View.GONE);

            editer.setOnClickListener(listener);
            supprimer.setOnClickListener(listener);

            setupViews(layout, true);
            popup.setContentView(layout);

            popup.getBackground().setAlpha(0);

            int dimensionPixelSize = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            popup.setWidth(dimensionPixelSize);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    holder.rl_setting_button.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                    holder.setting_button.setImageResource(R.drawable.group_ic_setting);
                }
            });

            // Value Margin
            int marginRightPx = (int) Utils.convertDpToPixel(2.5f, mActivity);
            // Offset trace: at 2 px per dp the margin is 5 px. With a 200 px popup and a 40 px
            // button container, x = -200 + 40 - 5 = -165, and y = 5 / 2 = 2 by integer division.
            int x = -dimensionPixelSize + holder.rl_setting_button.getMeasuredWidth() - marginRightPx;
            int y = marginRightPx / 2;

            popup.showAsDropDown(holder.setting_button, x, y);
        }

        /**
         * View-holder pattern: a recycled row keeps its previous contents, so everything that
         * varies (edit mode, name, date, like colour, divider, settings button, listeners) is set
         * on every call. Any exception is logged and the row is returned as far as it was bound.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inf.inflate(R.layout.comment_list_item, parent, false);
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

                holder.setting_button.setImageResource(R.drawable.group_ic_setting);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String full_name = "";
            holder.myProgressBar.setVisibility(View.GONE);
            try {

                final Comments comments = commentList.get(position);

                // The comment's isEdit flag chooses between the read-only row and the inline
                // editor.
                if (comments.isEdit()) {
                    holder.content_normal.setVisibility(View.GONE);
                    holder.content_edit.setVisibility(View.VISIBLE);
                } else {
                    holder.content_normal.setVisibility(View.VISIBLE);
                    holder.content_edit.setVisibility(View.GONE);
                }

                String firstName = comments.getOwnerFirstName();
                String lastName = comments.getOwnerLastName();
                // Overwritten for every bound row; the like click sets it again before use.
                id_comment = comments.getCommentId();
                String profileImgUrl = BaseWebService.getBaseImageUrl() + comments.getOwnerProfilePicture();
                holder.desc_tv.setTypeface(helevita_regular);
                holder.total_likes_tv.setTypeface(helevita_regular);
                holder.comment_date.setTypeface(helevita_regular);

                if (!TextUtils.isEmpty(firstName)) {
                    full_name = firstName;
                }

                if (!TextUtils.isEmpty(lastName)) {
                    full_name += " " + lastName;
                }

                if (!TextUtils.isEmpty(full_name)) {
                    holder.user_name_tv.setText(full_name);
                    holder.user_name_tv.setVisibility(View.VISIBLE);
                } else {
                    holder.user_name_tv.setVisibility(View.GONE);
                }
                // The displayed text gets the same newline and unescape treatment as the post
                // body, and the editor receives the unescaped text.
                if (comments.getContent() != null) {
                    String commentcontent = comments.getContent().replaceAll("\n", "<br/>");
                    holder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(commentcontent)));
                    holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.content_comment.setText(StringEscapeUtils.unescapeJava(commentcontent));
                }

                if (!TextUtils.isEmpty(profileImgUrl)) {
                    if (!profileImgUrl.equals("null")) {
                        imageLoader.displayImage(profileImgUrl, holder.prof_image, avatarOptions);
                    }
                }

                String createdDate = comments.getCreated();
                if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
                    String time;
                    // prettyDate produces a relative time, and an empty result hides the date.
                    time = DateUtils.prettyDate(DateUtils.sdf_input.parse(createdDate), mActivity);

                    if (!TextUtils.isEmpty(time)) {
                        holder.comment_date.setText(time);
                        holder.comment_date.setVisibility(View.VISIBLE);
                    } else {
                        holder.comment_date.setVisibility(View.GONE);
                    }
                } else {
                    holder.comment_date.setVisibility(View.GONE);
                }
                holder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);

                // A comment the user liked gets the origin's accent colour on its counter;
                // otherwise the counter is grey.
                if (comments.isUserLike()) {
                    switch (from) {
                        case NPConstants.FROM_GROUP:
                        case NPConstants.FROM_GROUP_MAP:
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
                            break;
                        case NPConstants.FROM_CHASSE:
                        case NPConstants.FROM_CHASSE_MAP:
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
                            break;
                        case NPConstants.FROM_MAP_LIVE:
                        case NPConstants.FROM_MUR_LIVE:
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                            break;
                        default:
                            holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
                            break;
                    }
                } else {
                    holder.total_likes_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                }
                // For example, 3 likes gives "3 " followed by the like string.
                holder.total_likes_tv.setText(Integer.toString(comments.getLikesCount()) + " " + getString(R.string.like));

                // Each tap toggles the like. id_comment is set first because the task reads it.
                holder.total_likes_tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id_comment = comments.getCommentId();
                        if (InternetConnection.isConnected(mActivity)) {
                            new LikeCommentDoInBackround(comments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showAlert(R.string.network_error, false);
                        }
                    }
                });

                // The divider is hidden under the last row.
                if (position == commentList.size() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }

                // Only the comment's owner gets the settings button, and it is hidden while that
                // row is being edited.
                if (PreferenceManager.getUserId(mActivity).equals(comments.getOwnerId())) {
                    int visibility = comments.isEdit() ? View.GONE : View.VISIBLE;
                    holder.rl_setting_button.setVisibility(visibility);

                } else {
                    holder.rl_setting_button.setVisibility(View.GONE);
                }

                // Final copy so the anonymous listeners can refer to this row's holder.
                final ViewHolder viewHolder = holder;
                holder.rl_setting_button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayPopupComment(viewHolder, comments);
                    }
                });

                holder.btn_cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        comments.setIsEdit(false);
                        commentListAdapter.notifyDataSetChanged();
                    }
                });

                holder.btn_update.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String content = viewHolder.content_comment.getText().toString().trim();

                        // Offline, or when the text is unchanged, the row leaves edit mode without
                        // a request, and the no-network toast is shown in both cases.
                        if (!ConnectivityUtils.isConnected(mActivity) || comments.getContent().equals(content)) {
                            comments.setIsEdit(false);
                            commentListAdapter.notifyDataSetChanged();
                            showToastNoNetwork();
                            return;
                        }

                        new EditCommentDoInBackround(comments, content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                });

            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return view;
        }

        class ViewHolder {
            TextView user_name_tv, desc_tv, comment_date, total_likes_tv;
            ImageView prof_image, like_image, setting_button;
            LinearLayout rl_setting_button;
            ProgressBar myProgressBar;
            View line;
            LinearLayout content_normal;
            LinearLayout content_edit;
            EditText content_comment;
            Button btn_cancel;
            Button btn_update;
        }
    }

    /**
     * Toggles the user's like on the post. If not yet liked, it sends a POST to the v2 likes path;
     * if liked, a DELETE to the older path. runPostExecute reads "likes" from the reply and
     * accepts the value only when it moves in the expected direction.
     */
    private class LikePostDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response1 holds the sign-in reply used while recovering from a 401.
         */
        private WebResponse response = new WebResponse(), response1 = new WebResponse();
        private JSONObject jsonobj;
        private Intent intent;

        public LikePostDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // Preset to 400 so the 200 check in runPostExecute fails if the request threw.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(TAG, "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Applies the result before hiding the dialog, and only while attached.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String request_url = "";
                if (!posts.isUserLike()) {
                    request_url = "v2/" + getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(request_url, null);

                } else {
                    request_url = getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(request_url);
                }
                // 200 is handled in runPostExecute. 401 signs in again and retries, 503 opens
                // maintenance, and any other code shows the server text.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response1.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response1.content);
                                    break;
                            }
                        }
                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    // Example: with 4 likes and the post not yet liked, a reply of 5 sets the
                    // count to 5 and marks the post liked, while a reply of 4 changes nothing.
                    // Unliking likewise needs a smaller number.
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

                    like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                    // Raised after every successful reply, whether or not the count changed.
                    PreferenceManager.setCommentUpdated(true, mActivity);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Posts a new comment as {"comment": {"content": ...}} with the text passed through
     * encodeEmoji, parses the returned comment, and appends it locally on success.
     */
    private class AddCommentDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response = new WebResponse(), response2 = new WebResponse();
        private Comments comments;
        private Intent intent;

        public AddCommentDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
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
                runPostExecute();
            }
        }

        public void getWebserviceDetails() {
            try {
                // This URL uses the v2 prefix, unlike the page load in GetCommentDoInBackground.
                String request_url = "v2/" + getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + getString(R.string.getcomments_url);
                JSONObject jsonobj = new JSONObject();
                JSONObject commentjsonobj = new JSONObject();
                commentjsonobj.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                jsonobj.put("comment", commentjsonobj);
                response = BaseWebService.getInstance().post(request_url, jsonobj.toString());
                switch (response.code) {
                    case 200:
                        // Parse Comments Values
                        JSONObject jsonobj2 = new JSONObject(response.content);
                        if (jsonobj2.has("comment")) {
                            comments = DataParseUtils.parseComment(jsonobj2.getJSONObject("comment"), posts.getPostId());
                            // The comment-updated flag is raised only when the reply contains a
                            // comment that parses.
                            if (comments != null) {
                                PreferenceManager.setCommentUpdated(true, mActivity);
                            }
                        }
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) +
                                        "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                String loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) +
                                        "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" +
                                        PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
            // On 200 the editor is cleared even if no comment was parsed. The local append and the
            // total increment (7 to 8, say) happen only with a non-empty parsed comment.
            // displayComments then sorts and scrolls; for the post's first comment it builds the
            // adapter instead and does not scroll.
            if (response.code == 200) {
                comment_editext.setText("");
                if ((comments != null) && (!TextUtils.isEmpty(comments.getContent()))) {
                    ArrayList<Comments> temp = posts.getComments();
                    temp.add(comments);
                    posts.setComments(temp);
                    int totalcomments = posts.getTotalcomments();
                    posts.setTotalComments(totalcomments + 1);
                    showLikePostCount();
                    displayComments(true);
                }
            }
        }
    }

    /**
     * Reports the post with {"publication": {"signal": 1, "explanation": text}}. On 200 it marks
     * the post reported, hides the action menu and sets the post-edited flag, which makes onResume
     * repaint and refetch.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {

        Publications post;
        String content;
        WebResponse response = new WebResponse(), response1;

        public SignalPostDoInBackround(Publications postss, String content) {
            this.post = postss;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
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
                // The report is sent to the signal path under the post id, without the v2 prefix.
                String request_url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject jsonobj = new JSONObject();
                JSONObject publication = new JSONObject();
                publication.put("signal", 1);
                publication.put("explanation", content);

                jsonobj.put("publication", publication);
                response = BaseWebService.getInstance().post(request_url, jsonobj.toString());

                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response1.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response1.content);
                                    break;
                            }
                        }

                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceIntent);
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
            if (response.code == 200) {
                post.setReported(true);
                ll_setting_button.setVisibility(View.GONE);
                PreferenceManager.setPostMessageEdited(true, mActivity);
            }
        }
    }

    private class AddBlacklistInBackround extends AsyncTask<Void, Void, Void> {

        Publications post;
        String content;
        WebResponse response = new WebResponse(), response1;

        public AddBlacklistInBackround(Publications postss) {
            this.post = postss;
            content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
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
                String request_url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject jsonobj = new JSONObject();
                new JSONObject();
                response = BaseWebService.getInstance().post(request_url, jsonobj.toString());

                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response1.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response1.content);
                                    break;
                            }
                        }

                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceIntent);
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
            int code = response.code;
        }
    }

    /**
     * Toggles the user's like on a comment. The URL is built from the id_comment field, which the
     * row's click handler set just before. On success, the new count is accepted only when it
     * moves in the expected direction, and the comment keeps its position in the list.
     */
    private class LikeCommentDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response = new WebResponse(), response1;
        private JSONObject jsonobj;
        private Comments comments;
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
        protected Void doInBackground(Void... arg0) {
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
                String request_url = "";
                // If not yet liked, the task sends a POST to the v2 likes path under comments; if
                // liked, a DELETE on the older likecomments path.
                if (!comments.isUserLike()) {
                    request_url = "v2/" + getString(R.string.getpublications_url) + "/" + id_comment + "/"
                            + getString(R.string.getcomments_url) + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(request_url, null);
                } else {
                    request_url = getString(R.string.getpublications_url) + "/" + id_comment + "/"
                            + getString(R.string.likecomments_url) + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(request_url);
                }
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email="
                                        + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response1.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response1.content);
                                    break;
                            }
                        }
                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    if (!comments.isUserLike()) {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (comments.getLikesCount() < likes) {
                                Comments localComment = comments;
                                // The same object is removed and re-inserted at its old index
                                // after being updated. If the comment is no longer in commentList,
                                // indexOf gives -1, add throws, and the catch logs it without
                                // notifying the adapter.
                                int pos = commentList.indexOf(comments);
                                commentList.remove(comments);
                                localComment.setLikesCount(likes);
                                localComment.setUserLike(true);
                                commentList.add(pos, localComment);
                            }
                        }
                    } else {
                        if (jsonobj.has("likes")) {
                            int likes = jsonobj.getInt("likes");
                            if (comments.getLikesCount() > likes) {
                                Comments localComment = comments;
                                int pos = commentList.indexOf(comments);
                                commentList.remove(comments);
                                localComment.setLikesCount(likes);
                                localComment.setUserLike(false);
                                commentList.add(pos, localComment);
                            }
                        }
                    }
                    // Notified after every 200, even when the count was not accepted.
                    commentListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }

        }
    }

    /**
     * Deletes a comment with a DELETE on publications/<commentId>/comment. On 200 it removes the
     * comment from commentList, which also changes the post's list, lowers the total by one and
     * refreshes the counters and rows.
     */
    class DeleteComment extends AsyncTask<Void, Void, Void> {

        private Comments comments;
        private WebResponse response = new WebResponse(), response2 = new WebResponse();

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
                String request_url = "publications/" + comments.getCommentId() + "/comment";
                response = BaseWebService.getInstance().delete(request_url);
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;

                    case 503: // maintenance
                        mActivity.finish();
                        Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceIntent);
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
                if (response.code == 200) {
                    // The "load more" header is not re-evaluated here; the next displayComments
                    // checks it.
                    commentList.remove(comments);
                    int totalcomment = posts.getTotalcomments();
                    posts.setTotalComments(totalcomment - 1);
                    showLikePostCount();
                    commentListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an edited comment with a PUT of {"comment": {"content": ...}} to
     * v2/publications/<commentId>/comment. On 200, the local content becomes the plain edited text
     * rather than the encoded form that was sent.
     */
    private class EditCommentDoInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response = new WebResponse(), response2;
        private Comments comments;
        private String content;
        private Intent intent;

        public EditCommentDoInBackround(Comments comments, String content) {
            this.comments = comments;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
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

                // Edit mode ends whether or not the server accepted the change; on failure, the
                // old text is shown again.
                comments.setIsEdit(false);
                commentListAdapter.notifyDataSetChanged();
            }
        }

        public void getWebserviceDetails() {
            try {
                String requestUrl = "v2/publications/" + comments.getCommentId() + "/comment";
                JSONObject jsonObectComment = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                // Applies the same emoji encoding as new comments before sending.
                jsonObject.put("content", EmojiTextUtils.encodeEmoji(content));
                jsonObectComment.put("comment", jsonObject);
                response = BaseWebService.getInstance().put(requestUrl, jsonObectComment.toString());
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // UnAuthorized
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
                                String loginURl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            } else {
                                String loginURl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + "1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(loginURl);
                            }

                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        // Parse the user's informations
                                        DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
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
}
