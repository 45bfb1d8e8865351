/*
 * Dialog base class that loads four typefaces, avatar display options and the shared image loader
 * when constructed, so subclasses can use them straight away. Subclasses can restyle their views
 * with overrideFonts, size the window as a share of the screen with setSizeforDialog, and show or
 * hide one reusable progress dialog. Both constructors do the same setup and differ only in
 * whether a theme is passed.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.Logger;

public class BaseDialog extends Dialog {

	protected Context mContext;
	protected ProgressDialog mProgressDialog;
	protected Typeface helevita_regular, helevita_bold, roboto_condensed, roboto_bold_condensed;
	protected DisplayImageOptions avatarOptions;
	protected ImageLoader imageLoader;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf"); 
		helevita_bold = Typeface.createFromAsset(mContext.getAssets(), "helveticaneue-bold-webfont.ttf");
		roboto_condensed = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Condensed.ttf");
		roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "Roboto-BoldCondensed.ttf");
		// Uses profile_noimg_new while loading, for an empty URI and on failure. Images are cached
		// in memory and on disk and decoded as RGB_565.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
		.showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new).cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
	}
	public BaseDialog(Context context) {
		super(context);
		mContext = context;
		helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf"); 
		helevita_bold = Typeface.createFromAsset(mContext.getAssets(), "helveticaneue-bold-webfont.ttf");
		roboto_condensed = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Condensed.ttf");
		roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "Roboto-BoldCondensed.ttf");

		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
		.showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new).cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Recursively sets roboto_condensed on every text view in the tree under v. An exception is
	 * logged and ends the walk for that branch.
	 */
	public void overrideFonts(final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(roboto_condensed);
			} else if(v instanceof EditText ) {
				((EditText)v).setTypeface(roboto_condensed);	
			} else if (v instanceof Button){
				((Button)v).setTypeface(roboto_condensed);

			} 
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}

	/**
	 * w is a percentage of the screen width. h is a mode: 0 fills the parent, 1 wraps the content,
	 * and any other value is a percentage of the height, so 1 can never mean 1 percent.
	 * Multiplying before dividing keeps integer precision: on a 1080 px wide screen, w = 90 gives
	 * 1080 * 90 / 100 = 972 px.
	 */
	public void setSizeforDialog(int w, int h) {
		DisplayMetrics metrics = new DisplayMetrics();
		// The cast requires the dialog to have been built with a MainActivity context; any other
		// context throws ClassCastException here.
		MainActivity activty = (MainActivity) mContext;
		activty.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;
		LayoutParams layoutParams = new WindowManager.LayoutParams();

		// Copying the current attributes keeps the window's other settings, so only width and
		// height change when they are set back.
		layoutParams.copyFrom(this.getWindow().getAttributes());
		int dialogWindowWidth = displayWidth * w / 100;
		layoutParams.width = dialogWindowWidth;

		// Setting height of dialog
		switch (h) {
		case 0:// fill_parent
		layoutParams.height = LayoutParams.MATCH_PARENT;
		break;
		case 1:// wrap_content
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		break;
		default:
		// in case of percentage
		int dialogWindowHeight = displayHeight * h / 100;
		layoutParams.height = dialogWindowHeight;
		break;
		}

		getWindow().setAttributes(layoutParams);
	}


	/**
	 * One ProgressDialog is created lazily and reused across calls. It is never cancelable from
	 * this overload. Hiding does nothing unless it exists and is showing, and any exception is
	 * logged.
	 */
	public void showProgressDialog(boolean show) {
		try {
			if (show) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mContext,R.style.DialogTransparent);
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.show();
				// ProgressDialog sets its own content when first shown, so the custom layout has
				// to be set after show() to replace it.
				mProgressDialog.setContentView(R.layout.progress_bar_layout);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}
	/**
	 * setCancelable only takes effect when this call creates the dialog. Once one exists, for
	 * example from the other overload, its cancelable setting stays as it was first made.
	 */
	public void showProgressDialog(boolean show,boolean setCancelable) {
		try {
			if (show) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mContext,R.style.DialogTransparent);
					mProgressDialog.setCancelable(setCancelable);
				}
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.progress_bar_layout);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Shows the short no-internet message using the dialog's context.
	 */
	public void showToastNoNetwork() {
		Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
	}
}
