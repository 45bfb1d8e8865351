/*
 * Shows, in a borderless dialog over the map, one row per deceased person or publication taken
 * from a group of map markers. A background task sorts the given markers. Publications go straight
 * into itemList, while grave markers are gathered into one quoted id list and resolved through
 * DefuntDB into profiles appended after them. The adapter is attached only when that task ends, so
 * rows are built from the finished itemList. Each row offers a directions action through
 * PostAllerDialog and a detail action that adds a fragment to the activity's content frame, and
 * both actions close this dialog.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.PostAllerDialog;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.fragments.publication.PublicationDetail;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListDefuntsDialog extends BaseDialog {

	private ListView markerListView;
	private List<BaseMapPoint> markerList;
	/**
	 * Holds the rows actually shown. GetItemListTask fills it from markerList and the adapter
	 * reads it directly, so it must be complete before fillListView runs.
	 */
	private List<BaseMapPoint> itemList = new ArrayList<BaseMapPoint>();
	private DisplayImageOptions markerEmpty;
	private AppCompatActivity context;
	private String currentUserId = "";
	private int from;
	private int centerX, centerY;
	public ListDefuntsDialog(AppCompatActivity context, List<BaseMapPoint> markerList, int from, int centerX, int centerY) {
		super(context);
		this.markerList = markerList;
		this.context = context;
		this.from = from;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run before super.onCreate and setContentView, since Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_defunts_dialog);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		currentUserId = PreferenceManager.getUserId(context);

		markerListView = (ListView) findViewById(R.id.lv_markers);

		// These image options are shared by every avatar. The corner radius is half the dimen_70
		// size, e.g. 140 px gives 70, which rounds a square avatar of that size into a circle. One
		// placeholder covers loading, an empty URI and a failed load.
		markerEmpty = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) context.getResources().getDimension(R.dimen.dimen_70) / 2))
				.showImageOnLoading(R.drawable.defun_ic_no_group_image)
				.showImageForEmptyUri(R.drawable.defun_ic_no_group_image)
				.showImageOnFail(R.drawable.defun_ic_no_group_image).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

        // This runs on the thread pool rather than the default serial executor, so the load is not
        // queued behind other AsyncTasks.
        new GetItemListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Called from onPostExecute once itemList is complete, so the new adapter sees the full list.
	 */
	private void fillListView(){
		markerListView.setAdapter(new StableArrayAdapter());
	}
	private class StableArrayAdapter extends BaseAdapter  {
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on each call rather than reusing convertView, and picks the layout
		 * from the item's type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final BaseMapPoint m = itemList.get(position);
			if(m.getType() == BaseMapPoint.TYPE_DEFUNT) {
                final DefuntProfil defuntProfil = (DefuntProfil) m;
				convertView = vi.inflate(R.layout.defunt_item_list_map, parent, false);
				TextView tvDefuntName = (TextView) convertView.findViewById(R.id.name);
				TextView tvDates = (TextView) convertView.findViewById(R.id.txt_dob_dod);
				LinearLayout layoutButtonAller = (LinearLayout) convertView.findViewById(R.id.layout_button_aller);
				RelativeLayout layoutButtonMur = (RelativeLayout) convertView.findViewById(R.id.btn_access_info);
				ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.defunt_avatar);

				tvDefuntName.setText(defuntProfil.getFirstName() + " " + defuntProfil.getLastName());
				String str_dod_dob;
				try {
					// Both dates are reparsed from the input format into the display format. If
					// either fails to parse, the raw dob and dod strings are joined as dob > dod
					// instead.
					Date dob = DateUtils.sdf_input.parse(defuntProfil.getDob());
					String str_dob = DateUtils.sdf_output.format(dob);

					Date dod = DateUtils.sdf_input.parse(defuntProfil.getDod());
					String str_dod = DateUtils.sdf_output.format(dod);

					str_dod_dob = str_dob + " > " + str_dod;
				} catch (ParseException e) {
					e.printStackTrace();
					str_dod_dob = defuntProfil.getDob() + " > " + defuntProfil.getDod();
				}

				tvDates.setText(str_dod_dob);

				try {
					// Without a photo path no load is started and the layout's default image
					// stays. Otherwise the path is appended to the base image URL.
					if (!TextUtils.isEmpty(defuntProfil.getPhoto())) {
						try {
							imageLoader.displayImage(BaseWebService.getBaseImageUrl()
									+ defuntProfil.getPhoto(), imgAvatar, markerEmpty);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				layoutButtonAller.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The directions dialog takes a Publications, so the profile is copied
						// into one. The grave coordinates become strings, the cemetery address is
						// the destination, the date range fills the created field and the grave id
						// serves as the id.
						Publications publication = new Publications();
						publication.setOwnerFirstName(defuntProfil.getFirstName());
						publication.setOwnerLastName(defuntProfil.getLastName());
						publication.setLati(defuntProfil.getLat() + "");
						publication.setLongi(defuntProfil.getLon() + "");
						publication.setAddress(defuntProfil.getCemeteryAddress());
						publication.setType(BaseMapPoint.TYPE_DEFUNT);
						publication.setCreated(defuntProfil.getDob() + " > " + defuntProfil.getDod());
						publication.setId(defuntProfil.getGraveId());

						if(publication.getLati() != null && publication.getLongi() != null){
							PostAllerDialog postAllerDialog = new PostAllerDialog(context, publication, NPConstants.FROM_MAP);
							postAllerDialog.show();
							// This dialog is closed only after the directions dialog has been
							// shown.
							dismiss();
						}else{
							Toast.makeText(context, "Cette publication n'est pas géolocalisée", Toast.LENGTH_SHORT).show();
						}
					}
				});

				layoutButtonMur.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						FragmentManager fragmentManager = context.getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						// Animations are set before add so they apply to this transaction, and the
						// back stack entry lets Back remove the fragment.
						transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
						MesDefuntsFragment fragment =  MesDefuntsFragment.getInstance(defuntProfil);
						transaction.addToBackStack("MesDefuntsFragment");
						transaction.add(R.id.content_frame, fragment, "MesDefuntsFragment").commit();

						dismiss();
					}
				});
			}else if(m.getType() == BaseMapPoint.TYPE_PUBLICATION){
                final Publications publication = (Publications) m;
				convertView = vi.inflate(R.layout.pub_item_list_map, parent, false);
				TextView tvDefuntName = (TextView) convertView.findViewById(R.id.name);
				TextView tvDates = (TextView) convertView.findViewById(R.id.txt_dob_dod);
				LinearLayout layoutButtonAller = (LinearLayout) convertView.findViewById(R.id.layout_button_aller);
				RelativeLayout layoutButtonMur = (RelativeLayout) convertView.findViewById(R.id.btn_access_info);
				ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.defunt_avatar);

				tvDefuntName.setText(publication.getOwnerFirstName() + " " + publication.getOwnerLastName());
				String str_created;
				try {
					Date createdDate = DateUtils.sdf_input.parse(publication.getCreated());
					str_created = DateUtils.sdf_output.format(createdDate);
				} catch (ParseException e) {
					e.printStackTrace();
					str_created = publication.getCreated();
				}

				tvDates.setText(str_created);

				try {
					if (!TextUtils.isEmpty(publication.getOwnerProfilePicture())) {
						try {
							imageLoader.displayImage(BaseWebService.getBaseImageUrl()
									+ publication.getOwnerProfilePicture(), imgAvatar, markerEmpty);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				layoutButtonAller.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// A publication without both coordinates gets a toast instead of the
						// directions dialog, and this dialog stays open.
						if(publication.getLati() != null && publication.getLongi() != null){
							PostAllerDialog postAllerDialog = new PostAllerDialog(context, publication, NPConstants.FROM_MAP);
							postAllerDialog.show();
							dismiss();
						}else{
							Toast.makeText(context, "Cette publication n'est pas géolocalisée", Toast.LENGTH_SHORT).show();
						}
					}
				});

				layoutButtonMur.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The from value given to this dialog's constructor is passed through to
						// the detail fragment.
						PublicationDetail postDetail = PublicationDetail.getInstance(publication, null, null, from, false);

						FragmentManager fragmentManager = context.getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.addToBackStack(null);
						transaction.add(R.id.content_frame, postDetail, "PublicationDetail").commit();

						dismiss();
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Get List of defuns
	 */
	private class GetItemListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Runs on the UI thread before the load. Clearing itemList keeps a repeated run from
            // adding rows twice.
            showProgressDialog(true, true);
			itemList.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {

			StringBuilder gravesIDs = new StringBuilder();
			// Publications are kept in marker order. Grave ids are gathered into one
			// comma-separated quoted list, e.g. graves 12 and 40 give '12','40'. Markers of any
			// other type are dropped.
			for (int i = 0; i < markerList.size(); i++) {
                BaseMapPoint basemarker = markerList.get(i);
				if(basemarker.getType() == BaseMapPoint.TYPE_GRAVE){
					if(gravesIDs.length() == 0){
						gravesIDs.append("'" + basemarker.getId() + "'");
					}else {
						gravesIDs.append(",'" + basemarker.getId() + "'");
					}
				}else if(basemarker.getType() == BaseMapPoint.TYPE_PUBLICATION){
					itemList.add(basemarker);
				}
			}

			// The database is queried only when at least one grave was found, and a null or empty
			// result adds nothing. Profiles therefore always follow all publications in itemList.
			if (gravesIDs.length() > 0) {
                List<DefuntProfil> gravers = DefuntDB.getInstance().getByGraveId(gravesIDs.toString());

                if(gravers != null && gravers.size() > 0) {
					itemList.addAll(gravers);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
            // Back on the UI thread, the progress indicator is hidden before the adapter is
            // attached.
            showProgressDialog(false);
            fillListView();
		}

	}
}
