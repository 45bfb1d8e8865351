/*
 * Asks the user a yes/no question partway through building a publication. "Yes" stacks
 * CarteFragment on top with the current publication, and "no" stacks SpecificationsFragment. The
 * publication and the origin code `from` come in through the arguments bundle. They are carried
 * across recreation through saved state under the same "post" and "from" keys. Cancel opens
 * BaseFragment's publication alert. When the alert confirms, the field is replaced by a copy of
 * the publication the application is editing, and that copy is what a later "yes" passes on.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class GeolocalisationFragment extends BaseFragment implements View.OnClickListener {

    private Button btnNON;
    private Button btnOUI;

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;

    private TextView tvLine1;
    private Publications publication;

    /**
     * Falls back to FROM_MUR whenever neither saved state nor arguments supply a value. It is
     * forwarded to the cancel alert and to every fragment this screen opens.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Both values are stored under the same keys that onCreate and onSaveInstanceState use. A null
     * publication is allowed and reads back as null.
     */
    public static GeolocalisationFragment getInstance(Publications publication, int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("post", publication);
        GeolocalisationFragment frag = new GeolocalisationFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Saved state is checked before the arguments. After recreation, a publication replaced by
        // the cancel dialog therefore survives instead of reverting to the original argument.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            // Without arguments the publication stays null and `from` falls back to FROM_MUR.
            publication = getArguments() != null ? getArguments().<Publications>getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geolocalisation, container, false);

        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);

        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);

        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Clears the stored observation JSON to an empty string each time the view is built.
        // PartageFragment skips parsing when this value is empty, and PublierHelper copies it into
        // signalement posts.
        PreferenceUtils.saveString("obser_value", "", mActivity);


        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);

        return view;
    }

    @Override
    public void onClick(View v) {
        // A transaction is begun on every click but is committed only in the yes and no branches.
        // Back and cancel leave it uncommitted.
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();

                break;
            case R.id.btn_cancel:
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean boo) {
                        // The copy happens only when the alert reports true and the application
                        // currently holds a publication being edited.
                        if (boo == true) {
                            Publications mPotinteresting = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();

                            if (mPotinteresting != null) {
                                // Deep copy of the edited publication through a parcel
                                Parcel parcelWrite = Parcel.obtain();
                                mPotinteresting.writeToParcel(parcelWrite, 0);
                                // The parcel must be rewound to position 0 after writing,
                                // otherwise createFromParcel would start reading at the end of the
                                // written data.
                                parcelWrite.setDataPosition(0);
                                publication = Publications.CREATOR.createFromParcel(parcelWrite);
                                parcelWrite.recycle();

                            }
                        }
                    }
                });
                break;
            case R.id.btn_oui:
                // The fragment is added rather than replaced, so this screen stays underneath. The
                // back-stack entry lets a back press return here.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.content_frame, CarteFragment.createInstance(publication, from), "CarteFragment").commit();

                break;
            case R.id.btn_non:
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.content_frame, SpecificationsFragment.createInstance(from), "SpecificationsFragment").commit();
                break;
        }
    }

}
