/*
 * Third screen of the hunt-creation flow: it reads the values gathered by earlier screens from its
 * arguments and shows one continue control. Tapping that control copies the same values, plus the
 * parcelled lounge object, into a new CreateChasseFragmentStep4 stacked over content_frame. The
 * inherited loungeID is taken from that object and switches the header into its existing-entry
 * mode when positive. onResume re-shows the action bar each time the screen returns.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;

public class CreateChasseFragmentStep3 extends CreateChasseBaseFragment {

    private View rootView;
    private TextView title_tv;
    private RelativeLayout layout_publier;

    /**
     * These defaults hold only when no arguments bundle is set; otherwise each getInt below
     * without a fallback gives 0 for a missing key, and each getString gives null.
     */
    private int access = 2;
    private String name = "";
    private String description = "";
    private String photo = "";

    private String meetDate = "";
    private String endDate = "";

    private int allow_add_pub = 1;
    private int allow_show_pub = 1;

    private int allow_add_discussion = 1;
    private int allow_show_discussion = 1;


    /**
     * Stays FROM_GROUP when the key is absent, because the read below passes it as the fallback.
     */
    private int from = NPConstants.FROM_GROUP;

    /**
     * The reads from arguments must come before handleHeaderBotton, because the header mode
     * depends on the loungeID set here.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_step3_layout, null);

        title_tv = rootView.findViewById(R.id.title_tv);
        layout_publier = rootView.findViewById(R.id.layout_continue);
        // The selected state lets any state-dependent background on the continue control show it
        // as active.
        layout_publier.setSelected(true);
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStep4();
            }
        });

        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            access = getArguments().getInt("access");

            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");
            from = getArguments().getInt("from", NPConstants.FROM_GROUP);
            allow_add_pub = getArguments().getInt("allow_add_pub");
            allow_show_pub = getArguments().getInt("allow_show_pub");

            allow_add_discussion = getArguments().getInt("allow_add_discussion");
            allow_show_discussion = getArguments().getInt("allow_show_discussion");

            // loungeObject and loungeID are inherited; loungeID is only overwritten when the
            // object is present, so otherwise it keeps its inherited value.
            loungeObject = getArguments().getParcelable("chasseObject");

            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
            }
        }

        // True only for a positive id; for example a parcelled lounge with id 12 gives true, and
        // no object leaves loungeID unchanged.
        handleHeaderBotton(rootView, loungeID > 0);

        setupViews(rootView, true);

        title_tv.setTypeface(roboto_bold);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Run in onResume rather than onCreateView so the toolbar is restored when the user comes
        // back here from a later screen.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    /**
     * Writes the same keys onCreateView reads, so the next screen can read them the same way; the
     * values are passed on unchanged.
     */
    private void showStep4() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        bundle.putInt("access", access);

        bundle.putString("meetingDate", meetDate);
        bundle.putString("endDate", endDate);

        bundle.putInt("allow_add_pub", allow_add_pub);
        bundle.putInt("allow_show_pub", allow_show_pub);

        bundle.putInt("allow_add_discussion", allow_add_discussion);
        bundle.putInt("allow_show_discussion", allow_show_discussion);

        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putInt("from", from);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep4 createChasseFragment = new CreateChasseFragmentStep4();
        createChasseFragment.setArguments(bundle);
        // add rather than replace keeps this fragment under the new one, and addToBackStack lets
        // Back return here with its state.
        fragmentTransaction.add(R.id.content_frame, createChasseFragment, "CreateChasseFragmentStep4");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
