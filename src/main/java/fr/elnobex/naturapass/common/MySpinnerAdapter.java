/*
 * Shows spinner items, both in the closed spinner and in its drop-down, with a Roboto Medium font
 * loaded from the app's assets.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MySpinnerAdapter extends ArrayAdapter<String>
{

    /**
     * Initialised after the super constructor has run, so getContext() is already set; each
     * adapter instance loads the asset again.
     */
    Typeface font = Typeface.createFromAsset(getContext().getAssets(),
            "Roboto-Medium.ttf");

    public MySpinnerAdapter(Context context, int resource,
                            List<String> objects)
    {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cast needs the item layout to be a TextView.
        TextView tv = (TextView)super.getView(position, convertView, parent);
        tv.setTypeface(font);
        return tv;
    }
    // Affects the opened drop-down list of the spinner
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView tv = (TextView)super.getDropDownView(position, convertView, parent);
        tv.setTypeface(font);
        return tv;
    }
}
