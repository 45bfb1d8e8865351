/*
 * Dialog that shows a publication's address, owner name, date, avatar and coordinates, with two
 * buttons. One button opens the location on the app's own map; the other hands it to Google Maps
 * as a route destination. TYPE_DEFUNT publications show the raw created text, hide the coordinates
 * and skip the avatar. Other types get a reformatted date, the avatar and coordinates cut to 8
 * characters. from decides whether a defunt publication opens MapFragment, and it is passed on to
 * ViewMapFragment for other types.
 */
package fr.elnobex.naturapass.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Date;

public class PostAllerDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Typed as AppCompatActivity so onClick can reach getSupportFragmentManager.
     */
    private AppCompatActivity mContext;

    private Publications pub;

    private ImageView profileImg;

    private RelativeLayout top_bar_layout;

    private TextView addressTv, geoTv, dateTv, firstNameTv, lastNameTv;

    private DisplayImageOptions avatarOptions;

    private LinearLayout btnViewNatura, btnViewGPS;

    private int from = 0;

    public PostAllerDialog(AppCompatActivity context, Publications pub, int from) {
        super(context);
        this.pub = pub;
        this.mContext = context;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, since window features cannot be changed once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_aller_dialog_layout);

        addressTv = (TextView) findViewById(R.id.address_tv);
        addressTv.setText(pub.getAddress());
        firstNameTv = (TextView) findViewById(R.id.username_tv);
        firstNameTv.setText(pub.getOwnerFirstName() + " " + pub.getOwnerLastName());

        TextView gpsTv = (TextView) findViewById(R.id.gps_textView);

        top_bar_layout = (RelativeLayout) findViewById(R.id.top_bar_layout);

        geoTv = (TextView) findViewById(R.id.geo_tv);
        dateTv = (TextView) findViewById(R.id.date_tv);
        // For TYPE_DEFUNT the date is shown unparsed, the coordinate view is hidden, and neither
        // the avatar options nor the profile image are set up.
        if (pub.getType() == BaseMapPoint.TYPE_DEFUNT) {
            geoTv.setVisibility(View.GONE);
            dateTv.setText(pub.getCreated());
        } else {
            String created = null;
            try {
                // If parsing fails, or created is null, created stays null and the date view is
                // hidden instead of showing an empty line.
                Date date = DateUtils.sdf_input.parse(pub.getCreated());
                created = DateUtils.sdf_output.format(date);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(created)) dateTv.setText(created);
            else dateTv.setVisibility(View.GONE);

            // EXACTLY scales the bitmap to the view's size. The rounding radius is half the choix
            // image size, so the avatar is drawn as a circle with avatar_circle as every
            // placeholder.
            this.avatarOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer((int) mContext.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                    .showImageOnLoading(R.drawable.avatar_circle)
                    .showImageForEmptyUri(R.drawable.avatar_circle)
                    .showImageOnFail(R.drawable.avatar_circle)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            profileImg = (ImageView) findViewById(R.id.profile_image);
            String imageUrl = BaseWebService.getBaseImageUrl() + pub.getOwnerProfilePicture();
            imageLoader.displayImage(imageUrl, profileImg, avatarOptions);



            // remplissage de GPS textview avec Lati/Longi
            String gpstext = "";
            // Each coordinate is added only when it is non-empty and not "0.0", and it is cut to
            // its first 8 characters. Latitude "48.8566140" gives "Lat. 48.85661". A "0.0"
            // latitude with longitude "2.35" gives "  Lng. 2.35", leading spaces included. With
            // both left out, the view shows empty text.
            if (!TextUtils.isEmpty(pub.getLati()) && !pub.getLati().equals("0.0"))
                gpstext = gpstext
                        + "Lat. "
                        + (pub.getLati().length() > 8 ? pub.getLati()
                        .substring(0, 8) : pub.getLati());
            if (!TextUtils.isEmpty(pub.getLongi()) && !pub.getLongi().equals("0.0"))
                gpstext = gpstext
                        + "  Lng. "
                        + (pub.getLongi().length() > 8 ? pub.getLongi()
                        .substring(0, 8) : pub.getLongi());

            geoTv.setText(gpstext);
        }

        btnViewNatura = (LinearLayout) findViewById(R.id.btn_view_by_natura);
        btnViewNatura.setOnClickListener(this);

        btnViewGPS = (LinearLayout) findViewById(R.id.btn_view_by_gps_app);
        btnViewGPS.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_by_natura:
                // A defunt publication opens MapFragment only when from is a search by zone or by
                // name; from any other source the button just closes the dialog.
                if (pub.getType() == BaseMapPoint.TYPE_DEFUNT) {
                    FragmentTransaction fragmentTransaction;
                    switch (from) {
                        case NPConstants.FROM_SEARCH_DEFUNT_BYZONE:
                        case NPConstants.FROM_SEARCH_DEFUNT_BYNAME:
                            fragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                            // Double.valueOf throws NumberFormatException on an empty or
                            // non-numeric coordinate; in that case the map is not opened.
                            MapFragment fragment;
                            try {
                                fragment = MapFragment.createInstance(
                                        Double.valueOf(pub.getLati()),
                                        Double.valueOf(pub.getLongi()),
                                        pub.getId()
                                );
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                break;
                            }
                            // Added to the back stack so the back key returns to the screen under
                            // the map.
                            fragmentTransaction.addToBackStack("MapFragment");
                            // add rather than replace keeps the current fragment alive underneath
                            // the map.
                            fragmentTransaction
                                    .add(R.id.content_frame, fragment, "MapFragment")
                                    .commit();
                            break;
                        default:
                            break;
                    }
                }else{
                    // Every other type opens ViewMapFragment with the whole publication and its
                    // source.
                    FragmentTransaction fragmentTransaction;
                    fragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
                    ViewMapFragment fragment = ViewMapFragment.createInstance(pub, from);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction
                            .add(R.id.content_frame, fragment, "ViewMapFragment")
                            .commit();
                }
                // Dismissed after every natura-button path, including those that open no map.
                dismiss();
                break;
            case R.id.btn_view_by_gps_app:
                try {
                    // daddr sets the coordinates as a route destination. setPackage limits the
                    // intent to the Google Maps app, so without that app an
                    // ActivityNotFoundException leads to the toast below.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + pub.getLati()  + "," + pub.getLongi()));
                    intent.setPackage("com.google.android.apps.maps");
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, mContext.getString(R.string.open_map_no_app), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes whether or not a maps app was found.
                dismiss();
                break;
        }
    }
}
