/*
 * Shows a list of profiles in a dialog. A tapped row is highlighted, and confirming passes that
 * profile's latitude and longitude to a callback. The constructor stores the list, the activity
 * and the listener. onCreate sizes the window from the list length, builds the avatar image
 * options, attaches the adapter and wires the cancel, confirm and row-click handlers. A row click
 * stores the selection and refreshes the adapter, which greys the row whose id matches. The
 * adapter and the click handler both read markerList directly, so the list they index is the one
 * passed in.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.List;

/**
 * Dialog listing deceased profiles so one can be picked to center the map on
 *
 */
public class ListMesDefuntsDialog extends BaseDialog {

    /**
     * Receives the coordinates of the chosen profile; it is called only when confirm is pressed
     * with a row selected.
     */
    public interface OnSelectedDefuntListener {
        void onSelected(double lat, double lon);
    }

    private ListView markerListView;
    private List<DefuntProfil> markerList;
    private AppCompatActivity context;
    private StableArrayAdapter stableArrayAdapter = null;
    /**
     * Stays null until a row is tapped; while null, confirm just closes the dialog.
     */
    private DefuntProfil selectedDefunt = null;
    private OnSelectedDefuntListener listener = null;
    /**
     * Built in onCreate and used by getView for every avatar, so rows are only bound after
     * onCreate has run.
     */
    private DisplayImageOptions markerEmpty;

    public ListMesDefuntsDialog(AppCompatActivity context, List<DefuntProfil> markerList, final OnSelectedDefuntListener onSelectedMarkerListener) {
        super(context);
        this.markerList = markerList;
        this.context = context;
        listener = onSelectedMarkerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mes_defunts_dialog);

        // 90 by 70 is the default for three or four entries; for example, two entries switch it to
        // 90 by 50 and six entries to 90 by 90.
        setSizeforDialog(90, 70);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (markerList.size() <= 2) {
            setSizeforDialog(90, 50);
        } else if (markerList.size() >= 5) {
            setSizeforDialog(90, 90);
        }

        markerListView = (ListView) findViewById(R.id.lv_markers);


        // The corner radius is half of dimen_70, so a square avatar of that size is drawn as a
        // circle; the same placeholder covers loading, an empty URI and a failed load.
        markerEmpty = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) context
                        .getResources().getDimension(R.dimen.dimen_70) / 2))
                .showImageOnLoading(R.drawable.defun_ic_no_group_image)
                .showImageForEmptyUri(R.drawable.defun_ic_no_group_image)
                .showImageOnFail(R.drawable.defun_ic_no_group_image)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        stableArrayAdapter = new StableArrayAdapter();
        markerListView.setAdapter(stableArrayAdapter);

        RelativeLayout annulerLayout = (RelativeLayout) findViewById(R.id.btn_annuler);
        RelativeLayout validerLayout = (RelativeLayout) findViewById(R.id.btn_valider);

        annulerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        validerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the listener and a selection are required; otherwise confirm only
                // dismisses.
                if (listener != null && selectedDefunt != null) {
                    listener.onSelected(selectedDefunt.getLat(), selectedDefunt.getLon());
                }
                dismiss();
            }
        });

        markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes markerList directly, matching getItem and getItemId, which
                // use the same position.
                selectedDefunt = markerList.get(position);
                // Rebinds the visible rows so the grey highlight moves to the new selection.
                stableArrayAdapter.notifyDataSetChanged();
            }
        });

    }

    private class StableArrayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return markerList.size();
        }

        @Override
        public Object getItem(int position) {
            return markerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused; each call inflates a fresh row, so the highlight only
            // ever needs to be set, never cleared.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.mes_defunt_item_map, parent, false);

            TextView name = (TextView) rowView.findViewById(R.id.name);
            TextView txt_dob = (TextView) rowView.findViewById(R.id.txt_dob);
            TextView txt_age = (TextView) rowView.findViewById(R.id.txt_age);
            ImageView defunt_avatar = (ImageView) rowView.findViewById(R.id.defunt_avatar);

            final DefuntProfil defuntProfil = markerList.get(position);
            name.setText(defuntProfil.getFirstName() + " " + defuntProfil.getLastName());
            txt_dob.setText(defuntProfil.getDob());

            try {
                // With an empty photo no load is started and the avatar keeps its layout default.
                if (!TextUtils.isEmpty(defuntProfil.getPhoto())) {
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + defuntProfil.getPhoto(), defunt_avatar, markerEmpty);
                }


                // age from the last four characters (the year) of both dates
                String string1 = defuntProfil.getDob();
                int idob= Integer.valueOf(string1.substring(string1.length() - 4, string1.length()));

                String string = defuntProfil.getDod();
                int idod= Integer.valueOf(string.substring(string.length() - 4, string.length()));

                // Only years are compared: a dob ending in 1920 and a dod ending in 1990 give "70
                // ans", whatever the days and months. A null or short date, or non-digit
                // characters, throw, are caught and leave txt_age unset. A failure in the photo
                // call above also skips the age.
                txt_age.setText((idod-idob) + " ans");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Profiles are matched by id, not by reference, so an equal-id entry is highlighted
            // too.
            if (selectedDefunt != null && selectedDefunt.getId() == defuntProfil.getId()) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey));
            }

            return rowView;
        }
    }


}
