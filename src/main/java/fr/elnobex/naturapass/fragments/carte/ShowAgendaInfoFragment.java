/*
 * Shows the details of either a hunt (a lounge) or a group, whichever was passed in, and offers
 * ways to open its wall, its map location or an outside navigation app. getInstance packs both
 * objects into the arguments, onCreate reads them back into the fields, and onCreateView builds
 * the views and image options before calling displayData. displayData picks one of two layouts and
 * fills it through displayAgenda or displayGroup. Those methods attach click handlers that push
 * further fragments onto R.id.content_frame through the activity's fragment manager.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;

public class ShowAgendaInfoFragment extends BaseFragment {
    /**
     * Text views for both layouts live together here; the agenda ones and the group ones
     * (username_tv, desc_tv, share_tv, members_tv) are filled by different methods, and only one
     * set is visible at a time.
     */
    private TextView geo_tv, address_tv, debut_date, debut_time, tv_finle_date, finle_time, rendez_vous_a, share_tv, username_tv, desc_tv,
            txt_end_Time, txt_start_Time, share_tv_agenda;
    private RelativeLayout agenda_layout, group_layout, top_content, rl_back;
    private ImageView profile_image, profile_image_agenda;
    /**
     * Built in onCreateView before displayData runs, so they are set before either display method
     * hands them to the image loader.
     */
    private DisplayImageOptions optionsGroup, optionsAgenda;
    private LinearLayout enter_group_layout, btn_view_by_gps_app, btn_view_by_natura;
    private TextView members_tv, chassename_tv, desc_tv_agenda;


    /**
     * Either object may be null; displayData later prefers the lounge when both are given.
     */
    public static ShowAgendaInfoFragment getInstance(MesGroupItem groupObject, MesLounges chasseObject) {
        ShowAgendaInfoFragment prf = new ShowAgendaInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("chasseObject", chasseObject);
        args.putParcelable("groupObject", groupObject);
        prf.setArguments(args);

        return prf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state bundle takes priority over the arguments; both are read with the same two
        // keys that getInstance writes.
        if (savedInstanceState != null) {
            groupObject = savedInstanceState.getParcelable("groupObject");
            loungeObject = savedInstanceState.getParcelable("chasseObject");
        } else {
            // Without arguments both fields end up null, and displayData then shows neither
            // layout.
            groupObject = getArguments() != null ? getArguments().getParcelable("groupObject") : null;
            loungeObject = getArguments() != null ? getArguments().getParcelable("chasseObject") : null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_agenda_info_fragment, container, false);
        agenda_layout = (RelativeLayout) view.findViewById(R.id.agenda_layout);
        group_layout = (RelativeLayout) view.findViewById(R.id.group_layout);
        top_content = (RelativeLayout) view.findViewById(R.id.top_content);
        rl_back = (RelativeLayout) view.findViewById(R.id.rl_back);
        chassename_tv = (TextView) view.findViewById(R.id.chassename_tv);
        desc_tv_agenda = (TextView) view.findViewById(R.id.desc_tv_agenda);
        debut_date = (TextView) view.findViewById(R.id.debut_date);
        debut_time = (TextView) view.findViewById(R.id.debut_time);
        tv_finle_date = (TextView) view.findViewById(R.id.tv_finle_date);
        finle_time = (TextView) view.findViewById(R.id.finle_time);
        address_tv = (TextView) view.findViewById(R.id.address_tv);
        geo_tv = (TextView) view.findViewById(R.id.geo_tv);
        share_tv_agenda = (TextView) view.findViewById(R.id.share_tv_agenda);
        profile_image_agenda = (ImageView) view.findViewById(R.id.profile_image_agenda);
        txt_start_Time = (TextView) view.findViewById(R.id.txt_start_Time);
        txt_end_Time = (TextView) view.findViewById(R.id.txt_end_Time);
        rendez_vous_a = (TextView) view.findViewById(R.id.rendez_vous_a);
        btn_view_by_gps_app = (LinearLayout) view.findViewById(R.id.btn_view_by_gps_app);
        btn_view_by_natura = (LinearLayout) view.findViewById(R.id.btn_view_by_natura);

        members_tv = (TextView) view.findViewById(R.id.members_tv);
        username_tv = (TextView) view.findViewById(R.id.username_tv);
        desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        share_tv = (TextView) view.findViewById(R.id.share_tv);
        profile_image = (ImageView) view.findViewById(R.id.profile_image);


        enter_group_layout = (LinearLayout) view.findViewById(R.id.enter_group_layout);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPress();
            }
        });

        // The rounded displayer's radius is half the post image size, so a square image of that
        // size is drawn as a circle.
        optionsAgenda = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        optionsGroup = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        // Runs before the typefaces are set, so it only fills text and listeners and does not rely
        // on fonts.
        displayData();

        overrideFonts(view);
        // These bold typefaces are set after overrideFonts, so on these views they replace
        // whatever overrideFonts applied.
        chassename_tv.setTypeface(helevita_bold);
        geo_tv.setTypeface(helevita_bold);
        txt_start_Time.setTypeface(helevita_bold);
        txt_end_Time.setTypeface(helevita_bold);
        rendez_vous_a.setTypeface(helevita_bold);
        username_tv.setTypeface(helevita_bold);
        debut_time.setTypeface(helevita_bold);
        finle_time.setTypeface(helevita_bold);

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar is hidden again when the user comes back to this
        // screen from a fragment pushed on top.
        mActivity.getSupportActionBar().hide();
    }


    public void displayData() {
        // The lounge is checked first, so when both objects are present only the agenda layout is
        // shown and the group is ignored.
        if (loungeObject != null) {
            agenda_layout.setVisibility(View.VISIBLE);
            group_layout.setVisibility(View.GONE);
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
            displayAgenda();
        } else if (groupObject != null) {
            agenda_layout.setVisibility(View.GONE);
            group_layout.setVisibility(View.VISIBLE);
            top_content.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
            displayGroup();
        }


    }

    public void displayAgenda() {
        // The literal text "null" is treated like an empty name and shown as a blank.
        if (!TextUtils.isEmpty(loungeObject.getLoungeName()) && !loungeObject.getLoungeName().equals("null"))
            chassename_tv.setText(loungeObject.getLoungeName());
        else
            chassename_tv.setText("");

        if (!TextUtils.isEmpty(loungeObject.getDescription()))
            desc_tv_agenda.setText(loungeObject.getDescription());
        else
            desc_tv_agenda.setText("");


        // Only access values 0, 1 and 2 set a label; any other value leaves the view's existing
        // text.
        if (loungeObject.getAccess() == 0) {
            share_tv_agenda.setText(mActivity.getString(R.string.mes_private));
        }
        if (loungeObject.getAccess() == 1) {
            share_tv_agenda.setText(mActivity.getString(R.string.mes_semi_private));
        }
        if (loungeObject.getAccess() == 2) {
            share_tv_agenda.setText(mActivity.getString(R.string.mes_public));
        }

        // The photo path is appended to the base image URL, and the emptiness and "null" tests are
        // made on the combined string.
        String Url = BaseWebService.getBaseImageUrl() + loungeObject.getPhoto();
        if (!TextUtils.isEmpty(Url) && !Url.equals("null")) {
            imageLoader.displayImage(Url, profile_image_agenda, optionsAgenda);
        }
        String debut = loungeObject.getMeetingDate();
        String finle = loungeObject.getEndDate();
        // The outer catch handles failures other than ParseException, such as a null date string,
        // which SimpleDateFormat.parse rejects with a NullPointerException; in that case the date
        // views are left unchanged and the stack trace is printed.
        try {
            try {
                Date debutDate = DateUtils.sdf_input.parse(debut);
                debut = DateUtils.sdf_output_hunt_time.format(debutDate);
                Date finleDate = DateUtils.sdf_input.parse(finle);
                finle = DateUtils.sdf_output_hunt_time.format(finleDate);

                // The reformatted value is split on spaces, and only an exact date and time pair
                // is split further. For example, a formatted value "d t" gives debut_date "d" and
                // debut_time as the "to" string plus " t", with each colon in t replaced by the
                // "h" string.
                String[] debutArrayDate = debut.split(" ");
                String[] finleArrayDate = finle.split(" ");

                if (debutArrayDate.length == 2) {
                    debut = debutArrayDate[0];
                    String debutTime = mActivity.getString(R.string.to) + " " + debutArrayDate[1].replace(":", mActivity.getString(R.string.h));
                    debut_time.setText(debutTime);
                }
                // With zero or more than one space the whole formatted string goes into the date
                // view and the time view is not touched.
                debut_date.setText(debut);
                if (finleArrayDate.length == 2) {
                    finle = finleArrayDate[0];
                    String finleTime = mActivity.getString(R.string.to) + " " + finleArrayDate[1].replace(":",
                            mActivity.getString(R.string.h));
                    finle_time.setText(finleTime);
                }
                tv_finle_date.setText(finle);

            } catch (ParseException e) {
                // Unparsable dates are shown as they are
                debut_date.setText(debut);
                // If the end date fails but the start date parsed, debut already holds its
                // reformatted value here, so only the end date is shown raw.
                tv_finle_date.setText(finle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the name check, this comparison ignores case, so "NULL" is also treated as no
        // address.
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equalsIgnoreCase("null")) {
            address_tv.setText(loungeObject.getMeetingAddress());
            address_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lounge name is passed as the address, so it becomes the address shown by
                    // the in-app map.
                    openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), true, loungeObject.getLoungeName());
                }
            });
        } else {
            // Hidden rather than blanked, so the address row takes no space when there is no
            // address.
            address_tv.setVisibility(View.GONE);
        }

        // A null value is left as it is.
        String lat = loungeObject.getMeetingLat();
        String Lon = loungeObject.getMeetingLon();

        // Coordinates are cut to their first ten characters, e.g. "48.8566140123" becomes
        // "48.8566140"; a null value is printed as "null" by the concatenation.
        lat = lat != null && lat.length() > 10 ? lat.substring(0, 10) : lat;
        Lon = Lon != null && Lon.length() > 10 ? Lon.substring(0, 10) : Lon;

        geo_tv.setText("Lat. " + lat + " Lng. " + Lon);

        btn_view_by_gps_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), false, loungeObject.getLoungeName());
            }
        });
        btn_view_by_natura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Reads the lounge id before the null check below, so the check only guards the
                // admin flag and the parcel.
                args.putInt("chasseID", loungeObject.getLoungeId());
                args.putString("from", "MesChasse");
                if (loungeObject != null) {
                    // The admin flag compares the lounge's subscriber access with the group admin
                    // constant.
                    args.putBoolean("isAdmin", loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                    args.putParcelable("chasseObject", loungeObject);
                }
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                ChasseMurFragment prf = new ChasseMurFragment();
                prf.setArguments(args);
                // The wall is added on top of this fragment rather than replacing it, and back
                // returns here through the named back stack entry.
                transaction.add(R.id.content_frame, prf, "ChasseMurFragment");
                transaction.addToBackStack("ChasseMurFragment");
                transaction.commit();
            }
        });

    }

    /**
     * onMap true opens the in-app map fragment; false hands the coordinates to any app that
     * accepts a maps URL as a destination.
     */
    private void openOnMap(String lati, String longi, boolean onMap, String address) {
        if (onMap) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction transactionLounge = fm.beginTransaction();
            transactionLounge.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            Publications publication = new Publications();
            publication.setLati(lati);
            publication.setLongi(longi);
            publication.setAddress(address);
            // The coordinates travel as strings inside a Publications object, tagged with
            // FROM_CHASSE as the caller.
            ViewMapFragment prf = ViewMapFragment.createInstance(publication, NPConstants.FROM_CHASSE);
            // A back stack entry with no name lets back close the map and return to this screen.
            transactionLounge.addToBackStack(null);
            transactionLounge.add(R.id.content_frame, prf, "ViewMapFragment").commit();
        } else {
            // The latitude and longitude are joined unchanged into the daddr query value, without
            // the ten-character cut used for display.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + lati + "," + longi));
            mActivity.startActivity(intent);
        }

    }

    public void displayGroup() {

        // Follows the same "null" text rule as the lounge name in displayAgenda.
        if (!TextUtils.isEmpty(groupObject.getGroupName()) && !groupObject.getGroupName().equals("null"))
            username_tv.setText(groupObject.getGroupName());
        else
            username_tv.setText("");
        if (!TextUtils.isEmpty(groupObject.getDesc()))
            desc_tv.setText(groupObject.getDesc());
        else
            desc_tv.setText("");

        // Uses an else-if chain, but like the agenda version it leaves the text unchanged for
        // values other than 0, 1 and 2.
        if (groupObject.getAccess() == 0) {
            share_tv.setText(mActivity.getString(R.string.mes_private));
        } else if (groupObject.getAccess() == 1) {
            share_tv.setText(mActivity.getString(R.string.mes_semi_private));
        } else if (groupObject.getAccess() == 2) {
            share_tv.setText(mActivity.getString(R.string.mes_public));
        }
        // Only counts above one use the plural string, so 0 and 1 both read as singular, e.g. 3
        // gives "3 " followed by the plural string.
        if (groupObject.getNbSubscribers() > 1) {

            members_tv.setText(groupObject.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
        } else {

            members_tv.setText(groupObject.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));
        }

        String Url = BaseWebService.getBaseImageUrl() + groupObject.getPhoto();
        if (!TextUtils.isEmpty(Url) && !Url.equals("null")) {
            imageLoader.displayImage(Url, profile_image, optionsGroup);
        }
        enter_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The group id is read before the null check, which, as in the lounge handler,
                // only guards the admin flag and the parcel.
                args.putInt("groupID", groupObject.getGroupID());
                args.putString("from", "MesGroup");
                if (groupObject != null) {
                    args.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                    args.putParcelable("groupObject", groupObject);
                }
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                GroupMurFragment prf = new GroupMurFragment();
                prf.setArguments(args);
                // The back stack entry is named the same as the fragment's tag, so back removes
                // the group wall and shows this screen again.
                transaction.addToBackStack("GroupMurFragment");
                transaction.add(R.id.content_frame, prf, "GroupMurFragment");
                transaction.commit();
            }
        });


    }

}
