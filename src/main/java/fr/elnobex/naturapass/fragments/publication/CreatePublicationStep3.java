/*
 * Collects the caption of a publication in one of three modes, picked by what was passed in. With
 * an edit publication, the caption is sent to the server at once through
 * UpdatePublicationDoInBackground. After the confirmation alert, the back stack is popped to the
 * edit list and the application drafts are cleared. With neither an edit publication nor a
 * favorite, the caption goes into the application-wide draft and CreatePublicationStep4 is pushed
 * to pick the color. With a favorite, its legend is changed, a preference flag is raised and the
 * screen goes back.
 */
package fr.elnobex.naturapass.fragments.publication;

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
import android.view.WindowManager;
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
import fr.elnobex.naturapass.fragments.groups.CreateGroupBaseFragment;

import java.util.Locale;

public class CreatePublicationStep3 extends CreateGroupBaseFragment implements
		View.OnClickListener {
	private TextView tvCount, tvLine1, tv_name, txt_btn_suivant;
	private RelativeLayout btnSuivant;
	private EditText etLegende;

	/**
	 * Caption budget used by the counter, which shows this value minus the current text length;
	 * for example, 5 characters display "(8)".
	 */
	private final int maxLengthofEditText = 13;

	private int from = NPConstants.FROM_MUR;
	private Publications mEditPublication;
	
	private PublicationFavorite publicationFavorite;

	public static CreatePublicationStep3 getInstance(Publications p_post, PublicationFavorite p_favorite,
			int p_from) {
		Bundle args = new Bundle();
		args.putInt("from", p_from);
		args.putParcelable("favorite", p_favorite);
		args.putParcelable("post", p_post);
		CreatePublicationStep3 createTitle = new CreatePublicationStep3();
		createTitle.setArguments(args);
		return createTitle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pans the window instead of resizing it, so the caption field stays visible above the
		// soft keyboard.
		mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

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

		View v = inflater.inflate(R.layout.create_pub_legende, container, false);
		tvLine1 = (TextView) v.findViewById(R.id.tv_line_1);
		tv_name = (TextView) v.findViewById(R.id.tv_name);
		etLegende = (EditText) v.findViewById(R.id.edit_legende);
		tvCount = (TextView) v.findViewById(R.id.text_count);

		btnSuivant = (RelativeLayout) v.findViewById(R.id.btn_suivant);
		txt_btn_suivant = (TextView) v.findViewById(R.id.continue_tv);

		TextView title = (TextView) v.findViewById(R.id.title);

		btnSuivant.setOnClickListener(this);

		setupViews(v, true);
		handleHeaderBotton(v, true, false);
		// Removes any click listener on btn_back left by the header setup, so taps on it no longer
		// reach a handler.
		btn_back.setOnClickListener(null);

		tvLine1.setTypeface(helevita_bold);
		tvCount.setTypeface(helevita_bold);
		title.setTypeface(helevita_bold);

		// Edit mode takes precedence over favorite mode. In both modes the field is prefilled and
		// the button shows the upper-cased "valider" string instead of its default label.
		if (mEditPublication != null) {
			etLegende.setText(mEditPublication.getLegend());
			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));
		}else if (publicationFavorite != null) {
			etLegende.setText(publicationFavorite.legend);
			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));
		}

		// Added after the prefill, so setting the initial text does not update the counter. From
		// the first change onward, the counter is computed from the full text.
		etLegende.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tvCount.setText("(" + (maxLengthofEditText - s.toString().length()) + ")");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return (v);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_back:
			onBackPress();
			break;

		case R.id.btn_cancel:
			// The callback ignores positive. Whenever the application holds an edit publication,
			// it copies that publication into mEditPublication.
			showAlertPublication(from, new BaseFragment.AlertListener() {

				@Override
				public void finish(boolean positive) {
					Publications publication = ((NaturapassApplication) mActivity
							.getApplicationContext()).getmEditPublications();
					if(publication != null) {
						// Writing to a Parcel and reading back through CREATOR yields a separate
						// Publications instance, so later changes to mEditPublication leave the
						// application's object untouched. Rewinding to position 0 is needed before
						// reading, and recycle returns the parcel to the pool.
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
			hideKeyboard();
			// Leading and trailing whitespace is dropped; an empty caption is accepted and stored
			// as is.
			String strLegende = etLegende.getText().toString().trim();
				if (mEditPublication != null) {
					mEditPublication.setLegend(strLegende);
					// Runs on the shared thread pool. When success is false nothing else happens,
					// and the user stays on this screen.
					new UpdatePublicationDoInBackground(mActivity,
							mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
								@Override
								public void finish(boolean success,
										Publications mPublications) {
									if (success) {

										showAlertEditPublication(new BaseFragment.AlertListener() {
											@Override
											public void finish(boolean positive) {

												// Pop back to the edit list screen
												int iFragId = getIndex("EditListFragment");
												FragmentManager mFragManager = mActivity
														.getSupportFragmentManager();
												int entryCount = mFragManager
														.getBackStackEntryCount();

												// Pops from the top down to the EditListFragment
												// index, inclusive. With 6 entries and index 3, i
												// runs 5, 4, 3, so three entries are popped.
												// entryCount is read once, so the queued pops do not
												// shift the bound.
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
							}, UpdatePublicationDoInBackground.TYPE_LEGEND).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					// The caption goes into the application-wide draft when one is held.
					Publications publications = ((NaturapassApplication) mActivity
							.getApplicationContext()).getPublications();
					// The draft is updated only when the application holds one; a null draft is
					// skipped, and the next step is still reached.
					if (publications != null) {
						publications.setLegend(strLegende);
						((NaturapassApplication) mActivity.getApplicationContext())
								.setPublications(publications);
					}
					if (publicationFavorite == null) {
						FragmentTransaction transaction = mActivity
								.getSupportFragmentManager()
								.beginTransaction();
						transaction.addToBackStack(null);
						// Step4 receives a null post and a null favorite, so it runs in
						// new-publication mode and writes its color into the application draft.
						transaction.add(
								R.id.content_frame,
								CreatePublicationStep4.getInstance(null, null,
										from), "CreatePublicationStep4")
								.commit();
					}else{
						// Favorite mode never contacts the server. It changes the legend on this
						// fragment's favorite object and records the change in the
						// fav_legende_change preference before leaving.
						publicationFavorite.legend = strLegende;
						PreferenceUtils.saveBoolean("fav_legende_change", true, mActivity);
						onBackPress();
					}
				}
			break;
		}
	}

	/**
	 * Not a framework override, so it runs only when called. When Utils.outSite reports the touch
	 * for etLegende, the keyboard is hidden and the field loses focus.
	 */
	public void dispatchTouchEvent(MotionEvent ev) {
		if (Utils.outSite(ev, etLegende)) {
			InputMethodManager inputManager = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (etLegende != null) {
				inputManager.hideSoftInputFromWindow(
						etLegende.getWindowToken(), 0);
				etLegende.clearFocus();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the keyboard when the view is destroyed, so it does not stay open over the next
		// screen.
		hideKeyboard();
	}

}
