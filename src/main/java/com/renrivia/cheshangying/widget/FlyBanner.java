/*
 * Cycles one ImageView through a list of URLs. setImagesUrl copies the list and shows the first
 * image, and a Runnable posted on the view's queue moves to the next index and posts itself again.
 * startAdvancing is the only place that schedules it and always removes a pending copy first, so
 * attaching, detaching and new lists never leave two timers running. current is the state shared
 * by the timer and the click handler.
 */
package com.renrivia.cheshangying.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner that shows the images of setImagesUrl one after another, moving on every few seconds. A tap reports
 * the index of the image shown.
 */
public class FlyBanner extends FrameLayout {

    private static final long INTERVAL_MILLIS = 3000;

    private final ImageView imageView;
    private List<String> imageUrls = new ArrayList<>();
    private int current;
    private OnBannerItemClickListener onItemClickListener;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // Wraps around with modulo, so with 3 URLs index 2 goes to 0. startAdvancing posts
            // this only when the list holds two or more URLs, and every new list cancels it first,
            // so the size here is not zero.
            showImage((current + 1) % imageUrls.size());
            // Posting again from inside run keeps the cycle going until removeCallbacks cancels
            // it.
            postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    public FlyBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null && !imageUrls.isEmpty()) {
                    onItemClickListener.onItemClick(current);
                }
            }
        });
    }

    public void setImagesUrl(List<String> urls) {
        // The list is copied, so later changes to the caller's list cannot shift the index range
        // while the timer runs.
        imageUrls = new ArrayList<>(urls);
        if (imageUrls.isEmpty()) {
            // Clears the old picture so that an empty list shows nothing rather than the last
            // image.
            imageView.setImageDrawable(null);
        } else {
            showImage(0);
        }
        startAdvancing();
    }

    public void setOnItemClickListener(OnBannerItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void showImage(int index) {
        current = index;
        Glide.with(getContext()).load(imageUrls.get(index)).into(imageView);
    }

    private void startAdvancing() {
        removeCallbacks(advance);
        if (imageUrls.size() > 1) {
            postDelayed(advance, INTERVAL_MILLIS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the cycle after a detach stopped it; the interval starts again from zero, and
        // the image shown stays the same.
        startAdvancing();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the self-posting runnable would keep loading images into a view that is no
        // longer shown.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}
