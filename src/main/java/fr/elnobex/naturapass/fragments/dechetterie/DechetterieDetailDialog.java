/*
 * Builds the dialog from the WasteCollection given to the constructor: onCreate fills the texts,
 * hides the telephone and sharing rows when they have nothing to show, and inflates one row for
 * each schedule entry. One onClick handles every clickable view: close and cancel dismiss, the
 * telephone opens the dialer, the in-app button adds ViewMapFragment over the content frame with a
 * Publications holding only the place's coordinates and name, and the external button asks Google
 * Maps for directions. Both map buttons also dismiss the dialog.
 */
package fr.elnobex.naturapass.fragments.dechetterie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WasteCollection;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;

import java.util.Map;

/**
 * Dialog showing a waste site opened from its marker: name, address, telephone, opening hours by
 * day and sharing, with buttons to open the place in the app's map or in Google Maps.
 */
public class DechetterieDetailDialog extends BaseDialog implements View.OnClickListener {

    private AppCompatActivity mContext;

    private WasteCollection wasteCollection;

    private LinearLayout llRoot, scheduleLayout, btnViewNatura, btnViewGPS;

    private RelativeLayout rlClose, annuler_layout;

    private TextView titleTv, addressTv, telephoneTv, shareTv, geoTv, noScheduleTv;

    public DechetterieDetailDialog(AppCompatActivity context, WasteCollection wasteCollection) {
        super(context);
        this.mContext = context;
        this.wasteCollection = wasteCollection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dechetterie_detail_dialog);

        llRoot = (LinearLayout) findViewById(R.id.root);
        titleTv = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        addressTv = (TextView) findViewById(R.id.address_tv);
        telephoneTv = (TextView) findViewById(R.id.telephone_tv);
        shareTv = (TextView) findViewById(R.id.share_tv);
        geoTv = (TextView) findViewById(R.id.geo_tv);
        scheduleLayout = (LinearLayout) findViewById(R.id.schedule_layout);
        noScheduleTv = (TextView) findViewById(R.id.no_schedule_tv);
        btnViewNatura = (LinearLayout) findViewById(R.id.btn_view_by_natura);
        btnViewGPS = (LinearLayout) findViewById(R.id.btn_view_by_gps_app);

        titleTv.setText(wasteCollection.getName());
        addressTv.setText(wasteCollection.getAddress());

        // The number is shown and made clickable only when present; otherwise the row is hidden
        // and onClick never sees its id.
        if (!TextUtils.isEmpty(wasteCollection.getTelephone())) {
            telephoneTv.setText(wasteCollection.getTelephone());
            telephoneTv.setOnClickListener(this);
        } else {
            telephoneTv.setVisibility(View.GONE);
        }

        // Same access codes as the agenda and group panels: 0 private, 1 semi-private, 2 public.
        switch (wasteCollection.getSharing()) {
            case 0:
                shareTv.setText(mContext.getString(R.string.mes_private));
                break;
            case 1:
                shareTv.setText(mContext.getString(R.string.mes_semi_private));
                break;
            case 2:
                shareTv.setText(mContext.getString(R.string.mes_public));
                break;
            default:
                shareTv.setVisibility(View.GONE);
                break;
        }

        // With 45.5 and 4.8 the text reads "Lat. 45.5  Lng. 4.8"; the values are joined as
        // returned, with no rounding.
        geoTv.setText("Lat. " + wasteCollection.getLat() + "  Lng. " + wasteCollection.getLng());

        // One row per day label, in the order of the stored schedule.
        Map<String, String> schedule = wasteCollection.getTimeSchedule();
        // A null or empty map shows noScheduleTv and adds no rows.
        if (schedule != null && schedule.size() > 0) {
            noScheduleTv.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (Map.Entry<String, String> day : schedule.entrySet()) {
                // Inflated with the parent but not attached, so the row keeps its layout
                // parameters and is added on the next line.
                View row = inflater.inflate(R.layout.dechetterie_schedule_row, scheduleLayout, false);
                ((TextView) row.findViewById(R.id.day_tv)).setText(day.getKey());
                ((TextView) row.findViewById(R.id.hours_tv)).setText(day.getValue());
                scheduleLayout.addView(row);
            }
        } else {
            noScheduleTv.setVisibility(View.VISIBLE);
        }

        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        btnViewNatura.setOnClickListener(this);
        btnViewGPS.setOnClickListener(this);

        // The base fonts are applied to the whole tree first so the bold title set next is not
        // overwritten.
        overrideFonts(llRoot);
        titleTv.setTypeface(helevita_bold);

        setSizeforDialog(95, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.telephone_tv:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + wasteCollection.getTelephone())));
                break;
            case R.id.btn_view_by_natura:
                // Only the coordinates, as text, and the name, in the address field, are set on
                // this Publications.
                Publications publication = new Publications();
                publication.setLati(String.valueOf(wasteCollection.getLat()));
                publication.setLongi(String.valueOf(wasteCollection.getLng()));
                publication.setAddress(wasteCollection.getName());
                FragmentTransaction fragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
                ViewMapFragment fragment = ViewMapFragment.createInstance(publication, NPConstants.FROM_MAP);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.content_frame, fragment, "ViewMapFragment").commit();
                // Dismissed after the commit so the map shows without the dialog above it.
                dismiss();
                break;
            case R.id.btn_view_by_gps_app:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + wasteCollection.getLat() + "," + wasteCollection.getLng()));
                    // Limited to the Google Maps app; if it is missing, startActivity throws
                    // ActivityNotFoundException and a toast is shown instead.
                    intent.setPackage("com.google.android.apps.maps");
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, mContext.getString(R.string.open_map_no_app), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes whether or not the maps app could be opened.
                dismiss();
                break;
        }
    }
}
