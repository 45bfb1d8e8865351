/*
 * Lets the user choose a map type, and when opened from a map also choose the IGN or parcel layers
 * and a parcel switch. The screen code passed in picks the header colour, the row background and
 * which of four switch views is used. The five-argument constructor marks the current type and
 * shows the extra rows. Every row or its marker reports a code to the listener and closes the
 * dialog. The parcel switch state is kept only in the static switchParcOn, because the listener
 * receives nothing but an int.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;

/**
 * Create the Map Type Dialog
 * 
 */

public class MapTypeDialog extends BaseDialog implements View.OnClickListener {

	private MapTypeListener listener;
	private LinearLayout llRoot;
	private RelativeLayout rlClose;
	private RelativeLayout rlPlan;
	private RelativeLayout rlHybride;
	private RelativeLayout rlSatellite;
	private RelativeLayout rlRelief;
	private RelativeLayout rlIgn;
	private RelativeLayout rlParc;
	private RelativeLayout rlSwitchParc;
	private RelativeLayout rl_top;

	private TextView title_dialog;
	private TextView annuler_bottom_tv, validate_bottom_tv;
	private RelativeLayout annuler_layout, validate_layout;

	/**
	 * Codes sent through onSelected; VALIDATE means confirm rather than a map type, and 1 to 4
	 * match MapStatutDialog.
	 */
	public final static int VALIDATE = 0;
	public final static int PLAN = 1;
	public final static int SATELLITE = 2;
	public final static int HYBRIDE = 3;
	public final static int RELIEF = 4;
	public final static int IGN = 5;
	public final static int PARCELLES = 6;

	/**
	 * Selection markers; the one for the current mapType is made visible, and tapping it sends the
	 * same code as its row.
	 */
	private View rl_plan_selected;
	private View rl_satellite_selected;
	private View rl_hybride_selected;
	private View rl_relief_selected;
	private View rl_ign_selected;
	private View rl_parcelles_selected;

	/**
	 * An NPConstants screen code that selects the colours and the switch view in onCreate.
	 */
	private int from;
	/**
	 * Stays 0 with the three-argument constructor, so no marker is shown.
	 */
	private int mapType;

	private SwitchButton switchParc;
	/**
	 * Static, so it is shared by every instance and outlives the dialog; onCreate resets it from
	 * isParc and switch clicks toggle it.
	 */
	public static boolean switchParcOn;

	/**
	 * Set only by the five-argument constructor; when false, the IGN, parcel and switch rows are
	 * hidden.
	 */
	private boolean isCalledFromMap = false;

	private boolean isParc;

	public MapTypeDialog(Context context, MapTypeListener listener,
			int fromCarte) {
		super(context);
		this.listener = listener;
		this.from = fromCarte;
	}

	public MapTypeDialog(Context context, MapTypeListener listener,
			int fromCarte, boolean isParc, int mapType) {
		super(context);
		this.listener = listener;
		this.from = fromCarte;

		this.isParc = isParc;
		this.isCalledFromMap = true;
		this.mapType = mapType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.carte_type_map_dialog);
		llRoot = (LinearLayout) findViewById(R.id.root);
		title_dialog = (TextView) findViewById(R.id.title_dialog);
		rlClose = (RelativeLayout) findViewById(R.id.close);
		annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
		rlPlan = (RelativeLayout) findViewById(R.id.rl_plan);
		rlSatellite = (RelativeLayout) findViewById(R.id.rl_satellite);
		rlHybride = (RelativeLayout) findViewById(R.id.rl_hybride);
		rlRelief = (RelativeLayout) findViewById(R.id.rl_relief);
		rlIgn = (RelativeLayout) findViewById(R.id.rl_ign);
		rlParc = (RelativeLayout) findViewById(R.id.rl_parcelles);
		rlSwitchParc = (RelativeLayout) findViewById(R.id.rl_switch_parc);
		rl_plan_selected = findViewById(R.id.rl_plan_selected);
		rl_satellite_selected = findViewById(R.id.rl_satellite_selected);
		rl_hybride_selected = findViewById(R.id.rl_hybride_selected);
		rl_relief_selected = findViewById(R.id.rl_relief_selected);
		rl_ign_selected = findViewById(R.id.rl_ign_selected);
		rl_parcelles_selected = findViewById(R.id.rl_parcelles_selected);

		annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		validate_bottom_tv = (TextView) findViewById(R.id.validate_bottom_tv);
		validate_layout = (RelativeLayout) findViewById(R.id.validate_layout);

		rlClose.setOnClickListener(this);
		annuler_layout.setOnClickListener(this);
		rlPlan.setOnClickListener(this);
		rlSatellite.setOnClickListener(this);
		rlHybride.setOnClickListener(this);
		rlRelief.setOnClickListener(this);
		rlIgn.setOnClickListener(this);
		rlParc.setOnClickListener(this);
		rl_plan_selected.setOnClickListener(this);
		rl_satellite_selected.setOnClickListener(this);
		rl_hybride_selected.setOnClickListener(this);
		rl_relief_selected.setOnClickListener(this);
		rl_ign_selected.setOnClickListener(this);
		rl_parcelles_selected.setOnClickListener(this);
		validate_layout.setOnClickListener(this);

		// colours and switch depend on the screen that opened the dialog
		int bgColor;
		// Codes are grouped in fall-through pairs; any code not listed, including unknown ones,
		// gets the default purple style and switch.
		switch (from) {
		case NPConstants.FROM_GROUP:
		case NPConstants.FROM_GROUP_MAP:
			rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_map_button));
			bgColor = R.drawable.group_map_bg_button;
			switchParc = (SwitchButton) findViewById(R.id.switch_parc_group);
			break;
		case NPConstants.FROM_MAP_LIVE:
		case NPConstants.FROM_MUR_LIVE:
			rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

			bgColor = R.drawable.live_carte_bg_button;
            switchParc = (SwitchButton) findViewById(R.id.switch_parc_live);
			break;
		case NPConstants.FROM_CHASSE:
		case NPConstants.FROM_CHASSE_MAP:
			rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
			bgColor = R.drawable.chasses_carte_bg_button;
			switchParc = (SwitchButton) findViewById(R.id.switch_parc_agenda);
			break;
		default:
			rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_purple));
			bgColor = R.drawable.carte_bg_button;

			switchParc = (SwitchButton) findViewById(R.id.switch_parc);

		}
		// for set which maptype is selected
		switch (mapType) {
		case 1:
			rl_plan_selected.setVisibility(View.VISIBLE);
			break;
		case 2:
			rl_satellite_selected.setVisibility(View.VISIBLE);
			break;
		case 3:
			rl_hybride_selected.setVisibility(View.VISIBLE);
			break;
		case 4:
			rl_relief_selected.setVisibility(View.VISIBLE);
			break;
		case 5:
			rl_ign_selected.setVisibility(View.VISIBLE);
			break;
		case 6:
			rl_parcelles_selected.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}


		// Only the switch view chosen above is shown; the other three keep their layout
		// visibility.
		switchParc.setVisibility(View.VISIBLE);

		switchParc.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// Flips the checked state and the static flag together so they stay in step.
				if(!switchParcOn){
					switchParc.setChecked(true);

					switchParcOn = true;

				}
				else if(switchParcOn){
					switchParc.setChecked(false);

					switchParcOn = false;
				}


			}
		});

		// All six rows get the same background, including the rows hidden below.
		rlPlan.setBackgroundResource(bgColor);
		rlSatellite.setBackgroundResource(bgColor);
		rlHybride.setBackgroundResource(bgColor);
		rlRelief.setBackgroundResource(bgColor);
		rlIgn.setBackgroundResource(bgColor);
		rlParc.setBackgroundResource(bgColor);

		overrideFonts(llRoot);
		annuler_bottom_tv.setTypeface(helevita_bold);
		validate_bottom_tv.setTypeface(helevita_bold);
		title_dialog.setTypeface(helevita_bold);

		setSizeforDialog(95, 1);

		// Opened through the three-argument constructor, so only the four basic types remain.
		if (!isCalledFromMap) {
			rlIgn.setVisibility(View.GONE);
			rlParc.setVisibility(View.GONE);

			rlSwitchParc.setVisibility(View.GONE);
		}



        // Runs on every creation, so switchParcOn always starts equal to isParc; with the
        // three-argument constructor isParc is false and the flag is cleared.
        if(!isParc){
            switchParc.setChecked(false);

            switchParcOn = false;

        } else if(isParc){
            switchParc.setChecked(true);

            switchParcOn = true;

        }

	}

	@Override
	public void onClick(View v) {
		// Every selecting branch calls the listener before dismissing, so listener must not be
		// null.
		switch (v.getId()) {
		case R.id.annuler_layout:
			this.dismiss();
			break;
		case R.id.close:
			this.dismiss();
			break;
		case R.id.rl_hybride:
		case R.id.rl_hybride_selected:
			listener.onSelected(HYBRIDE);
			this.dismiss();
			break;
		case R.id.rl_plan:
		case R.id.rl_plan_selected:
			listener.onSelected(PLAN);
			this.dismiss();
			break;
		case R.id.rl_relief:
		case R.id.rl_relief_selected:
			listener.onSelected(RELIEF);
			this.dismiss();
			break;
		case R.id.rl_satellite:
		case R.id.rl_satellite_selected:
			listener.onSelected(SATELLITE);
			this.dismiss();
			break;
		// No switch state is passed with VALIDATE; the receiver can read it only from
		// switchParcOn.
		case R.id.validate_layout:
			listener.onSelected(VALIDATE);
			this.dismiss();
			break;
		case R.id.rl_ign:
		case R.id.rl_ign_selected:
			listener.onSelected(IGN);
			this.dismiss();
			break;
		case R.id.rl_parcelles:
		case R.id.rl_parcelles_selected:
			listener.onSelected(PARCELLES);
			this.dismiss();
			break;
		default:
			break;
		}
	}

	public interface MapTypeListener {
		void onSelected(int mapType);
	}

}
