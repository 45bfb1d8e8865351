package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Person;

/**
 * Recipient field: each chosen {@link Person} becomes a token showing the name. The tokens are
 * handed out as plain objects, as the invitation screens read them.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Object> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Every token object must be a Person; any other object throws ClassCastException here.
        Person person = (Person) object;
        TextView view = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.completion_token, (ViewGroup) getParent(), false);
        view.setText(person.getName());
        return view;
    }

    /**
     * A typed text that no contact matched becomes a person only if it looks like an address:
     * "jean@exemple.fr" gives the name "jean".
     */
    @Override
    protected Object defaultObject(String completionText) {
        int index = completionText.indexOf('@');
        // -1 (no '@') and 0 ('@' first, empty name) both give null, so no token is made.
        if (index <= 0) {
            return null;
        }
        // The name stops at the first '@'; the whole typed text is kept as the second argument.
        return new Person(completionText.substring(0, index), completionText, null);
    }
}
