/*
 * Dialog with a single text field for a report message, whose header colour follows the screen it
 * was opened from. Validating passes the typed text to the SignalezListener given in the
 * constructor and then closes, while close and cancel only dismiss without calling it. Once the
 * content is set, the window is widened to 95% of the screen width.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;

public class SignalezDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout rlClose, annuler_layout, valider_layout, rl_top;
    private TextView title_dialog, valider_bottom_tv, annuler_bottom_tv;
    private RelativeLayout llRoot;
    private EditText etContent;
    private SignalezListener listener;
    /**
     * Code of the calling screen; it only picks the header colour.
     */
    private int from;

    public SignalezDialog(Context context, SignalezListener listener, int from) {
        super(context);
        this.listener = listener;
        this.from = from;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before any content is set, or the framework throws,
        // so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signalez_dialog);

        llRoot = (RelativeLayout) findViewById(R.id.root);

        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        etContent = (EditText) findViewById(R.id.signaler_content);

        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        rl_top = (RelativeLayout) findViewById(R.id.top);

        rlClose.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);

        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);


        int color;
        // Group and hunt screens get their own colours; any other value, FROM_MUR included, gets
        // the wall colour.
        switch (from) {
            case NPConstants.FROM_GROUP:
                color = mContext.getResources().getColor(R.color.group_actionbar);
                break;
            case NPConstants.FROM_CHASSE:
                color = mContext.getResources().getColor(R.color.chasse_actionbar);
                break;
            default:
                color = mContext.getResources().getColor(R.color.mur_actionbar_background);
                break;
        }

        rl_top.setBackgroundColor(color);
        setSizeforDialog();

    }

    /**
     * Requires the dialog's context to be a MainActivity, since it is cast to read the display
     * size. Copies the current window attributes and changes only the width. Example: a 1080 px
     * wide screen gives 1080 * 95 / 100 = 1026 px.
     */
    public void setSizeforDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = (displaymetrics.widthPixels * 95) / (100);
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.valider_layout:
                // The text is passed as typed, without trimming, and may be empty; the listener
                // runs before the dialog closes.
                listener.postData(etContent.getText().toString());
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
        }
    }

    public interface SignalezListener {
        void postData(String content);
    }

}
