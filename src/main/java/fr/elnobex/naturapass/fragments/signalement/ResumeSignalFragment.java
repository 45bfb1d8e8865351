/*
 * Shows a read-only summary of a report the user is about to submit, before the validation step.
 * onCreate takes the pending Publications object from the application. onCreateView binds the
 * views, builds the image options and wires the media tap. displayData then fills the screen from
 * three sources: that object (text, local media, coordinates, address), the user's stored name and
 * avatar, and the observation JSON saved in preferences under "obser_value". The Next button
 * stacks ValidationFragment on top of this fragment, and Cancel goes back. posts must be set in
 * onCreate before the view is built, because every later step reads it without a null check.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the Next and Cancel buttons share one handler, onClick,
 * which switches on the view id.
 */
public class ResumeSignalFragment extends BaseFragment implements View.OnClickListener{
    private TextView desc_tv, user_name_tv, address_tv, date_tv;
    private TextView latLon_tv;
    private LinearLayout geo_layout;
    private LinearLayout geo_layout_lat_lon;

    private ImageView profile_image, post_image, setting_button, play_btn;
    private OnFragmentInteractionListener mListener;
    private TextView comment_bottom_tv, like_bottom_tv, total_likes_comments_tv;
    private ArrayList<Comments> commentList = new ArrayList<Comments>();
    private PostDetaiFragment.CommentListAdapater commentListAdapter;
    private RelativeLayout like_layout;
    private EditText comment_editext;

    private ImageButton envoyer_tv;
    private String firstName;
    private String fullName = "";
    private RelativeLayout post_layout;
    private String postCommentText = "";
    /**
     * Created in onCreateView and used by displayData to turn the post's coordinates into an
     * address when no stored address is present.
     */
    private AddressLoader addressloader = null;
    private String postImgUrl;
    private String profileImgUrl;
    private RelativeLayout whole_layout;
    private LinearLayout ll_setting_button,ll_obs, ll_obs_attachments;
    private LinearLayout ll_obs_content;
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;
    /**
     * Draft publication shared through NaturapassApplication; this fragment only reads from it.
     */
    private Publications posts;
    private String createdDate;
    private ExpandableHeightListView commentListView;
    private TextView error_message, tv_federation,tv_federation_value,tv_person,tv_person_value, tv_groups, tv_groups_value, tv_hunts, tv_hunts_value, tv_obs;
    private String id_comment;
    private static final String GROUP_ITEM = "groupInfo";
    private LinearLayout comment_layout;
    private ImageView iconShare;
    private TextView txtShareTitle, tv_share;
    private static final String FROM_FRAGMENT = "from_fragment";
    private   View tab_bar, group_bar, agenda_bar;
    private Publications mPublications;
    private ScrollView mScrollView;
    /**
     * Passed on to ValidationFragment and ViewMapFragment; nothing in this class changes it from
     * FROM_MUR.
     */
    private int from = NPConstants.FROM_MUR;
    private int fromDetail = NPConstants.FROM_MUR_DETAIL;
    private RelativeLayout next, cancel, rl_back,rl_person, rl_group, rl_hunts, rl_federation;
    private TextView tvNext, tvCancel, info;
    private boolean isAdmin = false;
    private InputMethodManager imm;
    /**
     * The fully qualified class name, used as the Logger tag.
     */
    private static final String TAG = ResumeSignalFragment.class.getName();

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ResumeSignalFragment.
     */
    public static ResumeSignalFragment newInstance() {
        return new ResumeSignalFragment();
    }

    public ResumeSignalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads posts.getAddress() straight away; a null
        // publication here would fail at the first view binding.
        posts = ((NaturapassApplication)mActivity.getApplicationContext()).getPublications();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_resume_signal, container, false);
        user_name_tv = (TextView) view.findViewById(R.id.username_tv);
        post_image = (ImageView) view.findViewById(R.id.post_image);
        play_btn = (ImageView) view.findViewById(R.id.play_btn);
        post_layout = (RelativeLayout) view.findViewById(R.id.post_layout);
        whole_layout = (RelativeLayout) view.findViewById(R.id.whole_layout);
        date_tv = (TextView) view.findViewById(R.id.date_tv);
        desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        address_tv = (TextView) view.findViewById(R.id.address_tv);
        geo_layout = (LinearLayout) view.findViewById(R.id.layout_geolocation_address);
        geo_layout_lat_lon = (LinearLayout) view.findViewById(R.id.layout_geolocation);
        latLon_tv = (TextView) view.findViewById(R.id.tv_geo);

        profile_image = (ImageView) view.findViewById(R.id.profile_image);
        ll_setting_button = (LinearLayout) view.findViewById(R.id.rl_setting_button);
        setting_button = (ImageView) view.findViewById(R.id.setting_button);

        ll_obs = (LinearLayout) view.findViewById(R.id.ll_obs);
        tv_obs = (TextView) view.findViewById(R.id.tv_obs);
        tv_share = (TextView) view.findViewById(R.id.tv_share);

        tv_groups_value  = (TextView) view.findViewById(R.id.tv_groups_value);
        tv_hunts_value  = (TextView) view.findViewById(R.id.tv_hunts_value);
        rl_group  = (RelativeLayout) view.findViewById(R.id.rl_group);
        rl_hunts  = (RelativeLayout) view.findViewById(R.id.rl_hunts);
        tv_groups = (TextView) view.findViewById(R.id.tv_groups);
        tv_hunts = (TextView) view.findViewById(R.id.tv_hunts);

        ll_obs_attachments = (LinearLayout) view.findViewById(R.id.ll_obs_attachments);
        ll_obs_content = (LinearLayout) view.findViewById(R.id.ll_obs_content);

        rl_federation = (RelativeLayout) view.findViewById(R.id.rl_federation);
        tv_federation_value = (TextView) view.findViewById(R.id.tv_federation_value);
        tv_federation = (TextView) view.findViewById(R.id.tv_federation);

        error_message = (TextView) view.findViewById(R.id.error_message);
        comment_layout = (LinearLayout) view.findViewById(R.id.comment_layout);

        iconShare = (ImageView) view.findViewById(R.id.icon_share);
        txtShareTitle = (TextView) view.findViewById(R.id.share_title);

        rl_person = (RelativeLayout) view.findViewById(R.id.rl_person );
        tv_person = (TextView) view.findViewById(R.id.tv_person );
        tv_person_value = (TextView) view.findViewById(R.id.tv_person_value );

        cancel = (RelativeLayout) view.findViewById(R.id.cancel);
        next = (RelativeLayout) view.findViewById(R.id.next);

        tvNext = (TextView) view.findViewById(R.id.tv_next);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);

        info = (TextView) view.findViewById(R.id.info);
        // Both branches format the same string resource, so an empty or null address gives an
        // empty placeholder rather than the text "null" in the summary.
        if(!TextUtils.isEmpty(posts.getAddress())) {
            info.setText(getString(R.string.txt_resume_signal, posts.getAddress()));
        }else{
            info.setText(getString(R.string.txt_resume_signal, ""));
        }

        addressloader = new AddressLoader(mActivity);
        // The media placeholder covers the loading, empty-URI and failure cases. RGB_565 uses two
        // bytes per pixel instead of four, which halves the memory of each cached bitmap.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.media_placeholder)
                .showImageForEmptyUri(R.drawable.media_placeholder)
                .showImageOnFail(R.drawable.media_placeholder)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The corner radius is half the image dimension, so a square avatar becomes a circle; for
        // example, a 96 px dimension gives a radius of 48.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        post_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Media type "100" is treated as a photo, and any other value as a video;
                // getMediaType() must not be null here.
                if (posts.getMediaType().equals("100")) {
                    Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                    intent.putExtra("postImgUrl", postImgUrl);
                    intent.putExtra("profileImgUrl", profileImgUrl);
                    intent.putExtra("fullName", fullName);
                    intent.putExtra("createdDate", createdDate);
                    startActivity(intent);
                } else {
                    // Derives the remote video URL. Every "resize" is replaced by "mp4", the text
                    // after the last dot is dropped, and ".mp4" is appended. For example,
                    // "/img/resize/clip.jpeg" becomes "/img/mp4/clip.jpeg", then "/img/mp4/clip",
                    // then "/img/mp4/clip.mp4".
                    String videoUrl = posts.getMediaPath().replace("resize", "mp4");
                    int dotPos = videoUrl.lastIndexOf('.');
                    // With no dot, the whole path is kept and ".mp4" is simply appended.
                    if (dotPos >= 0)
                        videoUrl = videoUrl.substring(0, dotPos);
                    videoUrl += ".mp4";
                    Logger.i("VIDEO_URL", videoUrl);
                    Intent intent = new Intent(mActivity,
                            VideoActivity.class);
                    intent.putExtra("url", videoUrl);
                    startActivity(intent);

                }
            }
        });

        setupViews(view,true);

        // The condensed font is parsed from assets only when the inherited field is still null, so
        // later views reuse the same Typeface; helevita_bold is used as already loaded.
        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }
        tvNext.setTypeface(roboto_condensed);
        tvCancel.setTypeface(roboto_condensed);

        user_name_tv.setTypeface(helevita_bold);
        tv_person.setTypeface(helevita_bold);
        tv_groups.setTypeface(helevita_bold);
        tv_hunts.setTypeface(helevita_bold);
        tv_federation.setTypeface(helevita_bold);

        next.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Must come last, because displayData uses every view bound above as well as both
        // DisplayImageOptions.
        displayData();
        return view;
    }

    /**
     * Does nothing when no listener is set, including after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so that the detached activity is no longer called through
        // it.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onBackPress();
                break;
            case R.id.next:
                // Uses add rather than replace, so this summary stays underneath; with the
                // back-stack entry, pressing back from validation returns here.
                FragmentManager mgr = mActivity.getSupportFragmentManager();
                FragmentTransaction trans = mgr.beginTransaction();
                trans = mActivity.getSupportFragmentManager().beginTransaction();
                trans.addToBackStack("ValidationFragment");
                // ValidationFragment receives null as its first argument and the same origin value
                // this fragment holds; "ValidationFragment" is both the back-stack name and the
                // fragment tag.
                trans.add(R.id.content_frame, ValidationFragment.createInstance(null, from), "ValidationFragment").commit();
                break;

            default:
                break;
        }

    }
    /**
     * Fills every summary view. All the work after building the name runs only when that name is
     * non-empty; with no stored first or last name, the views keep their layout defaults and
     * whole_layout is not made visible here.
     */
    public void displayData(){
        Logger.i(TAG, "Display data");
        firstName = PreferenceManager.getFirstName(mActivity);
        String lastName = PreferenceManager.getLastName(mActivity);

        // The name is built from preferences; for example, first "Jean" and last "Dupont" give
        // "Jean Dupont", and a last name alone gives " Dupont" with a leading space.
        if (!TextUtils.isEmpty(firstName)) {
            fullName = firstName;
        }
        if (!TextUtils.isEmpty(lastName)) {
            fullName += (" " + lastName);
        }
        if (!TextUtils.isEmpty(fullName)) {
            user_name_tv.setText(fullName);

            if (posts.getContent() != null) {
                String sentence = posts.getContent().replaceAll("\n", "<br/>");
                desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(sentence)));
                desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The stored profile photo path is relative and is joined onto the web service's base
            // image URL.
            profileImgUrl = BaseWebService.getBaseImageUrl() + PreferenceManager.getProfilePhoto(mActivity);

            imageLoader.displayImage(profileImgUrl, profile_image, avatarOptions);

            if (!TextUtils.isEmpty(posts.getMediaPath())) {
                if (!posts.getMediaType().equals("101")) {
                    postImgUrl = "file:///" + posts.getMediaPath();
                    post_layout.setVisibility(View.VISIBLE);
                    play_btn.setVisibility(View.GONE);

                    imageLoader.displayImage(postImgUrl, post_image, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // On failure the whole media block is hidden, rather than leaving the
                            // failure placeholder from options on screen.
                            post_layout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });
                } else {
                    // Video thumbnail: same path with a .jpeg extension
                    String videoUrl = posts.getMediaPath();
                    // For example, "/sdcard/DCIM/clip.mp4" becomes "/sdcard/DCIM/clip.jpeg"; a
                    // path with no dot just gets ".jpeg" appended.
                    int dotPos = videoUrl.lastIndexOf('.');
                    if (dotPos >= 0)
                        videoUrl = videoUrl.substring(0, dotPos);
                    videoUrl += ".jpeg";
                    postImgUrl = "file:///" + videoUrl;

                    post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(postImgUrl, post_image, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The play overlay is shown only once the thumbnail has loaded, so a
                            // failed thumbnail never shows a play button.
                            play_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            post_layout.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                post_layout.setVisibility(View.GONE);
            }

            try {
                // The date shown is the current time, not a stored one. It is parsed with
                // sdf_input and reformatted with sdf_output, and a parse error jumps to the catch
                // below, which skips all the geolocation setup.
                createdDate = DateUtils.getCurrentFrDateTime();
                if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
                    Date d = DateUtils.sdf_input.parse(createdDate);
                    createdDate = DateUtils.sdf_output.format(d);
                    date_tv.setText(createdDate);

                } else {
                    createdDate = "";
                }

                // Both location rows start hidden, so each one appears only if a branch below
                // explicitly shows it.
                geo_layout.setVisibility(View.GONE);
                geo_layout_lat_lon.setVisibility(View.GONE);

                // The geolocation flag is stored as the string "true", and both coordinates must
                // be non-null before any location row or map link is set up.
                if (posts.getGeoLoc().equals("true") && (posts.getLati() != null && posts.getLongi() != null)) {
                    // Opens the map on top of this fragment with a back-stack entry, so back
                    // returns to the summary; the same listener serves both location rows.
                    View.OnClickListener geoClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentManager mgr = mActivity.getSupportFragmentManager();
                            FragmentTransaction trans = mgr.beginTransaction();
                            ViewMapFragment viewMapFragment = ViewMapFragment.createInstance(posts, from);

                            trans.addToBackStack(null);
                            trans.add(R.id.content_frame, viewMapFragment, "ViewMapFragment").commit();
                        }
                    };

                    String latitude = "";

                    if (!TextUtils.isEmpty(latitude)) {
                        latLon_tv.setText("");
                        geo_layout_lat_lon.setVisibility(View.VISIBLE);
                        geo_layout_lat_lon.setOnClickListener(geoClickListener);
                    } else {
                        geo_layout_lat_lon.setVisibility(View.GONE);
                    }

                    String address = posts.getAddress();

                    // A stored address is shown at once and made tappable. Otherwise AddressLoader
                    // fills address_tv asynchronously from the coordinates, and the row is shown
                    // only when that lookup completes.
                    if (!TextUtils.isEmpty(address)) {
                        address_tv.setText(address);
                        geo_layout.setOnClickListener(geoClickListener);
                        geo_layout.setVisibility(View.VISIBLE);
                    } else {
                        geo_layout.setVisibility(View.GONE);
                        addressloader.DisplayAddress(posts.getLati(),	posts.getLongi(), address_tv, new AddressLoader.AddressLoadingListener() {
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


            }catch(Exception e){
                Logger.e(TAG, "Exception", e);
            }
            // Reached even after an exception above, so the summary is always revealed once a name
            // exists.
            whole_layout.setVisibility(View.VISIBLE);


            // The observation is expected as JSON of the form
            // {"observation":{"attachments":[{"value":...}, ...]}}, stored in preferences by an
            // earlier step.
            String obserValue = PreferenceUtils.getString("obser_value", "", mActivity);
            if(!TextUtils.isEmpty(obserValue)){
                ll_obs.setVisibility(View.VISIBLE);
                ll_obs_content.setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject(obserValue);
                    JSONObject observation = jsonObject.getJSONObject("observation");
                    JSONArray attachments = observation.getJSONArray("attachments");

                    String key, value;
                    // Cleared before refilling, so repeated calls do not stack duplicate labels;
                    // with two or fewer attachments, the content area is left empty but visible.
                    ll_obs_content.removeAllViews();
                    ll_obs_attachments.setVisibility(View.VISIBLE);
                    TextView label;
                    // First attachment is the volume, last one the comment, the ones between are the types
                    if(attachments.length()>2){
                        key = getString(R.string.eta_volume);
                        JSONObject id_volume = attachments.getJSONObject(0);
                        value = id_volume.getString("value");

                        label = new TextView(mActivity);
                        label.setText(Html.fromHtml(mActivity.getString(R.string.obs_mur, key, value)));
                        ll_obs_content.addView(label);

                        key = getString(R.string.type_present);
                        value = "";
                        // The middle attachments are joined with ", "; for example, with four
                        // attachments, index 0 is the volume, "A" and "B" at indices 1 and 2 give
                        // "A, B", and index 3 is the comment.
                        for(int i=1; i< attachments.length()-1; i++){
                            JSONObject id_competer = attachments.getJSONObject(i);
                            // An empty value counts as nothing gathered yet, so values "" then "B"
                            // yield "B" rather than ", B".
                            if(TextUtils.isEmpty(value)) {
                                value = id_competer.getString("value");
                            } else {
                                value = value.concat(", ".concat(id_competer.getString("value")));
                            }
                        }
                        label = new TextView(mActivity);
                        label.setText(Html.fromHtml(mActivity.getString(R.string.obs_mur, key, value)));
                        ll_obs_content.addView(label);
                        JSONObject id_comment = attachments.getJSONObject(attachments.length() - 1);
                        String commentValue = id_comment.getString("value");

                        key = getString(R.string.comment_signal);
                        label = new TextView(mActivity);
                        label.setText(Html.fromHtml(mActivity.getString(R.string.obs_mur, key, commentValue)));
                        ll_obs_content.addView(label);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ll_obs.setVisibility(View.GONE);
                ll_obs_content.setVisibility(View.GONE);
            }
            // The federation row is always hidden on this summary whenever a user name is present.
            rl_federation.setVisibility(View.GONE);


        }
    }

    /**
     * Callback for a hosting component; onButtonPressed forwards a Uri to it when one is set.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
