/*
 * Builds its three child views in code and reads only the range from XML attributes. The buttons
 * and scroll events all go through setValue, which clamps the value and notifies the listener.
 * updateViews then redraws the number and disables the button at whichever end of the range the
 * value sits.
 */
package ru.zenvotia.autodialer.ui.ScrollableNumberPicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import ru.zenvotia.autodialer.R;

/**
 * The main screen's number picker: a minus button, the value and a plus button. The value steps by
 * one between snp_minValue and snp_maxValue, by the buttons or by a scroll wheel over the view.
 * The listener hears every change of the value, from the user or from setValue; setting the value
 * it already has is no change.
 */
public class ScrollableNumberPicker extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    /**
     * Defaults used when no XML attributes are given; the value starts at the minimum.
     */
    private int minValue = 1;
    private int maxValue = 100;
    private int value;
    private OnValueChangedListener listener;

    private final AppCompatButton minusButton;
    private final AppCompatButton plusButton;
    private final AppCompatTextView valueView;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollableNumberPicker, defStyleAttr, 0);
            minValue = a.getInt(R.styleable.ScrollableNumberPicker_snp_minValue, minValue);
            // A maximum below the minimum is raised to it: min 5 with max 2 gives a fixed range of
            // 5 to 5.
            maxValue = Math.max(minValue, a.getInt(R.styleable.ScrollableNumberPicker_snp_maxValue, maxValue));
            a.recycle();
        }
        // Set directly rather than through setValue, so the starting value is not reported as a
        // change.
        value = minValue;

        minusButton = new AppCompatButton(context);
        minusButton.setText(R.string.picker_decrease);
        // A step past either end is clamped back by setValue, so it leaves the value as it is.
        minusButton.setOnClickListener(v -> setValue(value - 1));

        valueView = new AppCompatTextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(3);
        valueView.setTextSize(18);

        plusButton = new AppCompatButton(context);
        plusButton.setText(R.string.picker_increase);
        plusButton.setOnClickListener(v -> setValue(value + 1));

        // Zero minimum widths let the buttons shrink to their text.
        for (AppCompatButton button : new AppCompatButton[]{minusButton, plusButton}) {
            button.setMinWidth(0);
            button.setMinimumWidth(0);
        }
        addView(minusButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(plusButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateViews();
    }

    public int getValue() {
        return value;
    }

    /** Clamps to the range; tells the listener when the value changes. */
    public void setValue(int newValue) {
        // Clamp example: with range 1 to 100, 150 becomes 100 and -3 becomes 1.
        int clamped = Math.max(minValue, Math.min(maxValue, newValue));
        // The views are still refreshed, but the listener is not called.
        if (clamped == value) {
            updateViews();
            return;
        }
        value = clamped;
        updateViews();
        // The listener runs after the views show the new value, so it reads the same number the
        // user sees.
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }

    public void setListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // updateViews then sets both buttons from isEnabled(), so a disabled picker disables both
        // of them.
        valueView.setEnabled(enabled);
        updateViews();
    }

    /** A scroll wheel over the picker steps the value: up increases, down decreases. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class sources such as a mouse are handled; other generic events go to the
        // superclass.
        if (isEnabled() && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (scroll != 0f) {
                // One step per event, whatever the scroll amount: an axis value of 2.5 still adds
                // just 1.
                setValue(scroll > 0 ? value + 1 : value - 1);
                return true;
            }
        }
        // Reached for non-scroll events, for other sources, when disabled, or when the axis value
        // is 0.
        return super.onGenericMotionEvent(event);
    }

    private void updateViews() {
        valueView.setText(String.valueOf(value));
        // Minus is off at the minimum and plus at the maximum; both are off while the picker is
        // disabled.
        minusButton.setEnabled(isEnabled() && value > minValue);
        plusButton.setEnabled(isEnabled() && value < maxValue);
    }
}
