/*
 * Adds a new paper or edits an existing one in the profile settings, with a name, a description
 * and one optional photo. The Paper passed to getInstance selects the mode: null means create and
 * PostPager runs, otherwise the fields are filled from it and EditPaper runs. A photo comes from
 * the camera or the gallery through a chooser dialog and onActivityResult, and selectedMediaPath
 * holds it for both preview and upload. After a successful save, the server's paper JSON is merged
 * into the "paper_cache" file and a scaled copy of the photo is stored under ROOT_PATH/profiles
 * with the server's file name. displayPhoto(false) looks in that folder first on a later edit.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamAddPaperFragment extends ParamBaseFragment implements View.OnClickListener {

    private static final String TAG = "ParamAddPagerFragment";

    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick; they only
     * need to differ from each other.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 2889;

    private LinearLayout rlPhoto;
    private RelativeLayout rlPhotoSelected;
    private TextView tvTitle;
    private RelativeLayout rlValider;
    private RelativeLayout rlEditPhoto;
    private LinearLayout btnInsertPhoto;
    private ImageView ivSelectedPhoto;
    private EditText et_name_paper;
    private EditText et_des_paper;

    private TextView tv_title_pager;
    private TextView tv_des_pager;

    private DisplayImageOptions imageOptions;

    /**
     * Null while creating a paper, and the paper being edited otherwise; onClick uses this to
     * choose between PostPager and EditPaper.
     */
    private Paper paper;
    /**
     * Holds either a local absolute file path, set by the camera or gallery, or the
     * server-relative path of the paper's first document, set by display(). The upload and cache
     * code in both tasks reads it.
     */
    private String selectedMediaPath;
    private Uri mImageCaptureUri;

    /**
     * Prefix that turns a local absolute path into a file URI that the image loader can read.
     */
    private final String file_path = "file:///";

    /**
     * Stores the paper under the "paper" argument key, which onCreate reads back; passing null
     * opens the screen in add mode.
     */
    public static ParamAddPaperFragment getInstance(Paper _paper) {
        ParamAddPaperFragment fragment = new ParamAddPaperFragment();
        Bundle b = new Bundle();
        b.putParcelable("paper", _paper);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the fragment keeps the paper it
        // was showing. onSaveInstanceState writes it under the same key.
        if (savedInstanceState != null) {
            paper = savedInstanceState.getParcelable("paper");
        } else {
            paper = getArguments() != null ? (Paper) getArguments().getParcelable("paper") : null;
        }
        // The same placeholder drawable is shown while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk and decoded as RGB_565.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg).showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("paper", paper);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.param_add_pager, container, false);

        setupMenuBar(view, 5);

        et_name_paper = (EditText) view.findViewById(R.id.et_name_pager);
        et_des_paper = (EditText) view.findViewById(R.id.et_des);

        tv_title_pager = (TextView) view.findViewById(R.id.tv_title_pager);
        tv_des_pager = (TextView) view.findViewById(R.id.tv_des_pager);

        rlValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        ivSelectedPhoto = (ImageView) view.findViewById(R.id.photo_selected);
        btnInsertPhoto = (LinearLayout) view.findViewById(R.id.insert_photo);
        rlPhotoSelected = (RelativeLayout) view.findViewById(R.id.rl_photo_selected);
        rlPhoto = (LinearLayout) view.findViewById(R.id.rl_photo);
        tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);
        rlEditPhoto = (RelativeLayout) view.findViewById(R.id.rl_edit_photo);

        // The screen starts with the empty "insert photo" area visible; displayPhoto switches to
        // the preview only after an image finishes loading.
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);

        btnInsertPhoto.setOnClickListener(this);
        rlEditPhoto.setOnClickListener(this);
        rlValider.setOnClickListener(this);

        // display() fills the fields and must run after the views above are looked up, because it
        // writes into them.
        if (paper != null) {
            display();
            tvTitle.setText(mActivity.getString(R.string.param_edit_pager));
        } else {
            tvTitle.setText(mActivity.getString(R.string.param_add_pager));
        }
        setupViews(view, true);

        tvTitle.setTypeface(helevita_bold);
        tv_des_pager.setTypeface(helevita_bold);
        tv_title_pager.setTypeface(helevita_bold);

        return view;
    }

    /**
     * Copies the paper's name, text and title into the views. The first document's data becomes
     * selectedMediaPath and its preview is loaded through the server or local-cache path. If the
     * paper has no documents, or the first one has an empty data string, the insert-photo area
     * stays visible.
     */
    public void display() {
        et_name_paper.setText(paper.name);
        et_des_paper.setText(paper.text);
        tv_des_pager.setText(paper.title);
        ArrayList<WeaponAlbum> medias = paper.documents;
        if (medias != null && medias.size() > 0) {
            WeaponAlbum media = medias.get(0);
            final String mediaUrl = media.data;
            if (!TextUtils.isEmpty(mediaUrl)) {
                selectedMediaPath = mediaUrl;
                displayPhoto(false);
            }
        }
        // The type decides which fields may be edited: 1 locks both, 2 unlocks only the name, 3
        // unlocks only the description, and any other value unlocks both. EditPaper still sends
        // the stored name for every type except 0.
        switch (paper.type) {
            case 1:
                et_name_paper.setEnabled(false);
                et_des_paper.setEnabled(false);
                break;
            case 2:
                et_name_paper.setEnabled(true);
                et_des_paper.setEnabled(false);
                break;

            case 3:
                et_name_paper.setEnabled(false);
                et_des_paper.setEnabled(true);
                break;

            default:
                et_name_paper.setEnabled(true);
                et_des_paper.setEnabled(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The empty photo area and the edit button on a chosen photo open the same chooser, so
            // picking again replaces selectedMediaPath.
            case R.id.insert_photo:
                showDialogToSelectMedia();
                break;

            case R.id.rl_edit_photo:
                showDialogToSelectMedia();
                break;

            case R.id.btn_suivant:
                // Hides the soft keyboard before the progress dialog appears; getCurrentFocus can
                // be null when no view has focus, which is why it is checked.
                View view = mActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (paper == null) {
                    new PostPager().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new EditPaper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a title-less, cancelable dialog listing the entries of alert_post_photo_dropdown.
     * Position 0 starts the camera and position 1 starts the gallery picker; other positions do
     * nothing. The dialog closes after any tap.
     */
    public void showDialogToSelectMedia() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView listView = (ListView) dialog.findViewById(R.id.listview);
        String[] dropDowns = getResources().getStringArray(R.array.alert_post_photo_dropdown);
        DialogListAdapter dialogAdapter = new DialogListAdapter(new ArrayList<String>(Arrays.asList(dropDowns)));
        listView.setAdapter(dialogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                switch (position) {
                    case 0:
                        // selectedMediaPath is set before the camera runs, so onActivityResult's
                        // camera branch can use it without reading the result intent.
                        File mimageFile = CommonMethods.getOutputMediaFile();
                        selectedMediaPath = mimageFile.getAbsolutePath();
                        mImageCaptureUri = Uri.fromFile(CommonMethods.getOutputMediaFile());
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to this URI instead of returning a
                        // thumbnail in the result data.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);
                        break;
                    case 1:
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, GALLERY_PHOTO_REQUEST);
                        break;

                    default:
                        break;
                }
                dialog.cancel();
            }
        });
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any result other than RESULT_CANCELED is accepted. The preview is shown only if
            // checkMediaSizeBeforeUpload approves the file at selectedMediaPath.
            if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
                boolean isVideoSizeValid = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                if (isVideoSizeValid) {
                    displayPhoto(true);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }
        // The gallery returns a content URI that CommonMethods.getPath turns into a file path. A
        // null path leaves the preview unchanged, and any exception is logged rather than passed
        // on.
        if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != Activity.RESULT_CANCELED) {
            try {
                Uri selectedImageUri = data.getData();
                selectedMediaPath = CommonMethods.getPath(selectedImageUri, mActivity);
                Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> " + selectedMediaPath);
                Logger.d("uri", String.valueOf(selectedMediaPath));
                if (selectedMediaPath != null) {
                    boolean isVideoSizeValid = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                    if (isVideoSizeValid) {
                        displayPhoto(true);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With fromPicker true, selectedMediaPath is a local file and is shown directly. With false,
     * it is a server path and goes through the local thumbnail cache. In every branch the insert
     * area is swapped for the preview only in onLoadingComplete, so a failed load leaves the
     * insert area in place.
     */
    private void displayPhoto(boolean fromPicker) {
        if (fromPicker) {
            String url = file_path + selectedMediaPath;
            imageLoader.displayImage(url, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUrl, view, loadedImage);
                    rlPhoto.setVisibility(View.GONE);
                    rlPhotoSelected.setVisibility(View.VISIBLE);
                }
            });
        } else {
            /**
             * 1. Check photo into SD card 2. If photo not in SD card, load photo from webservice 3. Load photo into UIL, after point 1 or 2.
             */
            String fileName = selectedMediaPath.substring(selectedMediaPath.lastIndexOf("/") + 1, selectedMediaPath.length());
            final String path = Utils.ROOT_PATH + "/profiles/" + fileName;
            final File path_thumb = new File(path);
            // A thumbnail saved earlier by this screen or by the upload tasks is reused, so no
            // network request is made.
            if (path_thumb.exists()) {
                imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUrl, view, loadedImage);
                        rlPhoto.setVisibility(View.GONE);
                        rlPhotoSelected.setVisibility(View.VISIBLE);
                    }

                });
            } else {
                final String path_thumb_string = path_thumb.getPath();
                // Downloads from the base image URL plus the stored path, saves
                // Utils.scaleDown(bitmap, 500, false) to the cache path, and then shows the saved
                // file. Later opens of the same paper then take the local branch above.
                imageLoader.loadImage(BaseWebService.getBaseImageUrl() + selectedMediaPath, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUrl, view, loadedImage);
                        Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), path_thumb_string);
                        imageLoader.displayImage(file_path + path, ivSelectedPhoto, imageOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUrl, view, loadedImage);
                                rlPhoto.setVisibility(View.GONE);
                                rlPhotoSelected.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                });
            }

        }

    }

    /**
     * Creates a paper. onPreExecute reads the fields on the UI thread, doInBackground posts the
     * form and updates the cache, and onPostExecute closes the screen only on success.
     */
    class PostPager extends AsyncTask<Void, Void, Void> {

        String name, desc;
        JSONObject jsonObj;
        WebResponse response;

        /**
         * The response is preset to code 400 so that, if doInBackground throws before a reply
         * arrives, onPostExecute sees a non-200 code and stays on the screen.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
            name = et_name_paper.getText().toString();
            desc = et_des_paper.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A LinkedHashMap keeps the form fields in insertion order: name, text, then the
            // optional file.
            HashMap<String, String> map = new LinkedHashMap<String, String>();
            map.put("paper[name]", name);
            map.put("paper[text]", desc);
            // The photo is sent only when one was chosen. Its value joins getFileName() and the
            // local path with "--", and postFile receives that string.
            if (!TextUtils.isEmpty(selectedMediaPath)) {
                map.put("paper[medias][1000][file]", getFileName() + "--" + selectedMediaPath);
            }
            try {
                response = BaseWebService.getInstance().postFile("v2/users/profiles/papers", map);
                if (response.code == 200) {
                    JSONObject paperObj;
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("paper")) {
                            paperObj = jsonObj.getJSONObject("paper");
                            JSONArray papers;
                            // The new paper's JSON is appended to whatever array the cache already
                            // holds; an empty or missing cache starts a new array with just this
                            // paper.
                            String papersString = loadJsonFile("paper_cache");
                            if (!TextUtils.isEmpty(papersString)) {
                                papers = new JSONArray(papersString);
                            } else {
                                papers = new JSONArray();
                            }
                            papers.put(paperObj);
                            writeJsonfile("paper_cache", papers.toString());
                            // Records that the paper list changed; the flag is only ever set to
                            // true here.
                            PreferenceUtils.saveBoolean("param_paper_added", true, mActivity);
                            if (paperObj.has("medias")) {
                                JSONArray medias = paperObj.getJSONArray("medias");
                                if (medias != null && medias.length() > 0) {
                                    JSONObject firstMedia = medias.getJSONObject(0);
                                    if (firstMedia.has("path")) {
                                        String path = firstMedia.getString("path");
                                        // The thumbnail is saved under the file name the server
                                        // gave the first media, taken after its last slash.
                                        // displayPhoto(false) derives the same name from the
                                        // document path, so it finds this file when the paper is
                                        // edited later.
                                        String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                                        final File dic = new File(Utils.ROOT_PATH + "/profiles", fileName);
                                        // Reads the local photo again and stores a scaled copy.
                                        // The null check skips the save when no bitmap was
                                        // produced.
                                        imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                if (loadedImage != null) {
                                                    Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), dic.getPath());
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            if (response.code == 200) {
                onBackPress();
            }
        }

    }

    /**
     * Updates an existing paper at a URL built from paper.id, using the same pre-set 400 code and
     * close-on-200 flow as PostPager.
     */
    class EditPaper extends AsyncTask<Void, Void, Void> {
        String name, desc;
        JSONObject jsonObj;
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
            name = et_name_paper.getText().toString();
            desc = et_des_paper.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = "v2/users/" + paper.id + "/profiles/papers/media";
            try {
                HashMap<String, String> map = new LinkedHashMap<String, String>();
                // Only type 0 sends the name typed by the user; every other type resends the
                // stored name, even when the field is enabled.
                if (paper.type == 0) {
                    map.put("paper[name]", name);
                } else {
                    map.put("paper[name]", paper.name);
                }
                map.put("paper[text]", desc);
                // A photo counts as new unless the paper already has a document whose data equals
                // selectedMediaPath, compared without case, or no path is selected. For example,
                // after display() both hold "uploads/a.jpg", so nothing is sent; after a gallery
                // pick the local path differs, so the file is uploaded.
                boolean isNewPhoto = true;
                ArrayList<WeaponAlbum> medias = paper.documents;
                if (medias != null && medias.size() > 0) {
                    WeaponAlbum media = medias.get(0);
                    final String mediaUrl = media.data;
                    if (!TextUtils.isEmpty(selectedMediaPath) && !mediaUrl.equalsIgnoreCase(selectedMediaPath)) {

                    } else {
                        // keep photo, don't update
                        isNewPhoto = false;
                    }

                }
                // If the paper had no documents, any selected path is uploaded.
                if (isNewPhoto && !TextUtils.isEmpty(selectedMediaPath)) {
                    map.put("paper[medias][1000][file]", getFileName() + "--" + selectedMediaPath);
                }
                response = BaseWebService.getInstance(10).postFile(url, map);
                if (response.code == 200) {
                    JSONObject paperObj;
                    if (!TextUtils.isEmpty(response.content)) {
                        jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("paper")) {
                            paperObj = jsonObj.getJSONObject("paper");
                            // The returned id finds the cached entry to replace.
                            int paperId = paperObj.getInt("id");
                            String papersString = loadJsonFile("paper_cache");
                            // The cache is rebuilt in its original order, with the entry whose id
                            // matches swapped for the server's version. A paper missing from a
                            // non-empty cache is not added. An empty cache becomes a one-element
                            // array.
                            JSONArray papers = new JSONArray();
                            if (!TextUtils.isEmpty(papersString)) {

                                JSONArray papersArr = new JSONArray(papersString);
                                for (int i = 0; i < papersArr.length(); i++) {
                                    JSONObject _paper = papersArr.getJSONObject(i);
                                    if (_paper.getInt("id") == paperId) {
                                        papers.put(paperObj);
                                    } else {
                                        papers.put(_paper);
                                    }
                                }
                            } else {
                                papers.put(paperObj);
                            }
                            writeJsonfile("paper_cache", papers.toString());
                            PreferenceUtils.saveBoolean("param_paper_added", true, mActivity);
                            if (paperObj.has("medias")) {
                                JSONArray mediaArray = paperObj.getJSONArray("medias");
                                if (mediaArray != null && mediaArray.length() > 0) {
                                    JSONObject firstMedia = mediaArray.getJSONObject(0);
                                    if (firstMedia.has("path")) {
                                        String path = firstMedia.getString("path");
                                        String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                                        final File dic = new File(Utils.ROOT_PATH + "/profiles", fileName);
                                        // Like PostPager, this loads selectedMediaPath as a local
                                        // file and stores the scaled copy under the server's file
                                        // name for displayPhoto(false).
                                        imageLoader.loadImage(file_path + selectedMediaPath, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                if (loadedImage != null) {
                                                    Utils.saveBitmapToFile(Utils.scaleDown(loadedImage, 500, false), dic.getPath());
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }
                    }
                } else {
                    showToast(R.string.common_request_error);
                }
            } catch (Exception e) {
                // Unlike PostPager, failures here are logged before the task falls through to
                // onPostExecute.
                Logger.d(getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressDialog(false);
            if (response.code == 200) {
                onBackPress();
            }
        }
    }

    /**
     * Feeds the chooser dialog's options; item ids are just the positions.
     */
    private class DialogListAdapter extends BaseAdapter {

        private final ArrayList<String> data;

        public DialogListAdapter(ArrayList<String> _data) {
            data = _data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row for every position without reusing convertView, sets the regular
         * typeface and the option text, and returns the TextView found in that row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.alert_list_row, parent, false);
            TextView tv = (TextView) convertView.findViewById(R.id.spinnerText);
            tv.setTypeface(helevita_regular);
            tv.setText(data.get(position));
            return tv;
        }
    }

    /**
     * Each menu callback first calls the base version and
     * returnFragmentByName("MyProfileListFragment"). It then adds the target fragment over
     * content_frame under its tag and pushes the transaction onto the back stack, so Back returns
     * here.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fragmentGenInformation = new GeneralEmailFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragmentGenInformation, "GeneralEmailFragment");
        fragmentTransaction.addToBackStack("GeneralEmailFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fragmentGenInformation = new GeneralSmartPhoneFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragmentGenInformation, "GeneralSmartPhoneFragment");
        fragmentTransaction.addToBackStack("GeneralSmartPhoneFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fragmentFav = new ParamFavoriteFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragmentFav, "ParamFavoriteFragment");
        fragmentTransaction.addToBackStack("ParamFavoriteFragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fragmentPub = new ParamPublicationFragment();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragmentPub, "ParamPublicationFragment");
        // Unlike the other three callbacks, this back-stack entry has no name, so it cannot be
        // popped by name.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
