package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;

/**
 * Tag field of an observation card: each tag picked among the card's values becomes a token
 * showing the tag's text (its toString()). Typed text that matches no value is not turned into a
 * tag.
 */
public class CardCompletionView extends TokenCompleteTextView<Object> {

    public CardCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Passing the parent with attachToRoot false takes the parent's layout params without
        // adding the view. The root of completion_token must be a TextView.
        TextView view = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.completion_token, (ViewGroup) getParent(), false);
        view.setText(object.toString());
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // A null result means typed text that matches no value creates no token.
        return null;
    }
}
