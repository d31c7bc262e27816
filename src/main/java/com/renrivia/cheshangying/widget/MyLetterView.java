/*
 * Draws 27 labels in equal vertical cells and maps touch positions back to the same cells. chosen
 * links the two: onTouchEvent sets it and calls invalidate, and onDraw highlights that cell. The
 * TextView and the listener are told only when the finger moves into a new cell.
 */
package com.renrivia.cheshangying.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A side bar of the letters A to Z and "#". Touching or sliding over it reports the letter under the finger and
 * shows it in the given TextView until the finger lifts.
 */
public class MyLetterView extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView textView;
    private OnSlidingListener onSlidingListener;
    /**
     * -1 means that no cell is highlighted; every lift or cancel resets it to that value.
     */
    private int chosen = -1;

    public interface OnSlidingListener {
        void onSliding(String letter);
    }

    public MyLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnSlidingListener(OnSlidingListener listener) {
        this.onSlidingListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getHeight() / (float) LETTERS.length;
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs are centred in their cell.
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? 0xFFFF8C00 : Color.DKGRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.5f) - textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the same cell size as onDraw: with a height of 540, each of the 27 cells is 20 px,
        // and y = 105 gives 5.25, truncated to 5, "F". Truncation is toward zero, so a point just
        // above the top still counts as cell 0.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
            if (onSlidingListener != null) {
                onSlidingListener.onSliding(LETTERS[index]);
            }
        }
        invalidate();
        // Returning true claims the whole gesture, so the later MOVE and UP events keep arriving
        // here.
        return true;
    }
}
