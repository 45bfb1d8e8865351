/*
 * Two static helpers each build an untitled, non-cancelable dialog from a layout and report the
 * user's choice through a callback interface. The publish dialog offers three options; tapping one
 * dismisses the dialog and, if a listener was given, passes that option's code. The filter dialog
 * shows two checkbox images that act as a radio pair, keeps the pending choice in a static field
 * shared by every filter dialog, and reports it only when the validate button is tapped. Cancel
 * and close buttons in both dialogs just dismiss, with no callback.
 */
package fr.jaldalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.elnobex.naturapass.R;

public class NPCustomDialog {
	/**
	 * Pending filter choice, static and so shared by all filter dialogs; each call to
	 * showFilterOnGroupDialog overwrites it with the caller's current option before the checkboxes
	 * are drawn.
	 */
	private static int mFilterOption = FilterOnGroupListener.SELECT_MEMBER_GROUP;

	/**
	 * Codes 0, 1 and 2 that showPublishOptionDialog passes to onSelectClick.
	 */
	public interface PublishOptionDialogListener{
		public static final int SELECT_TEXT = 0;
		public static final int SELECT_PHOTO = 1;
		public static final int SELECT_VIDEO = 2;
		
		void onSelectClick(int setNumber);
	}
	
	/**
	 * Only these two codes, 0 and 3, get a checked image in the filter dialog.
	 */
	public interface FilterOnGroupListener{
		public static final int SELECT_MOI = 0;
		public static final int SELECT_MEMBER_GROUP = 3;
		
		void onSelectClick(int setNumber);
	}
	
	/**
	 * Présente une boite de dialogue, permettant a l'utilisateur de choisir ce qui sera publié.
	 * @param context
	 * @param listener
	 */
	public static void showPublishOptionDialog(Context context, final PublishOptionDialogListener listener) {
        final Dialog myDialog = new Dialog(context);
        // Android needs the feature request before setContentView adds content, so these two calls
        // must stay in this order.
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_publish_option);
        // Back key and outside touches do not close the dialog, so only the buttons below can
        // dismiss it.
        myDialog.setCancelable(false);
        final LinearLayout textLayout = (LinearLayout) myDialog.findViewById(R.id.btn_select_text);
        final LinearLayout photoLayout = (LinearLayout) myDialog.findViewById(R.id.btn_select_photo);
        final LinearLayout videoLayout = (LinearLayout) myDialog.findViewById(R.id.btn_select_video);
        final LinearLayout btnCancel = (LinearLayout) myDialog.findViewById(R.id.layout_cancel);
        final ImageView btnClose = (ImageView) myDialog.findViewById(R.id.btn_close);
        // Cancel and close end the dialog without telling the listener anything.
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // Each option closes the dialog first, then reports its code; with a null listener the tap
        // only closes the dialog.
        textLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                if(listener != null){
                	listener.onSelectClick(PublishOptionDialogListener.SELECT_TEXT);
                }
            }
        });
        photoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                if(listener != null){
                	listener.onSelectClick(PublishOptionDialogListener.SELECT_PHOTO);
                }
            }
        });
        videoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                if(listener != null){
                	listener.onSelectClick(PublishOptionDialogListener.SELECT_VIDEO);
                }
            }
        });
        myDialog.show();
    }
	
	/**
	 * Présente une boite de dialogue, permettant a l'utilisateur de choisir ce qu'il souhaite afficher sur le fil de publications des groupes.
	 * @param context
	 * @param listener
	 */
	public static void showFilterOnGroupDialog(Context context, final FilterOnGroupListener listener, final int actualOption) {
        final Dialog myDialog = new Dialog(context);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.dialog_filter_option);
        myDialog.setCancelable(false);
        final ImageView btnMoi = (ImageView) myDialog.findViewById(R.id.checkbox_moi);
        final ImageView btnMemberGroup = (ImageView) myDialog.findViewById(R.id.checkbox_member_group);
        final LinearLayout btnCancel = (LinearLayout) myDialog.findViewById(R.id.layout_cancel);
        final LinearLayout btnValidate = (LinearLayout) myDialog.findViewById(R.id.layout_validate);
        final ImageView btnClose = (ImageView) myDialog.findViewById(R.id.btn_close);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // Seeds the pending choice from the caller, which the image setup just below depends on.
        mFilterOption = actualOption;
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // If actualOption is neither 0 nor 3, neither branch runs: the images keep whatever the
        // layout sets, and validating without a tap reports actualOption unchanged.
        if(mFilterOption == FilterOnGroupListener.SELECT_MOI){
        	btnMoi.setImageResource(R.drawable.check_active);
        	btnMemberGroup.setImageResource(R.drawable.check);
        }else if(mFilterOption == FilterOnGroupListener.SELECT_MEMBER_GROUP){
        	btnMoi.setImageResource(R.drawable.check);
        	btnMemberGroup.setImageResource(R.drawable.check_active);
        }
        // Tapping a checkbox only updates the pending choice and swaps both images; nothing is
        // reported until validate.
        btnMoi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFilterOption = FilterOnGroupListener.SELECT_MOI;
                btnMoi.setImageResource(R.drawable.check_active);
            	btnMemberGroup.setImageResource(R.drawable.check);
            }
        });
        btnMemberGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	mFilterOption = FilterOnGroupListener.SELECT_MEMBER_GROUP;
            	btnMoi.setImageResource(R.drawable.check);
            	btnMemberGroup.setImageResource(R.drawable.check_active);
            }
        });
        // Reports the current pending choice, e.g. opened with 3, tap "moi", validate gives 0.
        // Cancel or close drops the callback, but the static field keeps the tapped value until
        // the next show.
        btnValidate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                if(listener != null){
                	listener.onSelectClick(mFilterOption);
                }
            }
        });
        myDialog.show();
    }
	
}
