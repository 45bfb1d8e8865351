/*
 * Shows one post photo full screen with the poster's avatar, name and date, all taken from the
 * launching Intent's extras. onCreate first tries an "original/" variant of the post image URL,
 * and its load listener falls back once to the URL as passed when that load fails. The avatar,
 * name and date views are each hidden when their extra is empty or the literal text "null".
 * Tapping the top-right area leaves the screen through onBackPressed.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.jaldalia.widget.TouchImageView;

public class ViewPhotoActivity extends Activity {
	/**
	 * Kept as a field so the anonymous load listener below can reach the loader for its retry.
	 */
	ImageLoader imageLoader = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The no-title feature has to be requested before setContentView, or the framework throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.post_fullscreen_layout);
		RelativeLayout top_right = (RelativeLayout) findViewById(R.id.top_right);
		
		TextView close_tv = (TextView) findViewById(R.id.close_tv);
		TextView username_tv = (TextView) findViewById(R.id.username_tv);
		TextView date_tv = (TextView) findViewById(R.id.date_tv);
		final TouchImageView detail_image = (TouchImageView) findViewById(R.id.detail_image);		
		ImageView dialog_profile_image = (ImageView) findViewById(R.id.dialog_profile_image);
		final Typeface roboto_light = Typeface.createFromAsset(getAssets(),
				"HelveticaNeue-Roman.otf");
		final Typeface roboto_condensed = Typeface.createFromAsset(getAssets(), "helveticaneue-bold-webfont.ttf");
		close_tv.setTypeface(roboto_light);
		username_tv.setTypeface(roboto_condensed);
		date_tv.setTypeface(roboto_light);
		
		
		// Options for the large photo: no memory cache, disk cache on, decoded with an integer
		// sample size per IN_SAMPLE_INT, and stored as RGB_565, which uses two bytes per pixel
		// instead of four.
		final DisplayImageOptions options_post = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo)
		.cacheInMemory(false)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Avatar options: the corner radius is half the mur_detail_post_image_wh dimension, so a
		// square image of that size is drawn as a circle; it is scaled EXACTLY and cached in
		// memory as well as on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
		.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
		.showImageOnFail(R.drawable.avatar_circle)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();		
	
		imageLoader = ImageLoader.getInstance();
		// getExtras() is read for every value, so the Intent must carry a Bundle; postImgUrl must
		// also be non-null because contains() is called on it.
		String profileImgUrl = getIntent().getExtras().getString("profileImgUrl");
		final String postImgUrl = getIntent().getExtras().getString("postImgUrl");
		final String fullName = getIntent().getExtras().getString("fullName");
		String createdDate = getIntent().getExtras().getString("createdDate");
		String imgUrl = postImgUrl;
		// Only the first matching marker is rewritten, and replace() changes every occurrence:
		// ".../resize/a.jpg" becomes ".../original/a.jpg", and a URL with neither marker is loaded
		// unchanged.
		if(postImgUrl.contains("resize/")) {
			String replacement = "original/";
			String regex = "resize/";
			imgUrl = postImgUrl.replace(regex, replacement);
			
		} else if(postImgUrl.contains("thumb/")) {
			String replacement = "original/";
			String regex = "thumb/";
			imgUrl = postImgUrl.replace(regex, replacement);
			
		} 
		imageLoader.displayImage(imgUrl , detail_image, options_post, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			// The retry passes no listener, so a second failure shows the empty_photo fail image
			// instead of retrying again.
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {				
				// fall back to the URL as given when the original size is unavailable
				imageLoader.displayImage(postImgUrl , detail_image, options_post);
			}										
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {			
				
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		// An empty or null extra and the literal string "null" are all treated as missing.
		if(!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
			imageLoader.displayImage(profileImgUrl, dialog_profile_image, options);
		} else {
			
			// GONE rather than INVISIBLE, so the layout keeps no space for the missing avatar.
			dialog_profile_image.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(fullName) && !fullName.equals("null")) {
			username_tv.setText(fullName);
		} else {
			
			username_tv.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {
			date_tv.setText(createdDate);
		} else {
			
			date_tv.setVisibility(View.GONE);
		}
		
		top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Leaves the screen the same way the system back key does.
				onBackPressed();
			}
		});
    }
    @Override
	protected void onStart() {
		super.onStart();
	}	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
