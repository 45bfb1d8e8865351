/*
 * An autocomplete field whose suggestion items are string maps; choosing one fills the field with
 * the map's "description" entry.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

/**
 * 
 * Custom view for place autocomplete
 *
 */
public class PlaceAutoCompleteTextView extends AutoCompleteTextView{
	
	public PlaceAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected CharSequence convertSelectionToString(Object selectedItem){
		// Each adapter item must be a HashMap<String, String>, or the cast throws; a map without
		// "description" yields null.
		return ((HashMap<String, String>)selectedItem).get("description");
	}

}
