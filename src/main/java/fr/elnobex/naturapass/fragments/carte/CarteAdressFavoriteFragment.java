/*
 * Lists the user's favourite addresses from AddressDB. When opened to pick one, it hands the
 * chosen coordinates to the activity and goes back. The arguments set selection mode and the
 * origin screen, and the origin picks both the header colour and each row's icon. Each onResume
 * starts GetAddressFromLocal, which reads the database off the main thread and then refills the
 * adapter and shows either the list or the no-data panel. A clickable phrase in the guide text
 * opens ParamAdressFragment over this screen.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAdressFragment;
import fr.jaldalia.widget.ClickableTextView;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

public class CarteAdressFavoriteFragment extends BaseFragment {
    public static final String TAG = "CarteAdressFavoriteFragment";

    private TextView tvTitle;
    private ExpandableHeightListView lstSetting;
    private SettingAdressAdapter settingAdapter;
    private ArrayList<AddressFavorite> settings;
    private RelativeLayout rlContent, rlNodata;
    /**
     * Stays true when there are no arguments. When arguments exist it reads "isSelectAddress" and
     * falls back to false, so the two cases default differently.
     */
    private boolean isSelectAddress = true;
    /**
     * Origin code compared with the NPConstants FROM_ values; it stays 0 when absent, which leads
     * to the default colour and icon.
     */
    private int from = 0;
    private ClickableTextView manage_address_guide;
    /**
     * Word handed to setTextWithClickableWords together with the span that opens the address
     * settings.
     */
    private final String CLICKABLE_TEXT = "cliquant ici";
    /**
     * Set in onCreateView and read by the background task, so it is assigned before onResume
     * starts that task.
     */
    private AddressDB db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carte_address_favorite_fragment, container, false);
        if(getArguments() != null){
            isSelectAddress = getArguments().getBoolean("isSelectAddress", false);
            from = getArguments().getInt("from");
        }
        db = AddressDB.getInstance();
        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_address_favoris);
        rlContent = (RelativeLayout) view.findViewById(R.id.rl_content);
        rlNodata = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        manage_address_guide = (ClickableTextView) view.findViewById(R.id.manage_address_guide);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_previous);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        int colorBackground;
        // A missing or unmatched origin gets the default map colour, and the chosen colour is
        // reused for the clickable span.
        switch (from){
            case NPConstants.FROM_GROUP_MAP:
                colorBackground = ContextCompat.getColor(mActivity, R.color.group_actionbar);
                break;

            case NPConstants.FROM_MUR:
                colorBackground = ContextCompat.getColor(mActivity, R.color.mur_actionbar_background);
                break;

            case NPConstants.FROM_CHASSE_MAP:
                colorBackground = ContextCompat.getColor(mActivity, R.color.chasse_actionbar);
                break;

            case NPConstants.FROM_MAP_LIVE:
                colorBackground = ContextCompat.getColor(mActivity, R.color.map_live_actionbar);
                break;

            default:
                colorBackground = ContextCompat.getColor(mActivity, R.color.map_actionbar);
                break;
        }
        btnBack.setBackgroundColor(colorBackground);

        lstSetting.setExpanded(false);
        // Both panels start hidden, and only GetAddressFromLocal's result shows one of them, so
        // neither appears while loading.
        rlContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        setupViews(view, true);

        this.settings = new ArrayList<>();
        // The adapter starts on the settings list; refill later gives it a copy of its own.
        this.settingAdapter = new SettingAdressAdapter(mActivity, settings);
        lstSetting.setAdapter(settingAdapter);

        tvTitle.setTypeface(helevita_bold);

        // Rows react to clicks only in selection mode; otherwise the list is display-only.
        if (isSelectAddress) {
            lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns null for a position outside the adapter's list, and the
                    // check below skips that case.
                    AddressFavorite address = settingAdapter.getItem(position);
                    if (address != null) {
                        // The coordinates are handed over before onBackPress closes this screen.
                        mActivity.setFavoriteAddress(address.latitude, address.longitude);
                        onBackPress();
                    }
                }
            });
        }

        List<ClickableTextView.ClickableWord> word = new ArrayList<>();
        ClickableTextView.NoUnderlineClickableSpan span = new ClickableTextView.NoUnderlineClickableSpan() {

            @Override
            public void onClick(View widget) {

                FragmentManager fm = mActivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                Fragment fragment = new ParamAdressFragment();

                //set Fragmentclass Arguments
                Bundle bundle = new Bundle();
                // Tells ParamAdressFragment which screen opened it.
                bundle.putString("from", "CarteAdressFavoriteFragment");
                fragment.setArguments(bundle);

                // The new fragment is added over this one rather than replacing it, and it goes on
                // the back stack, so Back removes it and shows this list again.
                ft.addToBackStack("ParamAdressFragment");
                ft.add(R.id.content_frame, fragment,"ParamAdressFragment").commit();

            }
        };

        // The link takes the same colour as the header.
        span.setColor(colorBackground);
        word.add(new ClickableTextView.ClickableWord(CLICKABLE_TEXT, span));

        manage_address_guide.setTextWithClickableWords(getString(R.string.manage_address_guide), word);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new load starts on every resume, and THREAD_POOL_EXECUTOR runs it alongside other
        // AsyncTasks instead of queuing it on the serial executor.
        new GetAddressFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // After the base handling, passes the current back-stack depth minus two to returnToLevel.
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // Takes the same back-stack step as callMurFragment, then adds FilterFragment over
        // content_frame with an unnamed back-stack entry.
        returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);

        Fragment fragment = new FilterFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, fragment, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shows the progress dialog, queries the database off the main thread, then applies the result
     * and hides the dialog on the main thread.
     */
    private class GetAddressFromLocal extends AsyncTask<Void, Void, ArrayList<AddressFavorite>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<AddressFavorite> doInBackground(Void... addressFavorites) {
            return db.get();
        }

        @Override
        protected void onPostExecute(ArrayList<AddressFavorite> list) {
            super.onPostExecute(list);

            // The fragment may have been detached while the query ran, so its views and adapter
            // are touched only while it is still added.
            if (isAdded()) {
                // A null or empty result shows the no-data panel and leaves the earlier list
                // contents in place but hidden.
                if (list != null && list.size() > 0) {
                    // settings is cleared and refilled in place rather than replaced, so the list
                    // the ArrayAdapter was built on stays the same object.
                    settings.clear();
                    settings.addAll(list);
                    settingAdapter.refill(settings);
                    rlContent.setVisibility(View.VISIBLE);
                    rlNodata.setVisibility(View.GONE);
                } else {
                    rlContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                }
                showProgressDialog(false);
            }
        }
    }

    /**
     * getCount, getView and getItem all read values, which the constructor sets and refill
     * replaces.
     */
    public class SettingAdressAdapter extends ArrayAdapter<AddressFavorite> {
        private final Context context;
        private ArrayList<AddressFavorite> values;

        public SettingAdressAdapter(Context context, ArrayList<AddressFavorite> values) {
            // -1 is passed as the resource id because getView inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<AddressFavorite> values) {
            // Copies the list, so later changes to the caller's list do not show until the next
            // refill, and notifyDataSetChanged then redraws the rows.
            this.values = new ArrayList<>(values);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int icon;
            // Rows are inflated once and then recycled, and the ViewHolder kept as the tag saves
            // the findViewById lookups on reuse.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.carte_address_favorite_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AddressFavorite address = values.get(position);

            // A null entry leaves the row as it was inflated or recycled.
            if (address != null) {

                // The icon follows the same origin mapping as the header colour, with the generic
                // map icon as the default.
                switch (from){
                    case NPConstants.FROM_GROUP_MAP:
                        icon = R.drawable.group_ic_map_home_address;
                        break;

                    case NPConstants.FROM_MUR:
                        icon = R.drawable.mur_st_ic_adresses;
                        break;

                    case NPConstants.FROM_CHASSE_MAP:
                        icon = R.drawable.chasses_ic_map_home_address;
                        break;

                    case NPConstants.FROM_MAP_LIVE:
                        icon = R.drawable.live_ic_map_home_address;
                        break;

                    default:
                        icon = R.drawable.ic_map_home_address;
                        break;
                }

                holder.ivIcon.setImageResource(icon);
                holder.tvTitle.setText(address.title);

            }

            return convertView;
        }

        public AddressFavorite getItem(int position) {
            // Bounds-checked: a position outside values gives null instead of an exception.
            if (position >= 0 && position < values.size()) return values.get(position);
            return null;
        }

        /**
         * Holds a row's view references, kept on the row through setTag.
         */
        class ViewHolder {
            public ImageView ivIcon;

            public TextView tvTitle;

            public RelativeLayout rlDelete;
        }
    }
}
