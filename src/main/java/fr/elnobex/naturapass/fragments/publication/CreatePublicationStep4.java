/*
 * Lets the user pick one color for a publication from the colors stored in ColorDB, fetching them
 * into the cache first when the stored list is empty. The current color of an edit publication or
 * favorite is preselected by id. The grid adapter then toggles a single selected flag on the
 * shared list. On continue, a clone of the selected item goes one of two ways. For an edit
 * publication, it is sent to the server through UpdatePublicationDoInBackground, followed by the
 * same back stack unwinding as the caption step. Otherwise, it is stored in the application-wide
 * draft before returning to CreatePublicationStep1. A favorite only affects preselection and the
 * button label.
 */
package fr.elnobex.naturapass.fragments.publication;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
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
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupBaseFragment;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.SerializationUtils;

public class CreatePublicationStep4 extends CreateGroupBaseFragment implements
		View.OnClickListener {
	private RelativeLayout btnSuivant;
	private TextView tvLine1, txt_btn_suivant;
	private ExpandableHeightGridView gridView;
	private int from = NPConstants.FROM_MUR;
	private ColorAdapter adapter;
	/**
	 * Shared by the adapter and onClick. The selected flags set by the adapter are read from this
	 * list on continue, and after a reload a new adapter is built on the new list.
	 */
	private ArrayList<ColorItem> listColor;
	private ColorDB db;
	private Publications mEditPublication;

	private PublicationFavorite publicationFavorite;

	public static CreatePublicationStep4 getInstance(Publications p_post, PublicationFavorite p_favorite,
			int p_from) {
		Bundle args = new Bundle();
		args.putInt("from", p_from);
		args.putParcelable("favorite", p_favorite);
		args.putParcelable("post", p_post);
		CreatePublicationStep4 createTitle = new CreatePublicationStep4();
		createTitle.setArguments(args);
		return createTitle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			mEditPublication = savedInstanceState.getParcelable("post");
			publicationFavorite = savedInstanceState.getParcelable("favorite");
		} else {
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
					: NPConstants.FROM_MUR;
			mEditPublication = getArguments() != null ? (Publications) getArguments()
					.getParcelable("post") : null;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments()
					.getParcelable("favorite") : null;
		}
		// The database handle is taken once per fragment. The list itself is read in onCreateView,
		// so each new view rereads the colors.
		db = ColorDB.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("from", from);
		savedInstanceState.putParcelable("post", mEditPublication);
		savedInstanceState.putParcelable("favorite", publicationFavorite);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.create_pub_color, container, false);
		TextView title = (TextView) v.findViewById(R.id.title);
		tvLine1 = (TextView) v.findViewById(R.id.tv_line_1);
		btnSuivant = (RelativeLayout) v.findViewById(R.id.btn_suivant);
		txt_btn_suivant = (TextView) v.findViewById(R.id.continue_tv);

		gridView = (ExpandableHeightGridView) v.findViewById(R.id.gridView1);
		gridView.setExpanded(true);
		btnSuivant.setOnClickListener(this);

		setupViews(v, true);
		handleHeaderBotton(v, true, false);
		btn_back.setOnClickListener(null);

		tvLine1.setTypeface(helevita_bold);
		title.setTypeface(helevita_bold);

		listColor = db.get();

		ColorItem color = null;
		
		if (mEditPublication != null) {
			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));
			if (mEditPublication.getColor() != null) {
				color = mEditPublication.getColor();
			}
		} else if (publicationFavorite != null) {
			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));
			// A favorite stores a color key that is looked up in ColorDB, while an edit
			// publication carries the ColorItem itself.
			color = db.get(publicationFavorite.color);
		}

		// Preselect the current color in the list
		final ColorItem selectedColor = color;
		if(color != null){
			// Runs before the empty check; ColorDB.get() never returns null, only an empty list.
			for (ColorItem colorItem : listColor) {
				// Items are matched by id rather than by reference, because the current color is a
				// separate object from the list entries. Only the first match is flagged.
				if(color.id == colorItem.id){
					colorItem.selected = true;
					break;
				}
			}
		}
		
		if (listColor == null || listColor.size() == 0) {			
			// For an empty or null list, a COLOR cache fetch runs behind a progress dialog, and
			// the grid gets its adapter only in onCompleted.
			showProgressDialog(true);
			new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.COLOR,
					new GetCacheDataInBackground.GetDataListener() {
				
				@Override
				public void onFailed(String message) {
					// On failure the dialog is dismissed and no adapter is set, so the grid stays
					// empty.
					showProgressDialog(false);
				}
				
				@Override
				public void onCompleted(int datatype, int count, int num_page) {
					
					showProgressDialog(false);
					
					// Preselection is applied again after this reload, so a list fetched from
					// the network keeps the current color checked.
					listColor = db.get();
					if (selectedColor != null) {
						for (ColorItem colorItem : listColor) {
							if (selectedColor.id == colorItem.id) {
								colorItem.selected = true;
								break;
							}
						}
					}

					adapter = new ColorAdapter(mActivity, listColor);
					gridView.setAdapter(adapter);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);	
		}else{
			adapter = new ColorAdapter(mActivity, listColor);
			gridView.setAdapter(adapter);
		}

		return (v);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_back:
			onBackPress();
			break;

		case R.id.btn_cancel:
			showAlertPublication(from, new BaseFragment.AlertListener() {

				@Override
				public void finish(boolean positive) {
					Publications publication = ((NaturapassApplication) mActivity
							.getApplicationContext()).getmEditPublications();
					if(publication != null) {
						Parcel parcel = Parcel.obtain();
						publication.writeToParcel(parcel, 0);
						parcel.setDataPosition(0);
						mEditPublication = Publications.CREATOR
								.createFromParcel(parcel);
						parcel.recycle();
					}		
				}
			});
			break;

		case R.id.btn_suivant:

			ColorItem colorItem = null;
			
			for (ColorItem color : listColor) {
				if(color.selected){
					// Deep copy through Java serialization, so the publication keeps a ColorItem
					// that is independent of the list entry and its selected flag. Only the first
					// selected item is taken. With none selected, colorItem stays null and null is
					// set as the color.
					colorItem = (ColorItem) SerializationUtils.clone(color);
					break;
				}
			}
			
			if (mEditPublication != null) {
				mEditPublication.setColor(colorItem);
				new UpdatePublicationDoInBackground(mActivity,
						mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
							@Override
							public void finish(boolean success,
									Publications mPublications) {
								if (success) {
									
									// When the server returns a publication, its marker photo and
									// picto are copied onto mEditPublication. A null result leaves
									// the markers unchanged.
									if(mPublications != null){
										mEditPublication
										.setMarkerPhoto(mPublications.getMarkerPhoto());
										mEditPublication
										.setMarkerPicto(mPublications.getMarkerPicto());
									}
									
									showAlertEditPublication(new BaseFragment.AlertListener() {
										@Override
										public void finish(boolean positive) {
											// Pop back to the edit list screen
											int iFragId = getIndex("EditListFragment");
											FragmentManager mFragManager = mActivity
													.getSupportFragmentManager();
											int entryCount = mFragManager
													.getBackStackEntryCount();

											// Same unwinding as the caption step: entries are
											// popped from the top down to the EditListFragment
											// index, inclusive. Then the alert flag and both
											// application drafts are cleared.
											for (int i = entryCount - 1; i >= iFragId; i--) {
												mFragManager.popBackStack();
											}
											((NaturapassApplication) mActivity
													.getApplicationContext())
													.setShowAlertExist(-1);
											((NaturapassApplication) mActivity
													.getApplicationContext())
													.setmEditPublications(null);
											((NaturapassApplication) mActivity
													.getApplicationContext())
													.setPublications(null);
										}
									});

								}

							}
						}, UpdatePublicationDoInBackground.TYPE_COLOR).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				// New-publication mode writes the cloned color into the application draft, then
				// returns by name to CreatePublicationStep1.
				Publications publications = ((NaturapassApplication) mActivity
						.getApplicationContext()).getPublications();
				publications.setColor(colorItem);
				((NaturapassApplication) mActivity.getApplicationContext())
						.setPublications(publications);
				mActivity.returnFragmentByName("CreatePublicationStep1");
			}
			break;
		}
	}

	public class ColorAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<ColorItem> list;

		public ColorAdapter(Context p_context, ArrayList<ColorItem> p_list) {
			this.context = p_context;
			this.list = p_list;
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
			// Positions double as ids, so an id names a slot rather than a color and can change
			// when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;
			// A new row is inflated on every call instead of reusing convertView. Each row gets
			// its own click listener bound to its item.
			rowView = mInflater.inflate(R.layout.color_view, null);

			final ColorItem obs = list.get(position);

			View colorVw = rowView.findViewById(R.id.view);
			View imgChecked = rowView.findViewById(R.id.ic_selected);

			// obs.color holds a hex string without the leading hash, such as "FFFFFF".
			// Color.parseColor throws IllegalArgumentException for anything that is not six or
			// eight hex digits after the hash.
			colorVw.setBackgroundColor(Color.parseColor("#" + obs.color));

			imgChecked.setVisibility(obs.selected ? View.VISIBLE : View.GONE);
			// The check mark's selected state is set for the entry whose hex is FFFFFF or whose
			// name is "blanc", both compared case-insensitively.
			imgChecked.setSelected((obs.color.equalsIgnoreCase("FFFFFF")) ? true
					: (obs.name.equalsIgnoreCase("blanc") ? true : false));

			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Single selection: clear the previous choice before selecting this one
					if (obs.selected == false) {
						for (ColorItem mColorItem : list) {
							if (mColorItem.selected) {
								mColorItem.selected = false;
								break;
							}
						}
						
						obs.selected = true;
					} else {
						obs.selected = false;
					}

					// Redraws every row, so the previously checked item loses its mark.
					notifyDataSetChanged();
				}
			});

			return rowView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the action bar on every resume, including when the user comes back to this step
		// from another screen.
		mActivity.getSupportActionBar().hide();
	}

}
