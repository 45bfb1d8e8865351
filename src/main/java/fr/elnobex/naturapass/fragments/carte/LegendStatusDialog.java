/*
 * Shows a legend dialog with no title bar, built from legend_status_dialog, that closes when its
 * close area is tapped. The fonts and mContext come from BaseDialog. setSizeforDialog() casts
 * mContext to MainActivity, so sizing needs a MainActivity context.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

public class LegendStatusDialog extends BaseDialog implements View.OnClickListener
{

	private TextView  title_dialog, fermer_bottom_tv;
	private RelativeLayout fermer_layout, llRoot;
	public LegendStatusDialog(Context context) 
	{
		super(context);
	}
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
             // This must come before setContentView(), because Android rejects window feature
             // requests once content has been added.
             requestWindowFeature(Window.FEATURE_NO_TITLE);
             super.onCreate(savedInstanceState);
             setContentView(R.layout.legend_status_dialog);
             
             llRoot = (RelativeLayout) findViewById(R.id.root);
             title_dialog = (TextView)findViewById(R.id.title_dialog);             
             fermer_layout = (RelativeLayout)findViewById(R.id.fermer_layout);
             fermer_bottom_tv = (TextView)findViewById(R.id.fermer_bottom_tv);
             
             fermer_layout.setOnClickListener(this);
             
             // The regular font goes on the whole tree first, so the bold title and condensed
             // close label set afterwards are not overwritten.
             overrideFonts(llRoot);
     		title_dialog.setTypeface(helevita_bold);
     		fermer_bottom_tv.setTypeface(roboto_condensed);
     }
	 
	 /**
     * Size the dialog to 95% of the screen width and 80% of its height
     */
    public void setSizeforDialog() {
            DisplayMetrics metrics = new DisplayMetrics();
            ((MainActivity) mContext).getWindowManager().getDefaultDisplay()
                            .getMetrics(metrics);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the current attributes keeps everything except the two sizes unchanged.
            lp.copyFrom(getWindow().getAttributes());
            // The multiplication comes before the integer division. For example, a 1080x1920
            // screen gives 1080*95/100 = 1026 and 1920*80/100 = 1536.
            lp.width = metrics.widthPixels * 95 / 100;
            lp.height = metrics.heightPixels * 80 / 100;
            getWindow().setAttributes(lp);
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only fermer_layout has this listener, so this is the only id that is handled.
		if (id == R.id.fermer_layout)
		{
			dismiss();
		}
	}
}
