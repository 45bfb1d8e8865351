/*
 * Collects a burial place through two linked auto-complete fields. Typing three or more characters
 * in the commune field asks the server for communes. Picking one stores its id and loads that
 * commune's cemeteries into the second field, and picking a cemetery stores its id. The ids live
 * in communeId and cemeteryId: the text watchers reset them on every hand edit, while setFieldText
 * raises fillingFields so that text set from code keeps them and starts no search.
 * checkMandatoryField keeps the next flag and the button's selected state in step with the two
 * texts. On Next, locateCemetery builds a Cemetery, geocodes it off the main thread, stores it on
 * the profile and pushes step 3; back and cancel copy the snapshot taken in onCreate back into the
 * profile.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Cemetery;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Second step of creating or editing a deceased profile: the place of burial. The commune and then
 * one of its cemeteries are picked from the server's suggestions, the cemetery's address may be
 * added, and "Next" locates the cemetery so that step 3 opens its map there. A "from" value of 119
 * means editing an existing profile.
 */
public class CreateDefunStep2 extends DefunBaseFragment {

    /**
     * Packs the profile and the flow mode into the arguments, which onCreate reads whenever there
     * is no saved state.
     */
    public static CreateDefunStep2 getInstance(DefuntProfil profil, int from) {
        CreateDefunStep2 f = new CreateDefunStep2();
        Bundle args = new Bundle();
        args.putParcelable("profil", profil);
        args.putInt("from", from);
        f.setArguments(args);
        return f;
    }

    private View rootView;
    private TextView tv_commune, tv_cemetery, tv_cemetery_address;
    private PlaceAutoCompleteTextView commune_etxt, cemetery_etxt;
    private EditText cemetery_address_etxt;
    private RelativeLayout btnSuivant;
    private DefuntProfil profil, iniProfil;
    /**
     * Defaults to creation; onCreate overwrites it from the saved state or the arguments, falling
     * back to creation only when there are no arguments.
     */
    private int from = NPConstants.FROM_CREATE_PROFIL;
    /**
     * Server id of the commune picked from the suggestions. It is empty while the commune text is
     * typed or set from code, and an empty id stops cemetery searches.
     */
    private String communeId = "";
    /**
     * Id of the picked cemetery, or of the one stored in the profile's Cemetery object; empty
     * means the cemetery text was typed by hand, and locateCemetery then sends it with an empty
     * id.
     */
    private String cemeteryId = "";
    /**
     * Set while the text of a field is changed from code (the stored profile, a cleared
     * cemetery), so that it starts no new search.
     */
    private boolean fillingFields = false;
    /**
     * Holds checkMandatoryField's last result; the Next click does nothing while it is false.
     */
    private boolean next = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a profile changed here before re-creation is
        // kept instead of the one first passed in.
        if (savedInstanceState != null) {
            profil = savedInstanceState.getParcelable("profil");
            from = savedInstanceState.getInt("from");
        } else {
            profil = getArguments() != null ? (DefuntProfil) getArguments().getParcelable("profil") : null;
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_CREATE_PROFIL;
        }

        // Snapshot restored on back and cancel, which drops a cemetery picked here and not saved.
        if (profil != null) {
            if (iniProfil == null) {
                iniProfil = new DefuntProfil();
            }
            // The snapshot is also taken from a restored profile, so after re-creation back and
            // cancel return to the state at re-creation rather than at first entry.
            iniProfil.copy(profil);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("profil", profil);
        outState.putInt("from", from);
        // The ids are saved apart from the field texts because the text the fields restore on
        // their own runs the watchers, which clear the ids; onViewStateRestored puts them back.
        outState.putString("communeId", communeId);
        outState.putString("cemeteryId", cemeteryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored field texts clear the ids through the watchers, so they are set back here.
        if (savedInstanceState != null) {
            communeId = savedInstanceState.getString("communeId", "");
            cemeteryId = savedInstanceState.getString("cemeteryId", "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_defun_step2, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tv_commune = (TextView) rootView.findViewById(R.id.tv_commune);
        tv_cemetery = (TextView) rootView.findViewById(R.id.tv_cemetery);
        tv_cemetery_address = (TextView) rootView.findViewById(R.id.tv_cemetery_address);
        commune_etxt = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.commune_etxt);
        cemetery_etxt = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.cemetery_etxt);
        cemetery_address_etxt = (EditText) rootView.findViewById(R.id.cemetery_address_etxt);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        // The drop-down may open from the first character; the commune request itself still waits
        // for three characters in the watcher below.
        commune_etxt.setThreshold(1);
        cemetery_etxt.setThreshold(1);

        commune_etxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isPerformingCompletion is true while a picked suggestion replaces the text, so
                // picking does not clear the id that the item click is about to set, nor fire a
                // fresh search.
                if (fillingFields || commune_etxt.isPerformingCompletion()) {
                    return;
                }
                // A commune typed again no longer matches the picked one, nor its cemetery.
                communeId = "";
                cemeteryId = "";
                // Example: "Ly" sends nothing and "Lyo" queries communes with q=Lyo; offline, no
                // request is made and no toast is shown.
                if (s.toString().trim().length() >= 3 && ConnectivityUtils.isConnected(mActivity)) {
                    new SuggestionTask(commune_etxt, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, including those made through setFieldText, because
                // fillingFields is only checked in onTextChanged.
                checkMandatoryField();
            }
        });

        cemetery_etxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (fillingFields || cemetery_etxt.isPerformingCompletion()) {
                    return;
                }
                // Any hand edit forgets the picked cemetery, even while a commune stays picked.
                cemeteryId = "";
                // Cemeteries are looked up inside the picked commune only.
                if (!TextUtils.isEmpty(communeId) && ConnectivityUtils.isConnected(mActivity)) {
                    // Unlike communes there is no minimum length: each keystroke, even one that
                    // empties the field, queries with the current text.
                    new SuggestionTask(cemetery_etxt, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkMandatoryField();
            }
        });

        commune_etxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                // The "_id" key comes from the maps that DataParseUtils.parseCity builds for the
                // suggestions.
                communeId = item.get("_id");
                // The old cemetery belongs to the previous commune. It is cleared through
                // setFieldText so the watcher stays silent, and the explicit request below, with
                // an empty query, then lists the new commune's cemeteries once.
                setFieldText(cemetery_etxt, "");
                cemeteryId = "";
                checkMandatoryField();
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new SuggestionTask(cemetery_etxt, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            }
        });

        cemetery_etxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                // The completion has already written the cemetery's name into the field, so only
                // the id is kept here.
                cemeteryId = item.get("_id");
                hideKeyboard();
                checkMandatoryField();
            }
        });

        btnSuivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // next is recomputed on every text change and on resume, so an empty field cannot
                // get through.
                if (!next) return;
                locateCemetery();
            }
        });

        // Runs after the watchers are attached; setFieldText keeps them from searching, while
        // afterTextChanged still updates Next.
        if (profil != null) {
            display();
        }

        // The second argument is true only in the update flow.
        handleHeaderBotton(rootView, from == NPConstants.FROM_UPDATE_PROFIL);
        setupViews(rootView, roboto_condensed);
        tv_commune.setTypeface(roboto_regular);
        tv_cemetery.setTypeface(roboto_regular);
        tv_cemetery_address.setTypeface(roboto_regular);
        commune_etxt.setTypeface(roboto_medium);
        cemetery_etxt.setTypeface(roboto_medium);
        cemetery_address_etxt.setTypeface(roboto_medium);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps next and the button in step with the texts whenever the screen resumes.
        checkMandatoryField();
    }

    /**
     * Shows the cemetery already chosen: the one picked in this flow, otherwise the one stored
     * with the profile.
     */
    private void display() {
        // Only the first branch restores an id, and neither branch restores communeId. The
        // cemetery field therefore offers no suggestions until a commune is picked again, and a
        // cemetery kept from the profile's text fields is sent with an empty id.
        Cemetery cemetery = profil.getCemeteryObject();
        if (cemetery != null) {
            setFieldText(commune_etxt, cemetery.city);
            setFieldText(cemetery_etxt, cemetery.name);
            // The address field has no watcher, so a plain setText is enough.
            cemetery_address_etxt.setText(cemetery.address);
            cemeteryId = cemetery.id;
        } else {
            setFieldText(commune_etxt, profil.getDeathCity());
            setFieldText(cemetery_etxt, profil.getCemetery());
            cemetery_address_etxt.setText(profil.getCemeteryAddress());
        }
    }

    /**
     * setText calls the watchers synchronously, so the flag only needs to be up for the duration
     * of this call; afterTextChanged still runs and refreshes Next.
     */
    private void setFieldText(PlaceAutoCompleteTextView field, String text) {
        fillingFields = true;
        field.setText(text);
        fillingFields = false;
    }

    /**
     * Next is possible once both the commune and the cemetery are filled in.
     */
    public void checkMandatoryField() {
        // Only texts are checked, not ids, so a hand-typed commune and cemetery are enough to go
        // on. Example: commune "Lyon" and a cemetery of "  " give false once trimmed.
        next = !TextUtils.isEmpty(commune_etxt.getText().toString().trim())
                && !TextUtils.isEmpty(cemetery_etxt.getText().toString().trim());
        btnSuivant.setSelected(next);
    }

    /**
     * Geocodes the cemetery, stores it with the profile and opens step 3. A cemetery that cannot
     * be located keeps empty coordinates, and step 3 then starts from the device position.
     */
    private void locateCemetery() {
        hideKeyboard();
        final Cemetery cemetery = new Cemetery();
        cemetery.id = cemeteryId;
        cemetery.name = cemetery_etxt.getText().toString().trim();
        cemetery.city = commune_etxt.getText().toString().trim();
        cemetery.address = cemetery_address_etxt.getText().toString().trim();
        // The coordinates start empty and are filled only when geocoding returns a position.
        cemetery.lat = "";
        cemetery.lon = "";

        // Checked after the Cemetery is built but before anything is stored, so offline the
        // profile is left unchanged and step 3 does not open.
        if (!ConnectivityUtils.isConnected(mActivity)) {
            showToastNoNetwork();
            return;
        }

        // Example: name "Nord", an empty address and city "Lyon" give "Nord  Lyon", so an empty
        // address leaves a double space inside the query.
        String location = cemetery.name + " " + cemetery.address + " " + cemetery.city;
        try {
            // If encoding throws, the unencoded text is passed on as the location.
            location = URLEncoder.encode(location.trim(), "utf-8");
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
        showProgressDialog(true);
        new GetGeoFromAddressTask(location, mActivity, new GetGeoFromAddressTask.GetListener() {
            @Override
            public void finish(LatLng pos) {
                // The answer can arrive after the user has left the screen; without this check the
                // dialog and the transaction would act on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                showProgressDialog(false);
                // A null position means no place was found; the cemetery is still stored, with
                // empty coordinates.
                if (pos != null) {
                    cemetery.lat = String.valueOf(pos.latitude);
                    cemetery.lon = String.valueOf(pos.longitude);
                }
                // A new profile is created when step 2 was opened without one.
                if (profil == null) {
                    profil = new DefuntProfil();
                }
                profil.setCemeteryObject(cemetery);

                FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                CreateDefunStep3 frag = CreateDefunStep3.getInstance(profil, from);
                fragTransaction.addToBackStack(CreateDefunStep3.class.getSimpleName());
                // add rather than replace keeps this fragment under step 3, and the back stack
                // entry lets back return to it.
                fragTransaction.add(R.id.content_frame, frag, CreateDefunStep3.class.getSimpleName()).commit();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server for communes ("communes" answer) or for the cemeteries of the picked commune
     * ("cimetieres" answer), and shows them as the field's suggestions.
     */
    private class SuggestionTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
        private PlaceAutoCompleteTextView field;
        private boolean isCommune;
        private String commune;

        public SuggestionTask(PlaceAutoCompleteTextView field, boolean isCommune) {
            this.field = field;
            this.isCommune = isCommune;
            // The commune id is captured when the task is created, so a commune picked later does
            // not change a request already in flight.
            this.commune = communeId;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... text) {
            try {
                // text[0] is the field text; for cemeteries it may be empty, as after a commune
                // pick.
                String query = URLEncoder.encode(text[0], "utf-8");
                String url = isCommune ? "v2/user/search/communes?q=" + query
                        : "v2/user/search/cimetieres?commune=" + commune + "&q=" + query;
                WebResponse response = BaseWebService.getInstance().get(url);
                // Any other status, or an empty body, falls through to null, which onPostExecute
                // ignores, leaving the previous suggestions in place.
                if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                    JSONObject object = new JSONObject(response.content);
                    return isCommune ? DataParseUtils.parseCity(object) : DataParseUtils.parseCimentery(object);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Answers can arrive out of order; each one replaces the adapter, so the last to
            // finish decides what is shown.
            if (result == null || !isAdded()) {
                return;
            }
            // Each row shows a suggestion's "description" value; the item click reads "_id" from
            // the same map.
            SimpleAdapter adapter = new SimpleAdapter(mActivity, result, android.R.layout.simple_list_item_1,
                    new String[]{"description"}, new int[]{android.R.id.text1});
            field.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Only the focused field opens its list, so a late answer for a field the user has
            // left does not pop up.
            if (field.hasFocus() && result.size() > 0) {
                field.showDropDown();
            }
        }
    }

    @Override
    protected void onCancelClick() {
        super.onCancelClick();
        if (iniProfil != null) {
            if (profil == null) {
                profil = new DefuntProfil();
            }
            // Copies the snapshot into the profile, undoing any Cemetery set by locateCemetery
            // before the screen is left.
            profil.copy(iniProfil);
        }
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        if (iniProfil != null) {
            if (profil == null) {
                profil = new DefuntProfil();
            }
            // Same restore as on cancel, run after the base class has handled the back press.
            profil.copy(iniProfil);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hidden on leaving so the keyboard opened for the fields does not stay over the next
        // screen.
        hideKeyboard();
    }
}
