package fr.jaldalia.widget.floatbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.elnobex.naturapass.R;

/**
 * A menu button (menu_icon on menu_colorNormal/menu_colorPressed) that opens the
 * {@link FloatingActionButton}s declared inside it, stacked above it (menu_openDirection up, the
 * default) or below it (down), each with its label on its left. The menu button sits in the
 * bottom (or top) right corner of this layout, inside its padding.
 *
 * While closed the buttons are invisible; a button set to GONE stays out of the menu. When the
 * layout is larger than the buttons (e.g. match_parent to dim the screen while open), a touch on
 * it passes through while closed, and closes the menu while open if setClosedOnTouchOutside.
 */
public class FloatingActionMenu extends ViewGroup {

    private static final int OPEN_DOWN = 1;
    private static final long ANIMATION_DURATION = 150;

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    private final FloatingActionButton mMenuButton;
    private final boolean mOpenDown;
    private final int mSpacing;
    private final int mLabelMargin;
    private final List<FloatingActionButton> mButtons = new ArrayList<>();
    private final List<TextView> mLabels = new ArrayList<>();

    private boolean mOpened;
    private boolean mAnimated = true;
    private boolean mClosedOnTouchOutside;
    private OnMenuToggleListener mToggleListener;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = getResources().getDimensionPixelSize(R.dimen.fab_menu_spacing);
        mLabelMargin = getResources().getDimensionPixelSize(R.dimen.fab_menu_label_margin);

        // Built in code with no attributes, so it starts with the default colours before the
        // menu's own are applied.
        mMenuButton = new FloatingActionButton(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionMenu);
        mMenuButton.setColorNormal(a.getColor(R.styleable.FloatingActionMenu_menu_colorNormal,
                ContextCompat.getColor(context, R.color.fab_color_normal)));
        mMenuButton.setColorPressed(a.getColor(R.styleable.FloatingActionMenu_menu_colorPressed,
                ContextCompat.getColor(context, R.color.fab_color_pressed)));
        Drawable icon = a.getDrawable(R.styleable.FloatingActionMenu_menu_icon);
        mMenuButton.setImageDrawable(icon != null ? icon : ContextCompat.getDrawable(context, R.drawable.fab_add));
        mOpenDown = a.getInt(R.styleable.FloatingActionMenu_menu_openDirection, 0) == OPEN_DOWN;
        a.recycle();

        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOpened) {
                    close(mAnimated);
                } else {
                    open(mAnimated);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children declared in XML are the menu's buttons; each gets a label view, then the
        // menu button is added last so that it is drawn over them.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            // Every child declared in XML must be a FloatingActionButton, or this throws
            // ClassCastException. Buttons added later by code are not in mButtons and are not
            // handled as menu items.
            final FloatingActionButton button = (FloatingActionButton) getChildAt(i);
            TextView label = new TextView(getContext());
            label.setText(button.getLabelText());
            label.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
            label.setBackgroundResource(R.drawable.fab_label_background);
            int padding = getResources().getDimensionPixelSize(R.dimen.fab_menu_label_padding);
            // Horizontal padding is twice the vertical padding.
            label.setPadding(padding * 2, padding, padding * 2, padding);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the label acts as a tap on its button.
                    button.performClick();
                }
            });
            // mButtons.get(i) and mLabels.get(i) always belong together; show, hide, measure and
            // layout all rely on the shared index.
            mButtons.add(button);
            mLabels.add(label);
        }
        for (TextView label : mLabels) {
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(mMenuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        mToggleListener = listener;
    }

    public void setAnimated(boolean animated) {
        mAnimated = animated;
    }

    public void setClosedOnTouchOutside(boolean close) {
        mClosedOnTouchOutside = close;
    }

    public void setMenuButtonColorNormal(int color) {
        mMenuButton.setColorNormal(color);
    }

    public void setMenuButtonColorPressed(int color) {
        mMenuButton.setColorPressed(color);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void open(boolean animate) {
        // Does nothing if already open, so the listener is told only of real changes.
        if (mOpened) {
            return;
        }
        mOpened = true;
        for (int i = 0; i < mButtons.size(); i++) {
            FloatingActionButton button = mButtons.get(i);
            // GONE buttons stay out. A label is shown only when its text is not empty.
            if (button.getVisibility() != GONE) {
                show(button, animate);
                if (!TextUtils.isEmpty(button.getLabelText())) {
                    show(mLabels.get(i), animate);
                }
            }
        }
        if (mToggleListener != null) {
            mToggleListener.onMenuToggle(true);
        }
    }

    public void close(boolean animate) {
        if (!mOpened) {
            return;
        }
        mOpened = false;
        for (int i = 0; i < mButtons.size(); i++) {
            // GONE or already hidden views are left as they are by hide().
            hide(mButtons.get(i), animate);
            hide(mLabels.get(i), animate);
        }
        if (mToggleListener != null) {
            mToggleListener.onMenuToggle(false);
        }
    }

    /** Closes the menu and hides it whole, menu button included. */
    public void hideMenu(boolean animate) {
        close(animate);
        // The whole layout stays hidden until setVisibility(VISIBLE) is called on it.
        setVisibility(INVISIBLE);
    }

    private void show(View view, boolean animate) {
        // Stops a running fade-out so it no longer lowers the alpha after the view is shown.
        view.animate().cancel();
        view.setVisibility(VISIBLE);
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        } else {
            view.setAlpha(1f);
        }
    }

    private void hide(final View view, boolean animate) {
        // This also keeps GONE buttons GONE rather than turning them INVISIBLE.
        if (view.getVisibility() != VISIBLE) {
            return;
        }
        view.animate().cancel();
        if (animate) {
            view.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Opened again meanwhile: open() has shown it already.
                    if (!mOpened) {
                        view.setVisibility(INVISIBLE);
                    }
                }
            });
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The whole gesture is consumed so that ACTION_UP arrives to close the menu. Otherwise
        // super is used, which lets touches through to views below.
        if (mOpened && mClosedOnTouchOutside) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                close(mAnimated);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Labels are measured too, even while invisible, so the size does not change when the menu
        // opens.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int menuSize = mMenuButton.getMeasuredWidth();
        // Everything is centred on the menu button's column, labels extending to the left.
        int leftExtent = menuSize / 2;
        int height = menuSize;
        for (int i = 0; i < mButtons.size(); i++) {
            FloatingActionButton button = mButtons.get(i);
            if (button.getVisibility() == GONE) {
                continue;
            }
            int extent = button.getMeasuredWidth() / 2;
            if (!TextUtils.isEmpty(button.getLabelText())) {
                // Example: button 40, margin 8, label 120 gives an extent of 20 + 8 + 120 = 148.
                // With a 56 menu button, the width is 148 + 28 plus padding.
                extent += mLabelMargin + mLabels.get(i).getMeasuredWidth();
            }
            leftExtent = Math.max(leftExtent, extent);
            // Every non-GONE button counts even while closed, keeping room for the open menu.
            height += mSpacing + button.getMeasuredHeight();
        }
        int width = leftExtent + menuSize / 2 + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int menuSize = mMenuButton.getMeasuredWidth();
        // The centre of the menu button's column, inside the right padding; every button is
        // centred on it.
        int centerX = (r - l) - getPaddingRight() - menuSize / 2;
        int menuTop = mOpenDown ? getPaddingTop() : (b - t) - getPaddingBottom() - menuSize;
        mMenuButton.layout(centerX - menuSize / 2, menuTop, centerX + menuSize / 2, menuTop + menuSize);

        // Up: the buttons end just above the menu button, in XML order from the top. Down: they
        // start just below it, in XML order.
        int y = mOpenDown ? menuTop + menuSize + mSpacing : menuTop - mSpacing;
        for (int n = 0; n < mButtons.size(); n++) {
            // Opening up, the list is walked from the last button, so the last XML button sits
            // nearest the menu button while y moves upward.
            int i = mOpenDown ? n : mButtons.size() - 1 - n;
            FloatingActionButton button = mButtons.get(i);
            TextView label = mLabels.get(i);
            if (button.getVisibility() == GONE) {
                // The label follows its button out of the layout.
                label.setVisibility(GONE);
                continue;
            }
            if (!mOpened) {
                // Also undoes a setVisibility(VISIBLE) made by the screen while closed.
                button.setVisibility(INVISIBLE);
                label.setVisibility(INVISIBLE);
            }
            int w = button.getMeasuredWidth();
            int h = button.getMeasuredHeight();
            int top = mOpenDown ? y : y - h;
            button.layout(centerX - w / 2, top, centerX - w / 2 + w, top + h);

            int labelRight = centerX - w / 2 - mLabelMargin;
            // The label is centred vertically on its button and ends mLabelMargin to its left.
            int labelTop = top + (h - label.getMeasuredHeight()) / 2;
            label.layout(labelRight - label.getMeasuredWidth(), labelTop, labelRight, labelTop + label.getMeasuredHeight());

            y = mOpenDown ? top + h + mSpacing : top - mSpacing;
        }
    }
}
