/*
 * Offers four map styles in a dialog. Each style row reports its constant to the listener and then
 * closes the dialog; the close and cancel rows only close it. onCreate binds the views, sends
 * every click to onClick, applies the fonts and widens the window to most of the screen width.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

/**
 * Create the Map Type Dialog
 * 
 */

public class MapStatutDialog extends BaseDialog implements View.OnClickListener {

	private MapStatutListener listener;
	private LinearLayout llRoot;
	private RelativeLayout rlClose;
	private RelativeLayout rlPlan;
	private RelativeLayout rlHybride;
	private RelativeLayout rlSatellite;
	private RelativeLayout rlRelief;

	private TextView title_dialog;
	private TextView annuler_bottom_tv;
	private RelativeLayout annuler_layout;

	/**
	 * Codes passed to MapStatutListener.onSelected; they match the first four codes of
	 * MapTypeDialog.
	 */
	public final static int PLAN = 1;
	public final static int SATELLITE = 2;
	public final static int HYBRIDE = 3;
	public final static int RELIEF = 4;

	public MapStatutDialog(Context context, MapStatutListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.carte_statut_map_dialog);
		llRoot = (LinearLayout) findViewById(R.id.root);
		title_dialog = (TextView) findViewById(R.id.title_dialog);
		rlClose = (RelativeLayout) findViewById(R.id.close);
		annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
		rlPlan = (RelativeLayout) findViewById(R.id.rl_plan);
		rlSatellite = (RelativeLayout) findViewById(R.id.rl_satellite);
		rlHybride = (RelativeLayout) findViewById(R.id.rl_hybride);
		rlRelief = (RelativeLayout) findViewById(R.id.rl_relief);
		annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);

		rlClose.setOnClickListener(this);
		annuler_layout.setOnClickListener(this);
		rlPlan.setOnClickListener(this);
		rlSatellite.setOnClickListener(this);
		rlHybride.setOnClickListener(this);
		rlRelief.setOnClickListener(this);

		overrideFonts(llRoot);
		annuler_bottom_tv.setTypeface(helevita_bold);
		title_dialog.setTypeface(helevita_bold);

		setSizeforDialog();
	}

	/**
	 * mContext is cast to MainActivity, so the dialog must be created with that activity or a
	 * ClassCastException follows. The width is 95% of the screen, for example 1080 px gives 1026
	 * px, and the height is left as it was.
	 */
	public void setSizeforDialog() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((MainActivity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Copying the current attributes first means only the width changes.
		layoutParams.copyFrom(getWindow().getAttributes());
		layoutParams.width = displayMetrics.widthPixels * 95 / 100;
		getWindow().setAttributes(layoutParams);
	}

	@Override
	public void onClick(View v) {
		// Each style row calls the listener before dismissing, so listener must not be null when a
		// style is tapped.
		switch (v.getId()) {
		case R.id.annuler_layout:
			this.dismiss();
			break;
		case R.id.close:
			this.dismiss();
			break;
		case R.id.rl_hybride:
			listener.onSelected(HYBRIDE);
			this.dismiss();
			break;
		case R.id.rl_plan:
			listener.onSelected(PLAN);
			this.dismiss();
			break;
		case R.id.rl_relief:
			listener.onSelected(RELIEF);
			this.dismiss();
			break;
		case R.id.rl_satellite:
			listener.onSelected(SATELLITE);
			this.dismiss();
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}

	public interface MapStatutListener {
		void onSelected(int mapType);
	}

}
