/*
 * Keeps the chosen medium in mediaPath and mediaType, and the camera's target file in pendingPath.
 * All three survive recreation through the instance state. They are copied into the shared draft
 * only by updateDraft, together with the message and the spinner's share code, just before the
 * screen opens the map step or the final step. onCreateView either reloads the existing draft or
 * creates one with the default sharing and clears the stored recipient lists. onResume refreshes
 * the place line each time the screen comes back. Camera and gallery answers arrive in
 * onActivityResult, keyed by request code, and a file is kept only if its path resolves and
 * CommonMethods accepts its size.
 */
package fr.elnobex.naturapass.fragments.publication;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupBaseFragment;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * First step of the publication flow: the message, a photo or a video, who it is shared with. The
 * draft is the application-wide publication (NaturapassApplication.getPublications) that the next
 * steps fill in: "localiser" goes through the map (step 2), the legend (step 3) and the colour
 * (step 4), which come back here, and "publier" hands the draft to CreateComplete. A publication
 * with neither a message nor a medium is refused.
 *
 * With a publication in the arguments (from EditListFragment), the screen edits its message only
 * and sends it at once.
 */
public class CreatePublicationStep1 extends CreateGroupBaseFragment implements View.OnClickListener {

	/** add_param values: open the camera for a photo or a video as soon as the screen shows. */
	public static final int ADD_PHOTO = 100;
	public static final int ADD_VIDEO = 101;

	/**
	 * Request codes for onActivityResult; each one gives both the source (camera or gallery) and
	 * the medium type.
	 */
	private static final int REQUEST_PHOTO_CAMERA = 1889;
	private static final int REQUEST_PHOTO_GALLERY = 2889;
	private static final int REQUEST_VIDEO_CAMERA = 2000;
	private static final int REQUEST_VIDEO_GALLERY = 3000;

	/** Share codes of the spinner's entries, in the order of the array publication_share_display. */
	private static final String[] SHARE_VALUES = { "0", "1", "3" };

	/**
	 * The screen that opened the flow; it decides which recipient lists resetSharingIds keeps, and
	 * it is passed on to the next steps.
	 */
	private int from = NPConstants.FROM_MUR;
	/**
	 * Not put in the instance state and reset to 0 after use, so the camera opens only on the
	 * first creation, not after a rotation or a return to this screen.
	 */
	private int add_param = 0;
	/**
	 * Non-null only in edit mode.
	 */
	private Publications mEditPublication;

	private EditText etContent;
	private LinearLayout btnInsertPhoto, btnInsertVideo, all_button;
	private RelativeLayout rlPhotoSelected, rlVideoSelected, btnLocaliser, btnSuivant;
	private ImageView ivSelectedPhoto, ivSelectedVideo;
	private ImageButton btnClosePhoto, btnCloseVideo;
	private Spinner spinnerShare;
	private TextView tvLocation, txt_btn_suivant;

	/** The chosen medium: a local file, of type Publications.PHOTO_TYPE or VIDEO_TYPE. */
	private String mediaPath, mediaType;
	/** The file the camera is writing into, until it answers. */
	private String pendingPath;

	/**
	 * post null starts or resumes the draft, and a publication switches to edit mode; add is
	 * ADD_PHOTO, ADD_VIDEO or 0.
	 */
	public static CreatePublicationStep1 getInstance(Publications post, int from, int add) {
		Bundle args = new Bundle();
		args.putParcelable("post", post);
		args.putInt("from", from);
		args.putInt("add_param", add);
		CreatePublicationStep1 fragment = new CreatePublicationStep1();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// After a recreation the saved fields replace the arguments, so a medium chosen before a
		// rotation is kept.
		if (savedInstanceState != null) {
			mEditPublication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			mediaPath = savedInstanceState.getString("mediaPath");
			mediaType = savedInstanceState.getString("mediaType");
			pendingPath = savedInstanceState.getString("pendingPath");
		} else {
			mEditPublication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
			add_param = getArguments() != null ? getArguments().getInt("add_param", 0) : 0;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", mEditPublication);
		outState.putInt("from", from);
		outState.putString("mediaPath", mediaPath);
		outState.putString("mediaType", mediaType);
		outState.putString("pendingPath", pendingPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_pub_message, container, false);

		etContent = (EditText) view.findViewById(R.id.et_content);
		all_button = (LinearLayout) view.findViewById(R.id.all_button);
		btnInsertPhoto = (LinearLayout) view.findViewById(R.id.insert_photo);
		btnInsertVideo = (LinearLayout) view.findViewById(R.id.insert_video);
		rlPhotoSelected = (RelativeLayout) view.findViewById(R.id.rl_photo_selected);
		rlVideoSelected = (RelativeLayout) view.findViewById(R.id.rl_video_selected);
		ivSelectedPhoto = (ImageView) view.findViewById(R.id.photo_selected);
		ivSelectedVideo = (ImageView) view.findViewById(R.id.video_selected);
		btnClosePhoto = (ImageButton) view.findViewById(R.id.btn_close_photo);
		btnCloseVideo = (ImageButton) view.findViewById(R.id.btn_close_video);
		spinnerShare = (Spinner) view.findViewById(R.id.spinner_share);
		btnLocaliser = (RelativeLayout) view.findViewById(R.id.rl_localiser);
		tvLocation = (TextView) view.findViewById(R.id.tv_location);
		btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
		txt_btn_suivant = (TextView) view.findViewById(R.id.continue_tv);
		TextView title = (TextView) view.findViewById(R.id.title);

		btnInsertPhoto.setOnClickListener(this);
		btnInsertVideo.setOnClickListener(this);
		btnClosePhoto.setOnClickListener(this);
		btnCloseVideo.setOnClickListener(this);
		btnLocaliser.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);

		ArrayAdapter<String> shareAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item,
				mActivity.getResources().getStringArray(R.array.publication_share_display));
		shareAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerShare.setAdapter(shareAdapter);

		setupViews(view, true);
		handleHeaderBotton(view, true, mEditPublication != null);
		title.setTypeface(helevita_bold);

		if (mEditPublication != null) {
			// Only the message is edited here; the medium, place and sharing have their own screens
			etContent.setText(mEditPublication.getContent());
			all_button.setVisibility(View.GONE);
			spinnerShare.setVisibility(View.GONE);
			btnLocaliser.setVisibility(View.GONE);
			// In edit mode the button shows the valider string in upper case, using the default
			// locale.
			txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
		} else {
			NaturapassApplication application = (NaturapassApplication) mActivity.getApplicationContext();
			application.setShowAlertExist(from);
			Publications draft = application.getPublications();
			// With no draft in the application, a new one takes the user's default sharing. Only
			// then are the recipient lists reset, so returning to an existing draft keeps them.
			if (draft == null) {
				draft = new Publications();
				draft.setType(BaseMapPoint.TYPE_PUBLICATION);
				draft.setShare(String.valueOf(PreferenceManager.getDefaultSharing(mActivity)));
				application.setPublications(draft);
				resetSharingIds();
			}
			etContent.setText(draft.getContent());
			// After a recreation mediaPath is already set, and the draft's older medium is not
			// read.
			if (mediaPath == null && !TextUtils.isEmpty(draft.getMediaType())) {
				mediaPath = draft.getMediaPath();
				mediaType = draft.getMediaType();
			}
			// indexOf gives -1 for a code not in SHARE_VALUES, such as null, and Math.max then
			// selects the first entry. Example: share "3" selects position 2.
			spinnerShare.setSelection(Math.max(0, Arrays.asList(SHARE_VALUES).indexOf(draft.getShare())));
			displayMedia();

			switch (add_param) {
				case ADD_PHOTO:
					addPhoto();
					break;
				case ADD_VIDEO:
					addVideo();
					break;
			}
			// Cleared so that a later rebuild of the view does not open the camera again.
			add_param = 0;
		}
		return view;
	}

	/**
	 * A new publication is shared with the group or hunt it is made from, which the calling screen
	 * puts in the preferences; the other lists start empty.
	 */
	private void resetSharingIds() {
		// The persons list is always emptied. The groups list is kept when the flow starts from a
		// group or group map. The hunts list is kept when it starts from a hunt, hunt map or one
		// of the two live screens.
		PreferenceUtils.saveString(PreferenceUtils.PUBLICATION_PERSONS, "", mActivity);
		if (from != NPConstants.FROM_GROUP && from != NPConstants.FROM_GROUP_MAP) {
			PreferenceUtils.saveString(PreferenceUtils.PUBLICATION_GROUPS, "", mActivity);
		}
		if (from != NPConstants.FROM_CHASSE && from != NPConstants.FROM_CHASSE_MAP && from != NPConstants.FROM_MAP_LIVE && from != NPConstants.FROM_MUR_LIVE) {
			PreferenceUtils.saveString(PreferenceUtils.PUBLICATION_HUNTS, "", mActivity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().hide();
		if (mEditPublication == null) {
			// Back from the map steps: the place they gave the draft
			Publications draft = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
			if (draft != null && "true".equals(draft.getGeoLoc())) {
				// The address when there is one, otherwise the raw coordinates, for example "48.8,
				// 2.3".
				tvLocation.setText(!TextUtils.isEmpty(draft.getAddress()) ? draft.getAddress() : draft.getLati() + ", " + draft.getLongi());
			} else {
				tvLocation.setText(R.string.publication_no_location);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The keyboard may still be open over the message field when the view goes away.
		hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.insert_photo:
				showDialogToSelectMedia(true);
				break;
			case R.id.insert_video:
				showDialogToSelectMedia(false);
				break;
			case R.id.btn_close_photo:
			// Both close buttons drop the single medium and bring back the insert buttons. The
			// draft keeps its old medium until updateDraft writes the null path.
			case R.id.btn_close_video:
				mediaPath = null;
				mediaType = null;
				displayMedia();
				break;
			case R.id.rl_localiser:
				hideKeyboard();
				// The draft is written before the map step, which reads it and comes back here
				// with the place.
				updateDraft();
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.addToBackStack(null);
				ft.add(R.id.content_frame, CreatePublicationStep2.createInstance(null, from), "CreatePublicationStep2").commit();
				break;
			case R.id.btn_suivant:
				hideKeyboard();
				String content = etContent.getText().toString().trim();
				// In edit mode the emptiness check is made in updateContent, where the edited
				// publication's own medium counts.
				if (mEditPublication != null) {
					updateContent(content);
				} else if (TextUtils.isEmpty(content) && TextUtils.isEmpty(mediaPath)) {
					CommonMethods.showAlert(mActivity, getString(R.string.publication_empty));
				} else {
					Publications draft = updateDraft();
					FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
					transaction.addToBackStack(null);
					transaction.add(R.id.content_frame, CreateComplete.createInstance(draft, from), "CreateComplete").commit();
				}
				break;
		}
	}

	/** Writes the message, the medium and the share of the screen into the draft. */
	private Publications updateDraft() {
		NaturapassApplication application = (NaturapassApplication) mActivity.getApplicationContext();
		Publications draft = application.getPublications();
		// A null mediaPath here also clears the draft's medium.
		draft.setContent(etContent.getText().toString().trim());
		draft.setMediaType(mediaType);
		draft.setMediaPath(mediaPath);
		// The spinner position maps back to a share code: position 1 gives "1", position 2 gives
		// "3".
		draft.setShare(SHARE_VALUES[spinnerShare.getSelectedItemPosition()]);
		application.setPublications(draft);
		return draft;
	}

	/** Sends the edited message, then goes back under EditListFragment. */
	private void updateContent(String content) {
		// The publication's stored medium lets an empty message through.
		if (TextUtils.isEmpty(content) && TextUtils.isEmpty(mEditPublication.getMediaPath())) {
			CommonMethods.showAlert(mActivity, getString(R.string.publication_empty));
			return;
		}
		mEditPublication.setContent(content);
		new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
			@Override
			public void finish(boolean success, Publications publication) {
				if (success) {
					showAlertEditPublication(new BaseFragment.AlertListener() {
						@Override
						public void finish(boolean ok) {
							// Pops count minus index entries from the top. With 5 entries and
							// index 2, that is three pops, leaving entries 0 and 1.
							int index = getIndex("EditListFragment");
							FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
							for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= index; i--) {
								fragmentManager.popBackStack();
							}
							// The edit and the draft held by the application are cleared, so the
							// next creation starts with a fresh draft.
							NaturapassApplication application = (NaturapassApplication) mActivity.getApplicationContext();
							application.setShowAlertExist(-1);
							application.setmEditPublications(null);
							application.setPublications(null);
						}
					});
				}
			}
		}, UpdatePublicationDoInBackground.TYPE_CONTENT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Shows the chosen photo or video, or the buttons to choose one: a publication has one medium. */
	private void displayMedia() {
		// A type without a path counts as no medium, so the insert buttons show again.
		boolean isPhoto = Publications.PHOTO_TYPE.equals(mediaType) && mediaPath != null;
		boolean isVideo = Publications.VIDEO_TYPE.equals(mediaType) && mediaPath != null;
		rlPhotoSelected.setVisibility(isPhoto ? View.VISIBLE : View.GONE);
		rlVideoSelected.setVisibility(isVideo ? View.VISIBLE : View.GONE);
		all_button.setVisibility(isPhoto || isVideo ? View.GONE : View.VISIBLE);
		if (isPhoto) {
			imageLoader.displayImage("file://" + mediaPath, ivSelectedPhoto);
		} else if (isVideo) {
			imageLoader.displayImage("file://" + mediaPath, ivSelectedVideo);
		}
	}

	/** Camera, gallery or cancel, in the order of the arrays alert_post_photo/video_dropdown. */
	private void showDialogToSelectMedia(final boolean isPhoto) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		ListView listView = (ListView) dialog.findViewById(R.id.listview);
		String[] data = getResources().getStringArray(isPhoto ? R.array.alert_post_photo_dropdown : R.array.alert_post_video_dropdown);
		listView.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.alert_list_row, R.id.spinnerText, data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// Position 0 is the camera and position 1 the gallery; any other position only
				// closes the dialog.
				if (position == 0) {
					if (isPhoto) {
						addPhoto();
					} else {
						addVideo();
					}
				} else if (position == 1) {
					addFromGallery(isPhoto ? "image/*" : "video/*", isPhoto ? REQUEST_PHOTO_GALLERY : REQUEST_VIDEO_GALLERY);
				}
			}
		});
		dialog.show();
	}

	@Override
	public void addPhoto() {
		super.addPhoto();
		// The photo goes into a new file from CommonMethods.getOutputMediaFile; the video goes
		// into one from getVideoOutputMediaFile.
		capture(MediaStore.ACTION_IMAGE_CAPTURE, CommonMethods.getOutputMediaFile(), REQUEST_PHOTO_CAMERA);
	}

	@Override
	public void addVideo() {
		super.addVideo();
		capture(MediaStore.ACTION_VIDEO_CAPTURE, CommonMethods.getVideoOutputMediaFile(), REQUEST_VIDEO_CAMERA);
	}

	/** Opens the camera writing into file; the path is kept until the camera answers. */
	private void capture(String action, File file, int requestCode) {
		// Without write permission, this call asks for both storage permissions and returns
		// without opening the camera.
		if (!checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1002);
			return;
		}
		try {
			// Stored before launch and saved in onSaveInstanceState, because the fragment may be
			// recreated while the camera is open. For camera requests, the result intent is never
			// read for the path.
			pendingPath = file.getAbsolutePath();
			Intent intent = new Intent(action);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonMethods.getUriFromFile(mActivity, file));
			startActivityForResult(intent, requestCode);
		} catch (SecurityException e) {
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.CAMERA }, 1003);
		}
	}

	@Override
	public void addFromGallery(String type, int requestCode) {
		super.addFromGallery(type, requestCode);
		if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(type);
			startActivityForResult(intent, requestCode);
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1006);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or pick leaves the current medium untouched.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		String path = null;
		String type = null;
		switch (requestCode) {
			case REQUEST_PHOTO_CAMERA:
				path = pendingPath;
				type = Publications.PHOTO_TYPE;
				break;
			case REQUEST_VIDEO_CAMERA:
				path = pendingPath;
				type = Publications.VIDEO_TYPE;
				break;
			case REQUEST_PHOTO_GALLERY:
				// The gallery's content URI is turned into a file path by CommonMethods.getPath; a
				// missing intent gives a null path.
				path = data != null ? CommonMethods.getPath(data.getData(), mActivity) : null;
				type = Publications.PHOTO_TYPE;
				break;
			case REQUEST_VIDEO_GALLERY:
				path = data != null ? CommonMethods.getPath(data.getData(), mActivity) : null;
				type = Publications.VIDEO_TYPE;
				break;
			// Other request codes are left to the base class and change nothing here.
			default:
				return;
		}
		// When the path cannot be resolved, the failed_to_capture_video toast is shown, whether
		// the medium is a photo or a video.
		if (TextUtils.isEmpty(path)) {
			showToast(R.string.failed_to_capture_video);
		} else if (CommonMethods.checkMediaSizeBeforeUpload(mActivity, path)) {
			mediaPath = path;
			mediaType = type;
			displayMedia();
		}
	}
}
