/*
 * Lists a given set of publication markers in a borderless dialog and opens the matching detail
 * screen when one is tapped. Entries whose media type is AGENDA_TYPE are treated as hunt agenda
 * items. Their post id is parsed as an integer and looked up through HuntDB, both to fill the row
 * and to open the hunt info fragment. Other entries show their creation date, owner name and a
 * type icon, which a remote marker picture may replace. They open either PublicationDetail or
 * PostDetaiFragment depending on their type, and every tap dismisses the dialog after any fragment
 * transaction is committed.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.publication.PublicationDetail;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ListMarkerDialog extends BaseDialog {

	private ListView markerListView;
	private List<Publications> markerList;
	private DisplayImageOptions markerEmpty;
	private AppCompatActivity context;
	private String currentUserId = "";
	private int from;
    /**
     * Set in onCreate before the adapter is attached, since both getView and the click listener
     * read agenda rows through it.
     */
    private HuntDB huntDB;

	public ListMarkerDialog(AppCompatActivity context, List<Publications> markerList, int from) {
		super(context);
		this.markerList = markerList;
		this.context = context;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate and setContentView, because window features cannot
		// be requested once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_marker_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        huntDB = HuntDB.getInstance();
		currentUserId = PreferenceManager.getUserId(context);

		markerListView = (ListView) findViewById(R.id.lv_markers);

        fillListView();
		markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Agenda entries are found by comparing the media type with the literal
                // AGENDA_TYPE. A null media type falls through to the publication branch.
                if(markerList.get(position).getMediaType() != null && markerList.get(position).getMediaType().equals("AGENDA_TYPE")){
                    Publications currentMarker = markerList.get(position);
                    // The post id is parsed as an int for the agenda lookup. When no agenda is
                    // found nothing is opened, yet the dialog still closes below.
                    MesLounges mesLounges = huntDB.getAgenda(Integer.parseInt(currentMarker.getPostId()));

                    if(mesLounges != null) {
                        Bundle bundle = new Bundle();
                        // The hunt info fragment reads its arguments from this bundle: the lounge
                        // id, the map as origin, the agenda object itself, and an admin flag that
                        // is true only when getIsAdmin returns 1.
                        bundle.putInt("chasseID", mesLounges.getLoungeId());
                        bundle.putInt("from", NPConstants.FROM_MAP);
                        bundle.putParcelable("chasseObject", mesLounges);
                        bundle.putBoolean("isAdmin", (mesLounges.getIsAdmin() == 1));

                        FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                        ((NaturapassApplication)context.getApplicationContext()).setCurrentScreen(105);
                        ChasseNonAdminInfoFragment fragment = new ChasseNonAdminInfoFragment();
                        fragment.setArguments(bundle);
                        transaction.add(R.id.content_frame, fragment, "ChasseNonAdminInfoFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }

                    System.out.println("show agenda info here");
                }else{
                    Publications post = markerList.get(position);
                    // Markers typed TYPE_PUBLICATION open PublicationDetail, and every other type
                    // opens PostDetaiFragment with the same arguments.
                    if(post.getType() == BaseMapPoint.TYPE_PUBLICATION) {
                        PublicationDetail postDetail = PublicationDetail.getInstance(post, null, null, from, false);
                        FragmentManager fragmentManager = context.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        transaction.add(R.id.content_frame, postDetail, "PublicationDetail").commit();
                    }else{
                        PostDetaiFragment postDetail = PostDetaiFragment.getInstance(post, null, null, from, false);
                        FragmentManager fragmentManager = context.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        transaction.add(R.id.content_frame, postDetail, "PostDetaiFragment").commit();
                    }
                }
                // Reached on every tap, whichever branch ran.
                dismiss();
            }
        });
	}

	private void fillListView() {
		markerListView.setAdapter(new StableArrayAdapter());
    }

	private class StableArrayAdapter extends BaseAdapter  {
		@Override
		public int getCount() {
			return markerList.size();
		}

		@Override
		public Object getItem(int position) {
			return markerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a new row, and the whole fill is wrapped in one catch. Any exception
		 * therefore leaves the row partly filled, but the row is still returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.marker_item_list, parent, false);
			
			TextView tvPublishDate = (TextView) convertView.findViewById(R.id.firstLine);
			TextView tvOwnerName = (TextView) convertView.findViewById(R.id.secondLine);
			ImageView imgMarker = (ImageView) convertView.findViewById(R.id.icon);
			
				Publications currentMarker =  markerList.get(position);
			try {
                if(markerList.get(position).getMediaType() != null && markerList.get(position).getMediaType().equals("AGENDA_TYPE")){
                    // A non-numeric post id throws NumberFormatException, which the outer handler
                    // catches. A missing agenda leaves the title and date text from the layout,
                    // though the color and icon are still set.
                    MesLounges mesLounges = huntDB.getAgenda(Integer.parseInt(currentMarker.getPostId()));
                    if(mesLounges != null){
                        tvPublishDate.setText(mesLounges.getLoungeName());

                        String str_start_date = null;
                        String str_end_date = null;
                        try {

                            // Both dates are parsed before either is formatted. A failure in
                            // either leaves both strings null, and the line then reads null -
                            // null.
                            Date date1 = DateUtils.sdf_input.parse(mesLounges.getMeetingDate());
                            Date date2 = DateUtils.sdf_input.parse(mesLounges.getEndDate());

                            str_start_date = DateUtils.sdf_output_hunt_time.format(date1);
                            str_end_date = DateUtils.sdf_output_hunt_time.format(date2);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        tvOwnerName.setText(str_start_date + " - " + str_end_date);
                    }
                    tvOwnerName.setTextColor(ContextCompat.getColor(context, R.color.chasse_actionbar));
                    imgMarker.setImageResource(R.drawable.ic_agenda_on_map);
                }else {
                    // Fails on a missing owner id, leaving the row unfilled
                    currentMarker.getOwnerId().equalsIgnoreCase(currentUserId);

                    // If the date fails to parse, str_value stays null and the date line is shown
                    // empty.
                    String str_value = null;
                    try {
                        Date date = DateUtils.sdf_input.parse(currentMarker.getCreated());
                        str_value = DateUtils.sdf_output.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The icon defaults to the text marker and is switched by comparing the media
                    // type with the photo and video type strings.
                    int imgMarkerID = R.drawable.ic_my_text_on_map;
                    // First and last names are joined with no separator, e.g. A and B give AB.
                    String strOwnerName = currentMarker.getOwnerFirstName() + currentMarker.getOwnerLastName();

                    tvPublishDate.setText(str_value);
                    tvOwnerName.setText(strOwnerName);
                    tvOwnerName.setTextColor(ContextCompat.getColor(context, R.color.mur_actionbar_background));
                    if(currentMarker.getMediaType() != null && currentMarker.getMediaType().equals(context.getString(R.string.photo_type)))
                        imgMarkerID = R.drawable.ic_my_photo_on_map;
                    else
                    if(currentMarker.getMediaType() != null && currentMarker.getMediaType().equals(context.getString(R.string.video_type)))
                        imgMarkerID = R.drawable.ic_my_video_on_map;

                    imgMarker.setImageResource(imgMarkerID);

                    if(!TextUtils.isEmpty(currentMarker.getMarkerPicto())){
                        // The options are rebuilt for each row so that the chosen type icon serves
                        // as placeholder while loading, for an empty URI and on failure. The
                        // shared markerEmpty field is overwritten each time.
                        markerEmpty = new DisplayImageOptions.Builder()
                                .showImageOnLoading(imgMarkerID)
                                .showImageForEmptyUri(imgMarkerID)
                                .showImageOnFail(imgMarkerID)
                                .cacheInMemory(true)
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();

                        try {
                            imageLoader.displayImage(BaseWebService.getBaseImageUrl()
                                    + currentMarker.getMarkerPicto(), imgMarker, markerEmpty);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
}
