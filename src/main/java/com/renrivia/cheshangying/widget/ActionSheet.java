/*
 * Builder packs the titles and the outside-touch flag into fragment arguments, hands the listener
 * over directly and adds the fragment without a container. onCreateView builds the whole view tree
 * in code, attaches it straight to the window's decor view and returns null, so the fragment owns
 * no layout slot of its own. Every way of closing goes through dismiss, which removes the fragment
 * once. onDestroyView then takes the view off the window and reports onDismiss with the recorded
 * isCancel.
 */
package com.renrivia.cheshangying.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.cheshangying.R;

/**
 * A sheet of buttons that slides over the bottom of the activity: the "other" buttons in one group and a cancel
 * button below them. Its colours come from the activity theme (R.style.ActionSheetStyleiOS7, applied by the callers
 * with setTheme before each show). getTag() is the tag given to the builder.
 */
public class ActionSheet extends Fragment {

    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";

    /**
     * Set only by Builder.show and not kept in the arguments, so a sheet recreated by the fragment
     * manager has no listener.
     */
    private ActionSheetListener listener;
    private View sheetView;
    private boolean dismissed;
    /**
     * Starts true, so a sheet destroyed without going through dismiss, for example together with
     * its activity, reports a cancel.
     */
    private boolean isCancel = true;

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.ActionSheet);
        // Each colour has a fallback for a theme that lacks the attribute; the backdrop's fallback
        // is black at half alpha.
        int background = a.getColor(R.styleable.ActionSheet_actionSheetBackground, 0x80000000);
        int buttonBackground = a.getColor(R.styleable.ActionSheet_actionSheetButtonBackground, Color.WHITE);
        int otherTextColor = a.getColor(R.styleable.ActionSheet_actionSheetOtherTextColor, Color.BLACK);
        int cancelTextColor = a.getColor(R.styleable.ActionSheet_actionSheetCancelTextColor, Color.BLACK);
        // getDimension returns pixels, which is why button() sets the text size with
        // COMPLEX_UNIT_PX.
        float textSize = a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, dp(16));
        a.recycle();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(background);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read from the arguments at click time. When it is false, taps on the
                // backdrop are consumed without closing the sheet.
                if (getArguments().getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE)) {
                    dismiss(true);
                }
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Making the panel clickable consumes taps on its padding, so they do not reach the
        // backdrop and close the sheet.
        panel.setClickable(true);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setBackground(rounded(buttonBackground));
        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        for (int i = 0; titles != null && i < titles.length; i++) {
            // A 1px divider goes only between buttons, never above the first one; a null title
            // array just gives no buttons.
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundColor(0xFFDDDDDD);
                group.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            final int index = i;
            TextView button = button(context, titles[i], otherTextColor, textSize);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOtherButtonClick(ActionSheet.this, index);
                    }
                    // onOtherButtonClick runs first, and onDismiss later reports false for the
                    // same tap.
                    dismiss(false);
                }
            });
            group.addView(button);
        }
        // With no other titles the empty group is left out, and the cancel button is still added
        // even when its title is null.
        if (group.getChildCount() > 0) {
            panel.addView(group);
        }

        TextView cancel = button(context, args.getString(ARG_CANCEL_TITLE), cancelTextColor, textSize);
        cancel.setTypeface(Typeface.DEFAULT_BOLD);
        cancel.setBackground(rounded(buttonBackground));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = dp(10);
        panel.addView(cancel, cancelParams);

        // The sheet has no container of its own: it lies over the whole window.
        sheetView = root;
        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(root);
        // Because null is returned here, the manual removal in onDestroyView is what takes the
        // sheet off the screen.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // sheetView is null when the view was never built; its parent is the decor view it was
        // added to.
        if (sheetView != null) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
            sheetView = null;
        }
        // Runs on every teardown, including ones that did not start in dismiss, with whatever
        // isCancel holds at that moment.
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    /**
     * Closes the sheet; onDismiss then reports isCancel.
     */
    private void dismiss(boolean isCancel) {
        // Only the first call counts, so a second tap during removal can neither change isCancel
        // nor queue another remove.
        if (dismissed) {
            return;
        }
        dismissed = true;
        this.isCancel = isCancel;
        // commitAllowingStateLoss lets a dismiss that comes after the activity saved its state go
        // through instead of throwing.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private TextView button(Context context, String title, int textColor, float textSize) {
        TextView button = new TextView(context);
        button.setText(title);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(45));
        return button;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(8));
        return drawable;
    }

    private int dp(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5, which truncates
        // to 26.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Options can be set in any order; those left unset go into the arguments as null or false.
     */
    public static class Builder {
        private Context context;
        private FragmentManager fragmentManager;
        private String cancelTitle;
        private String[] otherTitles;
        private String tag;
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            this.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            this.otherTitles = titles;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, cancelTitle);
            args.putStringArray(ARG_OTHER_TITLES, otherTitles);
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside);
            // instantiate uses the no-argument constructor and sets args as the arguments, which
            // the fragment manager keeps across recreation.
            ActionSheet sheet = (ActionSheet) Fragment.instantiate(context, ActionSheet.class.getName(), args);
            // The listener is set directly on the instance because ActionSheetListener is neither
            // Parcelable nor Serializable and cannot go into the Bundle.
            sheet.listener = listener;
            // Adding without a container id under tag makes getTag() return the builder's tag. The
            // commit runs later, so show returns before onCreateView.
            fragmentManager.beginTransaction().add(sheet, tag).commitAllowingStateLoss();
            return sheet;
        }
    }
}
