/*
 * Shows a yes/no question inside a publication flow and routes to the next screen. "Oui" adds
 * SelectFavoriteFragment on top of this one, and "non" adds LegendeFragment; both receive the same
 * origin code held in `from`. That code is read in onCreate, from saved state first and otherwise
 * from the arguments written by getInstance. It is saved again in onSaveInstanceState, so it
 * survives recreation. Building the view also resets the "obser_value" preference to an empty
 * string.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class UseFavoriteQuestionFragment extends BaseFragment implements View.OnClickListener {

    private Button btnNON;
    private Button btnOUI;
    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private TextView tvLine1;
    /**
     * Fallback origin code, used when neither saved state nor arguments carry a "from" entry.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Stores the origin under the "from" key. onCreate reads the same key, so the two must stay in
     * step.
     */
    public static UseFavoriteQuestionFragment getInstance(int cameFrom) {
        Bundle bundle = new Bundle();
        bundle.putInt("from", cameFrom);
        UseFavoriteQuestionFragment fragment = new UseFavoriteQuestionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the value written by
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            from = (getArguments() != null) ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_question_layout, container, false);
        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Overwrites the stored "obser_value" with an empty string every time this view is
        // inflated.
        PreferenceUtils.saveString("obser_value", "", mActivity);
        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A transaction is opened for every click, but it is only committed in the "oui" and "non"
        // cases.
        FragmentManager fragMgr = mActivity.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        switch (v.getId()) {
            case R.id.btn_oui:
                // The next screen is added rather than replaced, so this fragment stays underneath
                // and Back pops to it.
                fragTrans.addToBackStack(null);
                fragTrans.add(R.id.content_frame, SelectFavoriteFragment.getInstance(from), "SelectFavoriteFragment").commit();
                break;
            case R.id.btn_non:
                fragTrans.addToBackStack(null);
                // LegendeFragment gets null for its first two arguments and only the origin code.
                fragTrans.add(R.id.content_frame, LegendeFragment.getInstance(null, null, from), "LegendeFragment").commit();
                break;
            case R.id.btn_cancel:
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean continuePublication) {

                    }
                });
                break;
            case R.id.btn_back:
                onBackPress();
                break;

            default:
                break;
        }
    }

}
