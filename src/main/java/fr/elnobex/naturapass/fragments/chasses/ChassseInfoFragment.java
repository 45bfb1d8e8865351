/*
 * Shows an agenda's details and gives admins a button to edit it. onCreateView reads isAdmin from
 * the arguments, then parseArguments and parseObject fill loungeObject; once it exists, isAdmin is
 * recomputed from the subscriber's access and displayInfo fills each view by id. onResume redraws
 * whenever loungeObject exists. Tapping the meeting place adds ViewMapFragment on top of this
 * screen, and the edit button adds EditChasseMainFragment on top.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;

import java.util.Date;

/**
 * Information of an agenda, opened from its settings ("chasseID", "chasseObject", "isAdmin"): its
 * photo, name, access, description, dates, meeting place, organiser and counts. Its admins go on
 * to edit it.
 */
public class ChassseInfoFragment extends BaseFragment {

    private View rootView;
    /**
     * Starts false, then takes the "isAdmin" argument, then is replaced by the access check once
     * loungeObject is known; it is what the edit screen receives.
     */
    private boolean isAdmin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chassse_info_layout, container, false);
        RelativeLayout btn_edit = (RelativeLayout) rootView.findViewById(R.id.btn_edit);
        // Kept hidden until displayInfo has decided from isAdmin.
        btn_edit.setVisibility(View.GONE);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("chasseID", loungeID);
                args.putParcelable("chasseObject", loungeObject);
                args.putBoolean("isAdmin", isAdmin);
                EditChasseMainFragment fragment = new EditChasseMainFragment();
                fragment.setArguments(args);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, fragment, "EditChasseMainFragment");
                ft.addToBackStack("EditChasseMainFragment");
                ft.commit();
            }
        });

        setupViews(rootView, true);
        ((TextView) rootView.findViewById(R.id.chassename_tv)).setTypeface(helevita_bold);

        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    if (response != null)
                        parseObject(0, response);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // The subscriber's access decides, overriding the argument value.
                        isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        displayInfo();
                    }
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
        // The edit screens change the object in place
        if (loungeObject != null)
            displayInfo();
    }

    /**
     * Looks every view up by id on each call, so it can run again from onResume after an edit.
     */
    private void displayInfo() {
        ((TextView) rootView.findViewById(R.id.chassename_tv)).setText(loungeObject.getLoungeName());
        ((TextView) rootView.findViewById(R.id.desc_tv)).setText(TextUtils.isEmpty(loungeObject.getDescription()) ? "" : loungeObject.getDescription());
        ((TextView) rootView.findViewById(R.id.meet_date_tv)).setText(formatDate(loungeObject.getMeetingDate()));
        ((TextView) rootView.findViewById(R.id.fin_date_tv)).setText(formatDate(loungeObject.getEndDate()));
        ((TextView) rootView.findViewById(R.id.owner_name)).setText(loungeObject.getOwnerFirstName() + " " + loungeObject.getOwnerLastName());

        TextView share_tv = (TextView) rootView.findViewById(R.id.share_tv);
        // Access 0, 1 and 2 map to private, semi-private and public; any other value leaves
        // share_tv unchanged.
        if (loungeObject.getAccess() == 0)
            share_tv.setText(R.string.mes_private);
        else if (loungeObject.getAccess() == 1)
            share_tv.setText(R.string.mes_semi_private);
        else if (loungeObject.getAccess() == 2)
            share_tv.setText(R.string.mes_public);

        ((TextView) rootView.findViewById(R.id.members_tv)).setText(getString(R.string.chasse_info_counts, loungeObject.getNbSubscribers(), loungeObject.getNbParticipants()));

        // Same rule as in the non-admin info screen: the address unless empty or "null", otherwise
        // both coordinates, otherwise the text is left as it was.
        TextView map_tv = (TextView) rootView.findViewById(R.id.map_tv);
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equals("null"))
            map_tv.setText(loungeObject.getMeetingAddress());
        else if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon()))
            map_tv.setText("Lat. " + loungeObject.getMeetingLat() + " Long. " + loungeObject.getMeetingLon());
        // The listener reads loungeObject when tapped, so it uses the current coordinates; the
        // agenda name is passed as the address to show.
        map_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Publications publication = new Publications();
                publication.setLati(loungeObject.getMeetingLat());
                publication.setLongi(loungeObject.getMeetingLon());
                publication.setAddress(loungeObject.getLoungeName());
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                ft.addToBackStack(null);
                ft.add(R.id.content_frame, ViewMapFragment.createInstance(publication, NPConstants.FROM_CHASSE), "ViewMapFragment").commit();
            }
        });

        // Only a non-empty photo other than "null" is loaded, and its value is passed to the
        // loader as the full URL with no base URL added.
        if (!TextUtils.isEmpty(loungeObject.getPhoto()) && !loungeObject.getPhoto().equals("null")) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
                    .showImageOnFail(R.drawable.empty_photo).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            imageLoader.displayImage(loungeObject.getPhoto(), (ImageView) rootView.findViewById(R.id.profile_image), options);
        }
        // Set at the end of each display, so a change of isAdmin takes effect at the next redraw.
        rootView.findViewById(R.id.btn_edit).setVisibility(isAdmin ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns "" for null, empty or "null", the date rewritten from sdf_input to sdf_output when
     * it parses, and the raw string when parsing throws.
     */
    private String formatDate(String date) {
        try {
            if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                Date parsed = DateUtils.sdf_input.parse(date);
                return DateUtils.sdf_output.format(parsed);
            }
        } catch (Exception e) {
            return date;
        }
        return "";
    }
}
