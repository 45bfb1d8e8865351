/*
 * Handles the last step of a publication flow, holding the Publications object and origin code
 * taken from saved state or from createInstance's arguments. "Suivant" and "do another" both pass
 * a publication object from PublierHelper to savePendingPost. They then show a
 * connectivity-dependent message and navigate away. Share and add-to-favoris instead stack a
 * further fragment on top. The offline flag is set when the view is built and can only be cleared
 * on a click, never set again.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.graphics.Typeface;
import android.os.Bundle;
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
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class ValidationFragment extends BaseFragment implements View.OnClickListener {

    private Button btnAddToFavoris;
    private RelativeLayout btnSuivant;
    private RelativeLayout btnDoAnother;
    private RelativeLayout btnShare;
    private TextView tvLine1, tv_line_2;
    private TextView tvAnother;
    private TextView tvShare;
    private Publications publication;
    /**
     * isOfflineMode starts each view build as true and becomes false once a connectivity check
     * succeeds. Nothing after onCreateView turns it back to true.
     */
    private boolean isCahcedPending = false, isOfflineMode;
    private TextView tvReturn;
    private TextView message_tv;

    private int from = NPConstants.FROM_MUR;

    /**
     * Writes the publication under "post" and the origin under "from", the same keys onCreate and
     * onSaveInstanceState use.
     */
    public static ValidationFragment createInstance(Publications publication, int cameFrom) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", publication);
        bundle.putInt("from", cameFrom);
        ValidationFragment fragment = new ValidationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority. Without it, missing arguments leave publication null and
        // from at FROM_MUR.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            publication = (getArguments() != null) ? (Publications) getArguments().getParcelable("post") : null;
            from = (getArguments() != null) ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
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
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        View view = inflater.inflate(R.layout.validation, container, false);

        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        tv_line_2 = (TextView) view.findViewById(R.id.tv_line_2);
        btnAddToFavoris = (Button) view.findViewById(R.id.add_to_favoris);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        btnDoAnother = (RelativeLayout) view.findViewById(R.id.btn_do_another);
        btnShare = (RelativeLayout) view.findViewById(R.id.btn_share);
        tvAnother = (TextView) view.findViewById(R.id.tv_doanother);
        tvShare = (TextView) view.findViewById(R.id.tv_share);
        tvReturn = (TextView) view.findViewById(R.id.tv_return);
        message_tv = (TextView) view.findViewById(R.id.message_tv);

        btnAddToFavoris.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        btnDoAnother.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        Logger.i("ValidationFragment", "from = " + from);
        setupViews(view, true);

        // Builds the condensed typeface from assets only when the inherited field is still null,
        // so later views reuse it.
        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }
        tvAnother.setTypeface(roboto_condensed);
        tvShare.setTypeface(roboto_condensed);
        tvReturn.setTypeface(roboto_condensed);

        tvLine1.setTypeface(helevita_bold);
        // Example: offline while inflating gives true, and online gives false.
        isOfflineMode = true;
        if (InternetConnection.isConnected(mActivity)) {
            isOfflineMode = false;
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragMgr = mActivity.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();

        // When neither the arguments nor the saved state supplied a publication, the
        // application-wide one is used instead.
        if (publication == null) {
            publication = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
        }

        // Only clears the flag. Offline at inflate and online at click gives false and the upload
        // message. Online at inflate and offline at click stays false, so the upload message is
        // still shown.
        if (InternetConnection.isConnected(mActivity)) {
            isOfflineMode = false;
        }

        switch (v.getId()) {
            case R.id.btn_suivant:
                // The pending post is saved before the message is set and before navigating to the
                // dashboard.
                savePendingPost(PublierHelper.createPublicationObject(mActivity, publication));
                if (isOfflineMode) {
                    message_tv.setText(R.string.publish_without_network);
                } else {
                    message_tv.setText(R.string.upload_in_progress_alert);
                }
                mActivity.returnToDashboard();
                break;
            case R.id.btn_do_another:
                // The same save-then-message sequence as "suivant", but it navigates with
                // returnToLevel(2) instead of the dashboard.
                savePendingPost(PublierHelper.createPublicationObject(mActivity, publication));

                if (isOfflineMode) {
                    message_tv.setText(R.string.publish_without_network);
                } else {
                    message_tv.setText(R.string.upload_in_progress_alert);
                }
                mActivity.returnToLevel(2);
                break;
            case R.id.btn_share:
                fragTrans.addToBackStack(null);
                // ChoixPartageFragment receives null for its first two arguments and only the
                // origin code.
                fragTrans.add(R.id.content_frame, ChoixPartageFragment.getInstance(null, null, from), "ChoixPartageFragment").commit();
                break;
            case R.id.add_to_favoris:
                // Unlike the share entry, this back stack entry is named, so it can be popped by
                // that name.
                fragTrans.addToBackStack("AjoutFavorisFragment");
                // Passes the publication resolved above, which may be the application-wide
                // fallback.
                fragTrans.add(R.id.content_frame, AjoutFavorisFragment.createInstance(publication, from), "AjoutFavorisFragment").commit();
                break;

            default:
                break;
        }
    }

}
