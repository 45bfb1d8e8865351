package fr.jaldalia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * Spinner that opens a dialog of check boxes, so several items can be picked. It shows the picked
 * items joined by ", ".
 */
public class MultiSelectionSpinner extends Spinner {

    /**
     * Told when the dialog closes: isPositive is true for OK, false when it was cancelled (the
     * selection is then back to what it was when the dialog opened).
     */
    public interface DialogListener {
        void onClick(boolean isPositive);
    }

    private final ArrayAdapter<String> mAdapter;
    private String[] mItems = new String[0];
    private boolean[] mSelection = new boolean[0];
    private DialogListener mListener;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A single row holding the text of the selection.
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // The adapter only ever holds one string, the joined selection, so the spinner always
        // shows row 0.
        super.setAdapter(mAdapter);
    }

    /** Replaces the items, none of them selected. */
    public void setItems(List<String> items, DialogListener listener) {
        mItems = items.toArray(new String[items.size()]);
        // Always the same length as mItems, which every loop over both arrays relies on.
        mSelection = new boolean[mItems.length];
        mListener = listener;
        refreshText();
    }

    /** Selects exactly the items equal to the given ones; unknown names are ignored. */
    public void setSelection(String[] selection) {
        List<String> selected = Arrays.asList(selection);
        for (int i = 0; i < mItems.length; i++) {
            // Names are compared with equals. If an item appears twice in the list, both copies
            // are selected. A null array throws.
            mSelection[i] = selected.contains(mItems[i]);
        }
        refreshText();
    }

    /** The selected items in list order, joined by "," with no space, e.g. "a,b". */
    public String getSelectedItemsAsStringNotSpace() {
        return join(",");
    }

    @Override
    public boolean performClick() {
        // Snapshot taken before the dialog opens. The dialog writes straight into mSelection as
        // boxes are ticked, so a cancel needs this copy to roll back.
        final boolean[] previous = mSelection.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems, mSelection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mSelection[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text changes only on OK. A cancel restores the old selection, which
                        // still matches the text shown.
                        refreshText();
                        if (mListener != null) {
                            mListener.onClick(true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() fires the OnCancelListener, so the Cancel button, back and
                        // outside taps all share one restore path.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Copied into the same array the dialog was given, not replaced, so the
                        // dialog and this view keep sharing it.
                        System.arraycopy(previous, 0, mSelection, 0, previous.length);
                        if (mListener != null) {
                            mListener.onClick(false);
                        }
                    }
                })
                .show();
        // The base Spinner popup never opens; this dialog replaces it.
        return true;
    }

    private void refreshText() {
        mAdapter.clear();
        mAdapter.add(join(", "));
    }

    private String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mItems.length; i++) {
            if (mSelection[i]) {
                // The separator goes only between items; no selection gives "".
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(mItems[i]);
            }
        }
        return sb.toString();
    }
}
