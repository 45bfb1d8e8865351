/*
 * Lists the colours stored in ColorDB as a grid and lets the user pick at most one of them. The
 * chosen colour is written to an edited publication on the server, to a favorite, or to the
 * application's draft. onCreate settles the mode and onCreateView loads the list, fetching it from
 * the server first when the table is empty. The adapter and onClick share the same listColor
 * object: taps set the selected flags on its items, and the next button reads them back from
 * there.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.SerializationUtils;

/**
 * Picks the colour of a publication, in the same three modes as LegendeFragment: editing an
 * existing publication (post), editing a favorite (favorite), or, when neither is given, writing
 * into the draft held by the application and going on to the geolocation question.
 */
public class ColorSelectFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private RelativeLayout btnSuivant;

    private TextView tvLine1;
    private TextView txt_btn_suivant;

    private ExpandableHeightGridView gridView;
    private ColorAdapter adapter;
    private ArrayList<ColorItem> listColor;
    private ColorDB db;

    private Publications mEditPublication;

    private PublicationFavorite publicationFavorite;

    /**
     * Stays FROM_MUR when neither the arguments nor the saved state carry a value. It is handed on
     * to showAlertPublication and to GeolocalisationFragment.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Either object may be null, and when both are null the screen runs in draft mode. The bundle
     * keys must match the ones read in onCreate and written in onSaveInstanceState.
     */
    public static ColorSelectFragment getInstance(Publications editPublication, PublicationFavorite publicationFavorite, int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("favorite", publicationFavorite);
        args.putParcelable("post", editPublication);
        ColorSelectFragment frag = new ColorSelectFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a publication replaced while the screen was
        // open, as the cancel handler does, is the one restored after recreation.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            mEditPublication = savedInstanceState.getParcelable("post");
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            mEditPublication = getArguments() != null ? getArguments().<Publications>getParcelable("post") : null;
            publicationFavorite = getArguments() != null ? getArguments().<PublicationFavorite>getParcelable("favorite") : null;
        }
        // Fetched here because onCreateView reads the colour table through it.
        db = ColorDB.getInstance();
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
        View view = inflater.inflate(R.layout.color_select, container, false);

        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
        gridView = (ExpandableHeightGridView) view.findViewById(R.id.gridView1);
        gridView.setExpanded(true);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);

        // The colour already given to the post or the favorite is shown selected.
        listColor = db.get();
        // Stays null in draft mode, so nothing is preselected and the button keeps its label from
        // the layout.
        ColorItem color = null;
        if (mEditPublication != null) {
            color = mEditPublication.getColor();
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        } else if (publicationFavorite != null) {
            color = db.get(publicationFavorite.color);
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }
        if (color != null) {
            for (ColorItem colorItem : listColor) {
                // Items are matched by id, so a colour object from the publication or the favorite
                // still finds its entry in the list.
                if (color.id == colorItem.id) {
                    colorItem.selected = true;
                    break;
                }
            }
        }

        // An empty colour table is filled from the server first.
        if (listColor.size() == 0) {
            showProgressDialog(true);
            // The first preselection ran on an empty list, so once the fetch ends the listener
            // reloads the table and repeats it. On failure no adapter is set, listColor stays
            // empty and the next button finds no selection.
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.COLOR, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int pubCount, int defuntCount, int graveCount) {
                    showProgressDialog(false);
                    listColor = db.get();
                    ColorItem selected = mEditPublication != null ? mEditPublication.getColor()
                            : (publicationFavorite != null ? db.get(publicationFavorite.color) : null);
                    if (selected != null) {
                        for (ColorItem colorItem : listColor) {
                            if (selected.id == colorItem.id) {
                                colorItem.selected = true;
                                break;
                            }
                        }
                    }
                    // The new adapter wraps the reloaded list object, so the adapter and onClick
                    // still read the same items.
                    adapter = new ColorAdapter(mActivity, listColor);
                    gridView.setAdapter(adapter);
                }

                @Override
                public void onFailed(String message) {
                    showProgressDialog(false);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            adapter = new ColorAdapter(mActivity, listColor);
            gridView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // The transaction is committed only in draft mode without a favorite; the other branches
        // leave it unused.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (v.getId()) {

            case R.id.btn_back:
                onBackPress();
                break;

            case R.id.btn_cancel:
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean bool) {
                        // When the alert's listener runs, mEditPublication becomes a copy of the
                        // application's publication, so changes made later on this screen do not
                        // reach the application's object.
                        Publications mPotinteresting = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                        if (mPotinteresting != null) {
                            // Deep copy of the edited publication through a parcel
                            Parcel parcelWrite = Parcel.obtain();
                            mPotinteresting.writeToParcel(parcelWrite, 0);
                            // Rewinds the parcel so createFromParcel reads from where
                            // writeToParcel began, not from the end of the written data.
                            parcelWrite.setDataPosition(0);
                            mEditPublication = Publications.CREATOR.createFromParcel(parcelWrite);
                            // Called after reading, once the parcel is no longer needed.
                            parcelWrite.recycle();
                        }
                    }
                });
                break;

            case R.id.btn_suivant:
                // Stays null when nothing is selected: the publication then has no colour.
                ColorItem colorItem = null;
                for (ColorItem color : listColor) {
                    if (color.selected) {
                        // The selected item is cloned through serialization, so later taps in the
                        // grid cannot change the colour now held by the publication or the
                        // favorite.
                        colorItem = (ColorItem) SerializationUtils.clone(color);
                        break;
                    }
                }

                // Edit mode sends only the colour change (TYPE_COLOR). When success is false
                // nothing further happens and the screen stays open.
                if (mEditPublication != null) {
                    mEditPublication.setColor(colorItem);
                    new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
                        @Override
                        public void finish(boolean success, Publications publication) {
                            if (success) {
                                // The server draws new markers for the new colour.
                                if (publication != null) {
                                    mEditPublication.setMarkerPhoto(publication.getMarkerPhoto());
                                    mEditPublication.setMarkerPicto(publication.getMarkerPicto());
                                }
                                showAlertEditPublication(new AlertListener() {
                                    @Override
                                    public void finish(boolean bool) {
                                        // Pops from the top of the stack down to popIndex
                                        // inclusive. For example, with 5 entries and popIndex 2
                                        // the loop runs for i = 4, 3 and 2, asking for three pops.
                                        // After that, the application's edit state and draft are
                                        // cleared.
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
                    }, UpdatePublicationDoInBackground.TYPE_COLOR).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Draft mode expects the application to already hold a publication.
                    Publications savedPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                    // With no draft in the application the colour is not stored anywhere, but the
                    // flow still moves on below.
                    if (savedPublications != null) {
                        savedPublications.setColor(colorItem);
                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(savedPublications);
                    }
                    // In draft mode the geolocation screen is added on top and pushed to the back
                    // stack, so going back returns to this grid with its selection.
                    if (publicationFavorite == null) {
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.add(R.id.content_frame, GeolocalisationFragment.getInstance(null, from), "GeolocalisationFragment").commit();
                    } else {
                        // Having no selected colour is stored as id 0.
                        publicationFavorite.color = colorItem != null ? colorItem.id : 0;
                        // Tells the favorite screen that the colour changed; the favorite itself
                        // is changed in place.
                        PreferenceUtils.saveBoolean("fav_color_change", true, mActivity);
                        onBackPress();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar and toolbar are set again after returning from a
        // later screen.
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
    }

    /**
     * Grid of colours with at most one selected; the selection is kept in the items. Tapping the
     * selected colour again clears it.
     */
    public class ColorAdapter extends BaseAdapter {
        /**
         * This is the fragment's listColor itself, so the flags set here are the ones onClick
         * scans.
         */
        private Context context;
        private ArrayList<ColorItem> list;

        public ColorAdapter(Context context, ArrayList<ColorItem> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not tied to colours and change if the
            // list is reloaded in another order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.color_view, parent, false);
            }

            final ColorItem item = list.get(position);

            View colorView = convertView.findViewById(R.id.view);
            View imgChecked = convertView.findViewById(R.id.ic_selected);

            // item.color must be hex digits that Color.parseColor accepts once "#" is added; for
            // "FF0000" it parses "#FF0000", which is red. Any other string makes parseColor throw
            // IllegalArgumentException.
            colorView.setBackgroundColor(Color.parseColor("#" + item.color));
            imgChecked.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            // On white the check mark takes its selected state, drawn so that it still shows.
            imgChecked.setSelected(item.color.equalsIgnoreCase("FFFFFF") || "blanc".equalsIgnoreCase(item.name));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every flag before setting this one keeps at most one colour
                    // selected.
                    if (!item.selected) {
                        for (ColorItem colorItem : list) {
                            colorItem.selected = false;
                        }
                        item.selected = true;
                    } else {
                        item.selected = false;
                    }
                    // Redraws every cell, because a cell other than the tapped one may have lost
                    // its check mark.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }
}
