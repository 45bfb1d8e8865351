/*
 * Builds a fixed-size round image button whose background is a pair of oval discs switched by the
 * pressed state. The constructor reads colours, size and label from the styled attributes, falling
 * back to the fab_color_* colours, then draws the background. Each colour setter rebuilds that
 * background, and onMeasure always reports the size chosen in the constructor.
 */
package fr.jaldalia.widget.floatbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import fr.elnobex.naturapass.R;

/**
 * Round floating button showing its icon (android:src) on a disc of fab_colorNormal, or
 * fab_colorPressed while pressed. fab_size is normal (56dp) or mini (40dp). Inside a
 * {@link FloatingActionMenu}, fab_label is shown beside it while the menu is open.
 */
public class FloatingActionButton extends ImageButton {

    /**
     * The fab_size value that picks the mini dimension; any other value, and a missing attribute
     * read as 0, give the normal one.
     */
    private static final int SIZE_MINI = 1;

    private int mColorNormal;
    private int mColorPressed;
    private final int mSize;
    private final String mLabelText;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
        mColorNormal = a.getColor(R.styleable.FloatingActionButton_fab_colorNormal,
                ContextCompat.getColor(context, R.color.fab_color_normal));
        mColorPressed = a.getColor(R.styleable.FloatingActionButton_fab_colorPressed,
                ContextCompat.getColor(context, R.color.fab_color_pressed));
        mSize = getResources().getDimensionPixelSize(
                a.getInt(R.styleable.FloatingActionButton_fab_size, 0) == SIZE_MINI ? R.dimen.fab_size_mini : R.dimen.fab_size_normal);
        mLabelText = a.getString(R.styleable.FloatingActionButton_fab_label);
        // The TypedArray must be recycled after use, so every value needed is copied into fields
        // first.
        a.recycle();

        // CENTER draws the icon at its own size in the middle of the disc instead of stretching
        // it.
        setScaleType(ScaleType.CENTER);
        setElevation(getResources().getDimension(R.dimen.fab_elevation));
        updateBackground();
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        mColorPressed = color;
        updateBackground();
    }

    /** The fab_label text, or null. */
    public String getLabelText() {
        return mLabelText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs, so layout width and height have no effect on the button's
        // size.
        setMeasuredDimension(mSize, mSize);
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // The pressed disc is added first because a StateListDrawable uses the first matching
        // state set, and the empty set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, disc(mColorPressed));
        background.addState(new int[]{}, disc(mColorNormal));
        setBackground(background);
    }

    private static ShapeDrawable disc(int color) {
        ShapeDrawable disc = new ShapeDrawable(new OvalShape());
        disc.getPaint().setColor(color);
        return disc;
    }
}
