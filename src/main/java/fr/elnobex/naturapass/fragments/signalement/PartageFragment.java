/*
 * Asks whether the publication should be shared. "Yes" stacks ChoixPartageFragment with the
 * current publication. "No" acts only when there is no publication, which is the new-post flow. It
 * then removes "receivers" from the stored observation JSON, resets the share option to "0",
 * empties the stored group and hunt id lists, and opens ValidationFragment. Cancel follows the
 * same pattern as the other steps: after a confirmed alert, the field is replaced by a parcel copy
 * of the application's edit publication. The publication and `from` survive recreation through
 * saved state.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

import org.json.JSONObject;

public class PartageFragment extends BaseFragment implements View.OnClickListener {

    private Button btnNON;
    private Button btnOUI;
    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;

    private TextView tvLine1;
    private Publications publication;

    private int from = NPConstants.FROM_MUR;

    public static PartageFragment createInstance(Publications currentPublication, int from) {
        Bundle args = new Bundle();
        args.putParcelable("post", currentPublication);
        args.putInt("from", from);

        PartageFragment frag = new PartageFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a publication copied in by the cancel dialog is
        // kept.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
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
        View view = inflater.inflate(R.layout.partage, container, false);

        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);

        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);

        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);


        return view;
    }

    @Override
    public void onClick(View v) {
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
                        if (boo == true) {
                            Publications mPotinteresting = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();

                            if (mPotinteresting != null) {
                                // Deep copy of the edited publication through a parcel
                                Parcel parcelWrite = Parcel.obtain();
                                mPotinteresting.writeToParcel(parcelWrite, 0);
                                // Rewinds the parcel to position 0 before reading the copy back.
                                parcelWrite.setDataPosition(0);
                                publication = Publications.CREATOR.createFromParcel(parcelWrite);
                                parcelWrite.recycle();

                            }
                        }
                    }
                });
                break;
            case R.id.btn_oui:
                fragmentTransaction.addToBackStack(null);
                // Passes null as the second argument and keeps the same origin code.
                fragmentTransaction.add(R.id.content_frame, ChoixPartageFragment.getInstance(publication, null, from), "ChoixPartageFragment").commit();

                break;
            case R.id.btn_non:

                // The reset and navigation below run only when publication is null.
                if (publication == null) {
                    try {
                        // A null default plus the emptiness check means both a missing key and the
                        // empty string written by GeolocalisationFragment skip parsing. For
                        // example, {"observation":{"receivers":…,"x":…}} is saved back as
                        // {"observation":{"x":…}}. The preference is rewritten only when
                        // "receivers" was present.
                        String obSerValue = PreferenceUtils.getString("obser_value", null, mActivity);
                        if (!TextUtils.isEmpty(obSerValue)) {
                            JSONObject mJsonState = new JSONObject(obSerValue);
                            if (mJsonState.has("observation")) {
                                JSONObject observationObject = mJsonState.getJSONObject("observation");
                                if (observationObject.has("receivers")) {
                                    observationObject.remove("receivers");
                                    PreferenceUtils.saveString("obser_value", mJsonState.toString(), mActivity);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }

                    // "0" is also the share value PublierHelper falls back to when a publication
                    // has none.
                    PreferenceManager.setPublicationSettingShareOption("0", mActivity);

                    // With these empty strings, PublierHelper sends "[]" for groups and hunts in
                    // the JSON body and empty strings on media posts.
                    PreferenceUtils.saveString("publication_group_ids", "", mActivity);
                    PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
                    // Named entry, unlike the unnamed one in the yes branch, so this transaction
                    // can be located by name on the back stack.
                    fragmentTransaction.addToBackStack("ValidationFragment");
                    fragmentTransaction.add(R.id.content_frame, ValidationFragment.createInstance(null, from), "ValidationFragment").commit();

                }

                break;
        }
    }

}
