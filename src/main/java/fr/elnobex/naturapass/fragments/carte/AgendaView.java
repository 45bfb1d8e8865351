/*
 * Shows one or several hunt lounges in a map panel. display picks the layout by list size: one
 * lounge fills the detail views found by iniOneLayout, and more than one are added as rows by the
 * AddViewToLayout task, one per progress step. The rows come from addViewToLayout. The loungesList
 * field is shared between display and that task. Taps on the address, the two buttons or a row
 * open fragments or an external map through openOnMap or fragment transactions on
 * R.id.content_frame.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class AgendaView extends LinearLayout {
    /**
     * Holds the list from the last display call. AddViewToLayout reads it later on the UI thread,
     * so a newer call can swap the list while rows are still being added.
     */
    private ArrayList<MesLounges> loungesList;
    private MainActivity mActivity;
    protected ImageLoader imageLoader;
    /**
     * Built once in the constructor. The corner radius is half of mur_detail_post_image_wh, and
     * empty_photo is shown while loading, for an empty URI and on failure.
     */
    private DisplayImageOptions options;

    private RelativeLayout one_item;
    private LinearLayout more_items;
    private TextView chassename_tv, desc_tv, debut_date, debut_time, tv_finle_date, address_tv, geo_tv, share_tv, finle_time;
    private LinearLayout btn_view_by_gps_app, btn_view_by_natura;
    private ImageView profile_image;

    private TextView txt_start_Time, txt_end_Time, rendez_vous_a;

    private Typeface helevita_regular, helevita_bold;

    /**
     * The typefaces are loaded from assets for each instance. The inflated layout is added right
     * away, so both containers exist before display runs.
     */
    public AgendaView(MainActivity mActivity) {
        super(mActivity);
        this.mActivity = mActivity;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Both typefaces must be set before iniOneLayout or addViewToLayout runs, because those
        // methods apply them to text views.
        helevita_regular = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(mActivity.getAssets(), "helveticaneue-bold-webfont.ttf");

        addView(getView());
    }

    /**
     * Inflates with a null parent; the caller must attach the view itself, as the constructor
     * does. It only caches the two container layouts. The views inside one_item are looked up
     * later by iniOneLayout.
     */
    public View getView() {
        View view = inflate(mActivity, R.layout.agenda_map_view, null);
        one_item = view.findViewById(R.id.one_item);
        more_items = view.findViewById(R.id.more_items);

        return view;
    }

    /**
     * Looks views up from this view, so it only works after the constructor has added the inflated
     * layout. overrideFonts runs first and sets the regular face on every text view. The bold
     * calls after it then replace that face on the five title views, so swapping the order would
     * leave them regular.
     */
    public void iniOneLayout() {
        chassename_tv = findViewById(R.id.chassename_tv);
        desc_tv = findViewById(R.id.desc_tv);
        debut_date = findViewById(R.id.debut_date);
        debut_time = findViewById(R.id.debut_time);
        tv_finle_date = findViewById(R.id.tv_finle_date);
        finle_time = findViewById(R.id.finle_time);
        address_tv = findViewById(R.id.address_tv);
        geo_tv = findViewById(R.id.geo_tv);
        share_tv = findViewById(R.id.share_tv);
        profile_image = findViewById(R.id.profile_image);
        txt_start_Time = findViewById(R.id.txt_start_Time);
        txt_end_Time = findViewById(R.id.txt_end_Time);
        rendez_vous_a = findViewById(R.id.rendez_vous_a);
        btn_view_by_gps_app = findViewById(R.id.btn_view_by_gps_app);
        btn_view_by_natura = findViewById(R.id.btn_view_by_natura);

        overrideFonts(this);
        chassename_tv.setTypeface(helevita_bold);
        geo_tv.setTypeface(helevita_bold);
        txt_start_Time.setTypeface(helevita_bold);
        txt_end_Time.setTypeface(helevita_bold);
        rendez_vous_a.setTypeface(helevita_bold);
    }

    /**
     * With a null or empty list nothing changes, including which container is visible. More than
     * one lounge starts a task that appends rows to more_items. more_items is not cleared here, so
     * rows from an earlier call stay.
     */
    public void display(ArrayList<MesLounges> loungesList) {
        this.loungesList = loungesList;
        if (loungesList != null) {
            int size = this.loungesList.size();
            if (size == 1) {
                iniOneLayout();
                one_item.setVisibility(VISIBLE);
                more_items.setVisibility(GONE);
                final MesLounges lounges = this.loungesList.get(0);
                // Empty names and the literal text "null" both show as blank.
                if (TextUtils.isEmpty(lounges.getLoungeName()) || lounges.getLoungeName().equals("null")) {
                    chassename_tv.setText("");
                } else {
                    chassename_tv.setText(lounges.getLoungeName());
                }

                if (TextUtils.isEmpty(lounges.getDescription())) {
                    desc_tv.setText("");
                } else {
                    desc_tv.setText(lounges.getDescription());
                }

                // Only access values 0, 1 and 2 set a label; any other value keeps the text the
                // view already had.
                switch (lounges.getAccess()) {
                    case 0:
                        share_tv.setText(mActivity.getString(R.string.mes_private));
                        break;
                    case 1:
                        share_tv.setText(mActivity.getString(R.string.mes_semi_private));
                        break;
                    case 2:
                        share_tv.setText(mActivity.getString(R.string.mes_public));
                        break;
                }
                String profile_url = BaseWebService.getBaseImageUrl() + lounges.getPhoto();
                if (!TextUtils.isEmpty(profile_url) && !profile_url.equals("null")) {
                    imageLoader.displayImage(profile_url, profile_image, options);
                }

                // Replace date
                String meetingDate = lounges.getMeetingDate();
                String endDate = lounges.getEndDate();

                // Both dates are parsed with sdf_input and reformatted with sdf_output_hunt_time.
                // The result is split on spaces, and only exactly two parts are treated as date
                // plus time. For example, a formatted time part "08:30" becomes the to-string, a
                // space, then "08" plus the h-string plus "30". A ParseException shows the raw
                // strings. Any other exception, such as a null date, is only printed, and the date
                // views keep their earlier text.
                try {
                    Date meetingDateObject = DateUtils.sdf_input.parse(meetingDate);
                    meetingDate = DateUtils.sdf_output_hunt_time.format(meetingDateObject);

                    Date endDateObject = DateUtils.sdf_input.parse(endDate);
                    endDate = DateUtils.sdf_output_hunt_time.format(endDateObject);

                    String[] meetingDateSplited = meetingDate.split(" ");
                    String[] endDateSplited = endDate.split(" ");

                    if (meetingDateSplited.length == 2) {
                        meetingDate = meetingDateSplited[0]; // Date format
                        String meetingTime = mActivity.getString(R.string.to) + " " + meetingDateSplited[1].replace(":", mActivity.getString(R.string.h)); // Time format
                        debut_time.setText(meetingTime);
                    }
                    // Set outside the length check, so a value that does not split into two parts
                    // is shown whole in the date view.
                    debut_date.setText(meetingDate);

                    if (endDateSplited.length == 2) {
                        endDate = endDateSplited[0]; // Date format
                        finle_time.setText(mActivity.getString(R.string.to) + " " + endDateSplited[1].replace(":", mActivity.getString(R.string.h))); // Time format
                    }

                    tv_finle_date.setText(endDate);
                } catch (ParseException e) {
                    debut_date.setText(meetingDate);
                    tv_finle_date.setText(endDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The check ignores case, so "NULL" is hidden as well. The click opens the in-app
                // map with the lounge name as the label.
                if (TextUtils.isEmpty(lounges.getMeetingAddress()) || lounges.getMeetingAddress().equalsIgnoreCase("null")) {
                    address_tv.setVisibility(GONE);
                }
                else {
                    address_tv.setText(lounges.getMeetingAddress());
                    address_tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), true, lounges.getLoungeName());
                        }
                    });

                }

                String lati = lounges.getMeetingLat();
                String longi = lounges.getMeetingLon();

                // The coordinate strings are cut to at most 10 characters for display only. A null
                // latitude or longitude is left as it is.
                if (lati != null && lati.length() > 10) {
                    lati = lati.substring(0, 10);
                }
                if (longi != null && longi.length() > 10) {
                    longi = longi.substring(0, 10);
                }

                // String concatenation prints a null coordinate as the word "null".
                geo_tv.setText("Lat. " + lati + " Lng. " + longi);

                // false sends the coordinates to an external map app through a view intent instead
                // of the in-app map fragment.
                btn_view_by_gps_app.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), false, lounges.getLoungeName());
                    }
                });

                btn_view_by_natura.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ChasseMurFragment gets the lounge id, a "MesChasse" origin tag, the
                        // lounge itself as a Parcelable, and an admin flag that is true when the
                        // subscriber access equals MesGroupItem.ADMIN_ACCESS.
                        Bundle bundle = new Bundle();
                        bundle.putInt("chasseID", lounges.getLoungeId());
                        bundle.putString("from", "MesChasse");
                        if (lounges != null) {
                            bundle.putBoolean("isAdmin", lounges.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                            bundle.putParcelable("chasseObject", lounges);
                        }
                        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

                        ChasseMurFragment fragment = new ChasseMurFragment();
                        fragment.setArguments(bundle);
                        // add, not replace, puts the wall on top of the current content. The back
                        // stack entry lets Back remove it again.
                        fragmentTransaction.add(R.id.content_frame, fragment, "ChasseMurFragment");
                        fragmentTransaction.addToBackStack("ChasseMurFragment");

                        fragmentTransaction.commit();
                    }
                });

            } else if (size > 1) {
                one_item.setVisibility(GONE);
                more_items.setVisibility(VISIBLE);
                // The task adds one row per progress step on the UI thread, so the rows appear one
                // after another instead of in a single block.
                AddViewToLayout addViewToLayout = new AddViewToLayout(size);
                addViewToLayout.execute();
            }
        }
    }

    /**
     * Builds one row for the multi-lounge list and appends it to more_items. It must run on the UI
     * thread; AddViewToLayout calls it from onProgressUpdate.
     */
    public void addViewToLayout(final MesLounges lounges) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.agenda_view_item, null);

        TextView chassename_tv = view.findViewById(R.id.chassename_tv);
        TextView meet_date_tv = view.findViewById(R.id.meet_date_tv);
        TextView fin_date_tv = view.findViewById(R.id.fin_date_tv);
        TextView map_tv = view.findViewById(R.id.map_tv);
        TextView share_tv = view.findViewById(R.id.share_tv);

        TextView meet_date_title_tv = view.findViewById(R.id.meet_date_title_tv);
        TextView fin_date_title_tv = view.findViewById(R.id.fin_date_title_tv);
        TextView location_title_tv = view.findViewById(R.id.location_title_tv);

        LinearLayout map_layout = view.findViewById(R.id.map_layout);

        meet_date_tv.setTypeface(helevita_regular);
        fin_date_tv.setTypeface(helevita_regular);
        map_tv.setTypeface(helevita_regular);
        share_tv.setTypeface(helevita_regular);
        chassename_tv.setTypeface(helevita_bold);
        meet_date_title_tv.setTypeface(helevita_bold);
        fin_date_title_tv.setTypeface(helevita_bold);
        location_title_tv.setTypeface(helevita_bold);

        if (TextUtils.isEmpty(lounges.getLoungeName()) || lounges.getLoungeName().equals("null")) {
            chassename_tv.setText("");
        } else {
            chassename_tv.setText(lounges.getLoungeName());
        }

        switch (lounges.getAccess()) {
            case 0:
                share_tv.setText(mActivity.getString(R.string.mes_private));
                break;
            case 1:
                share_tv.setText(mActivity.getString(R.string.mes_semi_private));
                break;
            case 2:
                share_tv.setText(mActivity.getString(R.string.mes_public));
                break;
        }

        map_layout.setVisibility(View.VISIBLE);
        // The location falls back in order: the address if present and not "null", then
        // "Lat./Long." when both coordinates are non-empty, and otherwise the whole map block is
        // hidden.
        if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
            map_tv.setText(lounges.getMeetingAddress());
        } else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
            map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
        } else {
            map_layout.setVisibility(View.GONE);
        }

        try {
            String debutdate = lounges.getMeetingDate();
            String findate = lounges.getEndDate();
            // When the meeting date is missing or "null", neither date view is filled, even if an
            // end date exists.
            if (!(debutdate == null || debutdate.length() == 0 || debutdate.equals("null"))) {
                debutdate = DateUtils.convertFranceToLocalTime(debutdate);
                findate = DateUtils.convertFranceToLocalTime(findate);

                // convertFranceToLocalTime is expected to give four space-separated parts. Only
                // the fourth is treated as the time, so "a b c 09:15" becomes "a b c", the
                // to-string, then "09", the h-string and "15". Any other part count shows the
                // converted string as it is.
                String[] split = debutdate.split(" ");
                String[] finsplit = findate.split(" ");

                if (split.length == 4) {
                    debutdate = split[0] + " " + split[1] + " " + split[2] + " " + mActivity.getString(R.string.to) + " " + split[3].replace(":", mActivity.getString(R.string.h));
                }

                if (finsplit.length == 4) {
                    findate = finsplit[0] + " " + finsplit[1] + " " + finsplit[2] + " " + mActivity.getString(R.string.to) + " " + finsplit[3].replace(":", mActivity.getString(R.string.h));
                }
                meet_date_tv.setText(debutdate);
                fin_date_tv.setText(findate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row click opens the detail fragment for this lounge over the current content
                // and adds it to the back stack.
                ShowAgendaInfoFragment showAgendaInfoFragment = ShowAgendaInfoFragment.getInstance(null, lounges);
                FragmentTransaction fragmentManager = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentManager.addToBackStack(null);
                fragmentManager.add(R.id.content_frame, showAgendaInfoFragment, "ShowAgendaInfoFragment")
                        .commit();
            }
        });

        more_items.addView(view);
    }

    /**
     * isAddress chooses the route. true adds ViewMapFragment with a Publications carrying the
     * coordinates and the label, and both callers pass the lounge name as that label. false hands
     * "lat,lon" as a maps destination to whatever app handles the view intent.
     */
    private void openOnMap(String meetingLat, String meetingLon, boolean isAddress, String address) {
        if (isAddress) {

            FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            // The animations must be set before add for this transaction to use them.
            mFragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            Publications publication = new Publications();
            publication.setLati(meetingLat);
            publication.setLongi(meetingLon);
            publication.setAddress(address);
            ViewMapFragment viewMapFragment = ViewMapFragment.createInstance(publication, NPConstants.FROM_CHASSE);
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.add(R.id.content_frame, viewMapFragment, "ViewMapFragment")
                    .commit();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + meetingLat + "," + meetingLon));
            mActivity.startActivity(intent);
        }
    }

    /**
     * Walks the view tree recursively and sets the regular face on every text view it reaches. Any
     * exception is logged and stops the walk for that subtree.
     */
    public void overrideFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_regular);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_regular);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_regular);
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Runs a background loop that only publishes indices 0 to size-1, 50 ms apart. The view work
     * happens in onProgressUpdate on the UI thread.
     */
    class AddViewToLayout extends AsyncTask<Void, Integer, Void> {
        private int size;

        /**
         * size is the list size when display ran; later changes to loungesList do not change how
         * many steps run.
         */
        public AddViewToLayout(int size) {
            this.size = size;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < this.size; i++) {
                publishProgress(i);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            try {
                // Checks the index against the current loungesList, which a newer display call may
                // have replaced with a shorter list. Null entries are skipped.
                if (values[0] < loungesList.size()) {
                    MesLounges lounges = loungesList.get(values[0]);

                    if (lounges != null) {
                        addViewToLayout(lounges);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d(getClass().getName(), "Dislay-error", e);
            }
        }
    }
}
