/*
 * Third step of a waste report: the user picks one of three volume icons, ticks waste types from a
 * list read out of a raw JSON resource, and types a comment. The fragment is built either from an
 * existing Publications (edit mode) or from map coordinates (new report), and whether pub is null
 * decides what Next does. On Next, saveObservationData writes the choices as JSON under the
 * "obser_value" preference. A new report then opens PublierFragment, while an edit sends the
 * publication through UpdatePublicationDoInBackground and then unwinds the back stack. The fields
 * selected, types and typePresent are shared by the click handlers, the list adapter and the JSON
 * builder.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TypeDechetPresent;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link SignalStep3Fragment#getInstance} factory method to
 * create an instance of this fragment.
 */
public class SignalStep3Fragment extends BaseFragment implements View.OnClickListener {

    private final String TAG = getClass().getName();

    private RelativeLayout next, cancel, rl_type_waste;
    private TextView tvNext, tvCancel, tv_type_waste_value, estimate_volume, tv_type_waste, tv_comment;
    private ImageView bag, car, truck, arrow;
    private EditText etComment;

    private Publications pub;
    private String metaDataLatitude, metaDataLongitude;

    private OnFragmentInteractionListener mListener;
    private ExpandableHeightListView listview;
    /**
     * Screen the flow was started from; read from the arguments or saved state and passed on to
     * PublierFragment.
     */
    private int from = NPConstants.FROM_MUR;
    private String comment = "";
    /**
     * Chosen volume: 1 bag, 2 car, 3 truck; starts at 3 and is written as the volume value in the
     * observation JSON.
     */
    private int selected = 3;
    private TextView spType;
    /**
     * Text of the chosen waste types, either joined by saveTypes or taken whole from the type
     * dialog; Next refuses to go on while it is empty or still reads "Liste de type".
     */
    private String typePresent = "";
    /**
     * Types loaded by initSpinnerData; the adapter, saveTypes and saveObservationData all read the
     * same objects, so their selected flags hold the user's choice.
     */
    private List<TypeDechetPresent> types = new ArrayList<>();
    private TypeAdapter adapter;
    /**
     * Whether the type list is expanded; flipped by taps on rl_type_waste.
     */
    private boolean isShow = false;

    /**
     * Factory method
     *
     * @param pub
     * @param from
     * @return newInstance
     */
    public static SignalStep3Fragment getInstance(Publications pub, int from) {
        // Edit mode: the publication travels under "post", and onCreate takes the coordinates from
        // it.
        SignalStep3Fragment fragment = new SignalStep3Fragment();
        Bundle args = new Bundle();
        args.putParcelable("post", pub);
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method
     *
     * @param lat
     * @param lng
     * @param from
     * @return newInstance
     */
    public static SignalStep3Fragment getInstance(double lat, double lng, int from) {
        // New report: coordinates are stored as doubles under MAP_LAT and MAP_LNG and turned into
        // strings in onCreate, since no publication exists yet.
        Bundle args = new Bundle();
        args.putDouble("MAP_LAT", lat);
        args.putDouble("MAP_LNG", lng);
        args.putInt("from", from);
        SignalStep3Fragment fragment = new SignalStep3Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pan the window rather than resize it when the soft keyboard opens for the comment field.
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (savedInstanceState != null) {
            // Restored state is read back from the "post" and "from" values written in
            // onSaveInstanceState.
            pub = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            // On first creation the arguments supply both values; with no arguments pub stays null
            // and from falls back to FROM_MUR.
            pub = getArguments() != null ? getArguments().<Publications>getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
        // A publication's own coordinates take precedence over any map coordinates in the
        // arguments.
        if (pub != null) {
            metaDataLatitude = pub.getLati();
            metaDataLongitude = pub.getLongi();
        } else if (getArguments() != null) {
            // -100000 is the default for a missing key; no real latitude or longitude can equal
            // it, so the string field stays null when the key is absent. Example: 48.85 becomes
            // "48.85".
            double la = getArguments().getDouble("MAP_LAT", -100000);
            if (la != -100000) {
                metaDataLatitude = la + "";
            }
            double lo = getArguments().getDouble("MAP_LNG", -100000);
            if (lo != -100000) {
                metaDataLongitude = lo + "";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only pub and from are kept; the map coordinates come back from the arguments, which
        // survive recreation.
        outState.putParcelable("post", pub);
        outState.putInt("from", from);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signal_step3, container, false);

        spType = (TextView) view.findViewById(R.id.spinner_type);
        etComment = (EditText) view.findViewById(R.id.et_comment);

        cancel = (RelativeLayout) view.findViewById(R.id.cancel);
        next = (RelativeLayout) view.findViewById(R.id.next);

        tvNext = (TextView) view.findViewById(R.id.tv_next);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_type_waste_value = (TextView) view.findViewById(R.id.tv_type_waste_value);

        bag = (ImageView) view.findViewById(R.id.bag);
        car = (ImageView) view.findViewById(R.id.car);
        truck = (ImageView) view.findViewById(R.id.truck);
        arrow = (ImageView) view.findViewById(R.id.arrow);

        estimate_volume = (TextView) view.findViewById(R.id.estimate_volume);
        tv_type_waste = (TextView) view.findViewById(R.id.tv_type_waste);
        tv_comment = (TextView) view.findViewById(R.id.tv_comment);

        listview = (ExpandableHeightListView) view.findViewById(R.id.lst_type);
        rl_type_waste = (RelativeLayout) view.findViewById(R.id.rl_type_waste);

        // The type list starts collapsed with the right arrow, matching isShow being false.
        listview.setVisibility(View.GONE);
        listview.setExpanded(true);
        isShow = false;
        arrow.setImageResource(R.drawable.fav_ic_arrow_right);

        // Fills types before the adapter is attached, so the first layout shows every entry.
        initSpinnerData();

        adapter = new TypeAdapter();
        listview.setAdapter(adapter);

        bag.setOnClickListener(this);
        car.setOnClickListener(this);
        truck.setOnClickListener(this);
        rl_type_waste.setOnClickListener(this);

        // Highlights the truck as the default volume; when selected is already 3, selectVolume
        // returns at once and leaves the images as the layout set them.
        selectVolume(3);

        // The inherited condensed typeface is created from assets only when it is still null, so
        // it is loaded once and then reused.
        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }
        setupViews(view, roboto_condensed);
        estimate_volume.setTypeface(roboto_medium);
        tv_type_waste.setTypeface(roboto_medium);
        tv_comment.setTypeface(roboto_medium);

        cancel.setOnClickListener(this);
        next.setOnClickListener(this);

        spType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is given the same types list; its result replaces typePresent
                // wholesale and is shown in spType, not in tv_type_waste_value.
                new SelectTypeDeDechetDialog(mActivity, types, new SelectTypeDeDechetDialog.SelectTypeDechetListener() {
                    @Override
                    public void onValidate(String content) {
                        typePresent = content;
                        spType.setText(typePresent);
                    }
                }).show();
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Rebuilds typePresent from the selected flags in list order, joined with ", ", and shows it.
     * Example: A and C ticked gives "A, C"; nothing ticked gives "", which blocks Next.
     */
    private void saveTypes() {
        typePresent = "";
        for (int i = 0; i < types.size() ; i++) {
            TypeDechetPresent type = types.get(i);
            if (type.isSelected()) {
                if (TextUtils.isEmpty(typePresent)) {
                    typePresent = type.getName();
                } else {
                    typePresent += ", " + type.getName();
                }
            }
        }
        tv_type_waste_value.setText(typePresent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cancel:
                onBackPress();
                break;
            case R.id.next:
                // Both the empty string and the placeholder text count as no type chosen.
                if (TextUtils.isEmpty(typePresent) || typePresent.equalsIgnoreCase("Liste de type")) {
                    showToast(R.string.missing_type_present);
                    return;
                }

                if (selected == 0) {
                    showToast(R.string.missing_volume);
                    return;
                }
                comment = etComment.getText().toString();

                // A null pub means a new report, so the data goes into the application-wide draft
                // Publications instead of an update request.
                if (pub == null) {

                    // Reuses the draft publication held by the application, creating one if none
                    // exists yet, and marks it with share "3" before storing it back.
                    Publications obser = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                    if (obser == null)
                        obser = new Publications();
                    obser.setShare("3");
                    // Stores the volume, types and comment as JSON under "obser_value" before
                    // PublierFragment is shown.
                    saveObservationData();
                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(obser);

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    // add keeps this fragment under the new one, and addToBackStack lets Back
                    // return to it with its choices intact.
                    transaction.add(R.id.content_frame, PublierFragment.getInstance(null, from, 0), "PublierFragment").commit();

                    // The GROUP_HUNT cache is refreshed in the background only when a network is
                    // available; offline the refresh is skipped.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.GROUP_HUNT, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                } else {

                    // The observation JSON is saved before the update task starts, as in the
                    // new-report path.
                    saveObservationData();

                    // Sends the edited publication in the background with TYPE_CONTENT; nothing
                    // follows a failure, and a success shows a confirmation alert.
                    UpdatePublicationDoInBackground update = new UpdatePublicationDoInBackground(mActivity, pub, new UpdatePublicationDoInBackground.UpdateListener() {
                        @Override
                        public void finish(boolean isSuccess, Publications post) {
                            if (isSuccess) {
                                showAlertEditPublication(new AlertListener() {
                                    @Override
                                    public void finish(boolean yes) {

                                        // Pops every entry from the top down to the index getIndex
                                        // gives for "EditListFragment", inclusive, then clears the
                                        // application's edit state. Example: 5 entries and index 2
                                        // pop entries 4, 3 and 2, leaving two.
                                        int index = getIndex("EditListFragment");
                                        FragmentManager fm = mActivity.getSupportFragmentManager();
                                        for (int i = fm.getBackStackEntryCount() - 1; i >= index; --i) {
                                            fm.popBackStack();
                                        }

                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);

                                    }
                                });

                            }
                        }
                    }, UpdatePublicationDoInBackground.TYPE_CONTENT);
                    update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.rl_type_waste:
                // Toggles the type list and keeps the arrow in step with it: right when collapsed,
                // down when shown.
                if (isShow) {
                    isShow = false;
                    listview.setVisibility(View.GONE);
                    arrow.setImageResource(R.drawable.fav_ic_arrow_right);

                } else {
                    isShow = true;
                    listview.setVisibility(View.VISIBLE);
                    arrow.setImageResource(R.drawable.fav_ic_arrow_down);
                }
                break;
            case R.id.bag:
                selectVolume(1);
                break;
            case R.id.car:
                selectVolume(2);
                break;
            case R.id.truck:
                selectVolume(3);
                break;
        }

    }

    /**
     * Moves the green highlight from the old volume icon to the new one: the old one is set grey,
     * the new one green, then selected is updated. Choosing the current value returns early; a
     * state outside 1 to 3 greys the old icon and lights none.
     */
    private void selectVolume(int state) {
        if (state == selected)
            return;

        switch (selected) {
            case 1:
                bag.setImageResource(R.drawable.gray_bag);
                break;
            case 2:
                car.setImageResource(R.drawable.car_grey);
                break;
            case 3:
                truck.setImageResource(R.drawable.grey_truck);
                break;

        }

        switch (state) {
            case 1:
                bag.setImageResource(R.drawable.green_bag);
                break;
            case 2:
                car.setImageResource(R.drawable.car_green);
                break;
            case 3:
                truck.setImageResource(R.drawable.green_truck);
                break;
        }

        selected = state;

    }

    /**
     * Builds {"observation":{"category":832,"specific":0,"attachments":[...]}} and stores its text
     * under "obser_value". Attachments hold the volume, one entry per ticked type and the trimmed
     * comment, each as a label id and a value. Example: volume 2, types A and B, comment " tas "
     * gives four attachments: 2, "A", "B", "tas".
     */
    private void saveObservationData() {

        try {
            JSONObject body = new JSONObject();
            body.put("category", 832);
            body.put("specific", 0);

            JSONArray attrs = new JSONArray();

            JSONObject estimatedVolume = new JSONObject();
            estimatedVolume.put("label", 435);
            estimatedVolume.put("value", selected);
            attrs.put(estimatedVolume);

            for (int i = 0; i < types.size(); i++) {
                TypeDechetPresent type = types.get(i);
                if (type.isSelected()) {
                    JSONObject typeFeature = new JSONObject();
                    typeFeature.put("label", 436);
                    typeFeature.put("value", type.getName());
                    attrs.put(typeFeature);
                }
            }

            JSONObject comments = new JSONObject();
            comments.put("label", 437);
            comments.put("value", etComment.getText().toString().trim());
            attrs.put(comments);

            body.put("attachments", attrs);

            JSONObject finalObj = new JSONObject();
            finalObj.put("observation", body);
            PreferenceUtils.saveString("obser_value", finalObj.toString(), mActivity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initSpinnerData() {

        try {

            // The raw resource holds a "contents" array of objects, each with "name" and "id".
            String jsonDataLoaded = Utils.loadJsonFromResource(mActivity, R.raw.type_de_dechets);

            JSONObject json = new JSONObject(jsonDataLoaded);
            JSONArray array = json.getJSONArray("contents");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                TypeDechetPresent type = new TypeDechetPresent();
                type.setName(jsonObject.getString("name"));
                type.setId(jsonObject.getInt("id"));
                // The last entry gets type 1, which the adapter treats as the option that excludes
                // all the others.
                if (i == array.length() - 1) {
                    type.setType(1);
                }
                types.add(type);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adapter over types. An item's type is 0 for a normal entry, 1 for the exclusive last one,
     * and 2 for an entry disabled while the exclusive one is ticked.
     */
    private class TypeAdapter extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public TypeAdapter() {
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Sets the type of every entry but the last; type 2 also unticks them, so turning on the
         * exclusive entry clears earlier picks, and type 0 makes them tappable again.
         */
        private void updateTypes(int type) {
            for (int i = 0; i < types.size() - 1; i++) {
                final TypeDechetPresent t = types.get(i);
                t.setType(type);
                if (type == 2) {
                    t.setSelected(false);
                }
            }
           adapter.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.type_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final TypeDechetPresent type = types.get(position);
            if (type == null) {
                return convertView;
            }

            viewHolder.title.setText(type.getName());

            // The check image shows the tick through its selected state.
            viewHolder.checkBox.setSelected(type.isSelected());
            // A new listener is bound on each call, so it acts on the item at this position even
            // when the row view is reused.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled entries ignore taps and stay unticked.
                    if (type.getType() == 2) {
                        viewHolder.checkBox.setSelected(false);
                        return;
                    }

                    type.setSelected(!type.isSelected());

                    // Selecting the last entry disables all the others
                    if (type.getType() == 1) {
                        // Example: A ticked, then the last entry ticked: A is unticked and
                        // disabled, leaving only the last name; unticking the last entry makes A
                        // tappable again.
                        if (type.isSelected()) {
                            updateTypes(2);
                        } else {
                            updateTypes(0);
                        }
                    } else {
                        // Plain entries only need a redraw; updateTypes redraws by itself.
                        adapter.notifyDataSetChanged();
                    }

                    // Keeps typePresent and its label in step with the flags after every tap.
                    saveTypes();

                }
            });
            return convertView;
        }


        /**
         * Holds the row's views so they are looked up once per inflated row.
         */
        class ViewHolder {
            ImageView checkBox;
            TextView title;
            RelativeLayout root;
        }

    }

}
