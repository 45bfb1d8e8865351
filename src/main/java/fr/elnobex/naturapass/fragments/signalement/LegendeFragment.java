/*
 * Edits the caption (legend) of a publication and shows a live count of characters left under a
 * fixed limit. The confirm button behaves three ways depending on which object the fragment was
 * given. With an existing publication, it sends a legend update in the background and, on success,
 * pops back to the edit list and clears the application's publication state. With a favorite, it
 * writes the caption into the favorite, raises a preference flag and goes back. With neither, it
 * stores the caption on the application's draft publication and opens ColorSelectFragment.
 * Arguments and saved state share the keys "from", "post" and "favorite".
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.Locale;

public class LegendeFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private RelativeLayout btnSuivant;

    private EditText etLegende;
    /**
     * Read only by the counter text. For example, typing 5 characters shows "(8)".
     */
    private final int maxLengthofEditText = 13;

    private TextView tvCount;
    private TextView tvLine1;

    private TextView txt_btn_suivant;

    private Publications mEditPublication;

    private PublicationFavorite publicationFavorite;

    private int from = NPConstants.FROM_MUR;

    /**
     * Either object may be null. Passing neither selects the draft flow in onClick.
     */
    public static LegendeFragment getInstance(Publications editPublication, PublicationFavorite publicationFavorite, int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("favorite", publicationFavorite);
        args.putParcelable("post", editPublication);
        LegendeFragment frag = new LegendeFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, so a publication replaced by the cancel
        // dialog is kept across recreation.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            mEditPublication = savedInstanceState.getParcelable("post");
            publicationFavorite = savedInstanceState.getParcelable("favorite");

        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            mEditPublication = getArguments() != null ? getArguments().<Publications>getParcelable("post") : null;
            publicationFavorite = getArguments() != null ? getArguments().<PublicationFavorite>getParcelable("favorite") : null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        outState.putParcelable("post", mEditPublication);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legende_carte, container, false);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);

        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);

        etLegende = (EditText) view.findViewById(R.id.edit_legende);

        tvCount = (TextView) view.findViewById(R.id.text_count);

        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        setupViews(view, true);

        tvLine1.setTypeface(helevita_bold);

        // The edit publication is checked first, so if both objects are present its legend is
        // shown. In both cases the button label becomes the "valider" string in upper case under
        // the default locale. With neither object, the layout's own label stays.
        if (mEditPublication != null) {
            etLegende.setText(mEditPublication.getLegend());
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        } else if (publicationFavorite != null) {
            etLegende.setText(publicationFavorite.legend);
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }

        // The watcher is attached after the prefilled text is set, so the counter first updates on
        // the user's first edit, not on the initial text.
        etLegende.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.toString().length();
                tvCount.setText("(" + (maxLengthofEditText - len) + ")");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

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
                // The copy runs whatever value the alert reports, as long as the application holds
                // a publication being edited.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean bool) {
                        Publications mPotinteresting = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                        if (mPotinteresting != null) {
                            // Deep copy of the edited publication through a parcel
                            Parcel parcelWrite = Parcel.obtain();
                            mPotinteresting.writeToParcel(parcelWrite, 0);
                            // Rewinds the parcel so the read starts at the first written byte.
                            parcelWrite.setDataPosition(0);
                            mEditPublication = Publications.CREATOR.createFromParcel(parcelWrite);
                            parcelWrite.recycle();

                        }
                    }
                });
                break;

            case R.id.btn_suivant:
                // The trimmed caption is used in all three modes.
                final String edit_etat = etLegende.getText().toString().trim();
                if (mEditPublication != null) {
                    mEditPublication.setLegend(edit_etat);
                    // The update is sent with TYPE_LEGEND. Its callback acts only when the result
                    // flag is true, and then shows the edit confirmation alert.
                    UpdatePublicationDoInBackground update = new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
                        @Override
                        public void finish(boolean boo, Publications publication) {
                            if (boo) {
                                showAlertEditPublication(new AlertListener() {
                                    @Override
                                    public void finish(boolean bool) {
                                        // Pops from the top entry down to popIndex inclusive. For
                                        // example, with 5 entries and popIndex 2, i takes 4, 3 and
                                        // 2, giving three pops.
                                        int popIndex = getIndex("EditListFragment");

                                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= popIndex; --i) {

                                            fragmentManager.popBackStack();

                                        }
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                    }
                                });
                            }
                        }
                    }, UpdatePublicationDoInBackground.TYPE_LEGEND);
                    // Runs on the thread-pool executor instead of AsyncTask's default serial
                    // executor, so it does not queue behind other tasks.
                    update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Draft mode expects the application to already hold a publication.
                    Publications savedPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                    // Without a draft in the application, the caption is not stored anywhere, yet
                    // navigation below still proceeds.
                    if (savedPublications != null) {
                        savedPublications.setLegend(edit_etat);
                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(savedPublications);
                    }
                    if (publicationFavorite == null) {

                        fragmentTransaction.addToBackStack(null);
                        // Starts the draft's next step with no publication or favorite, keeping
                        // the same origin code.
                        fragmentTransaction.add(R.id.content_frame, ColorSelectFragment.getInstance(null, null, from), "ColorSelectFragment").commit();
                    } else {
                        // Mutates the favorite object this fragment holds and records the change
                        // in the "fav_legende_change" preference before going back.
                        publicationFavorite.legend = edit_etat;
                        PreferenceUtils.saveBoolean("fav_legende_change", true, mActivity);
                        onBackPress();
                    }
                }


                break;
        }
    }

    /**
     * Not a framework callback. It runs only when a caller forwards touch events to it. When
     * Utils.outSite returns true for the event and the caption field, the keyboard is hidden and
     * focus is cleared.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (Utils.outSite(ev, etLegende)) {
            InputMethodManager inputManager = (InputMethodManager)
                    mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (etLegende != null) {
                inputManager.hideSoftInputFromWindow(etLegende.getWindowToken(), 0);
                etLegende.clearFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground and restores the visible action bar and the "mur"
        // toolbar background and title.
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
    }
}
