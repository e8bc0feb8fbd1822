/*
 * Replacement for the rating dialog library (com.codemybrainsout.ratingdialog), which no registry
 * here serves: a small working dialog written from MainActivity's calls; see README.md.
 */
package com.codemybrainsout.ratingdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Asks for a rating on every session-th session until the user has rated. A rating at or above
 * the threshold opens the store page; a lower one asks for feedback in a form.
 */
public class RatingDialog extends Dialog {
    private static final String PREFERENCES_NAME = "RatingDialog";
    private static final String SESSION_COUNT_KEY = "session_count";
    private static final String RATED_KEY = "rated";

    private final Builder builder;
    private final SharedPreferences preferences;
    private final LinearLayout ratingLayout;
    private final LinearLayout formLayout;
    private final RatingBar ratingBar;
    private final EditText feedbackText;

    private RatingDialog(Context context, Builder builder) {
        super(context);
        this.builder = builder;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };

        ratingLayout = verticalLayout(context);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(builder.icon);
        ratingLayout.addView(iconView);
        TextView titleView = new TextView(context);
        titleView.setText(builder.title);
        titleView.setTextColor(ContextCompat.getColor(context, builder.titleTextColor));
        ratingLayout.addView(titleView);
        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingLayout.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ratingLayout.addView(buttonRow(context,
                button(context, builder.negativeButtonText, builder.negativeButtonTextColor, dismissListener),
                button(context, builder.positiveButtonText, builder.positiveButtonTextColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPositiveClick();
                    }
                })));

        formLayout = verticalLayout(context);
        formLayout.setVisibility(View.GONE);
        TextView formTitleView = new TextView(context);
        formTitleView.setText(builder.formTitle);
        formLayout.addView(formTitleView);
        feedbackText = new EditText(context);
        feedbackText.setHint(builder.formHint);
        formLayout.addView(feedbackText);
        formLayout.addView(buttonRow(context,
                button(context, builder.formCancelText, builder.negativeButtonTextColor, dismissListener),
                button(context, builder.formSubmitText, builder.positiveButtonTextColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSubmitClick();
                    }
                })));

        LinearLayout content = verticalLayout(context);
        content.addView(ratingLayout);
        content.addView(formLayout);
        setContentView(content);
    }

    /** Counts this session and shows the dialog on every session-th one until the user has rated. */
    @Override
    public void show() {
        int sessionCount = preferences.getInt(SESSION_COUNT_KEY, 0) + 1;
        preferences.edit().putInt(SESSION_COUNT_KEY, sessionCount).apply();
        if (!preferences.getBoolean(RATED_KEY, false) && sessionCount % builder.session == 0) {
            super.show();
        }
    }

    private void onPositiveClick() {
        if (ratingBar.getRating() >= builder.threshold) {
            setRated();
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.playstoreUrl)));
            dismiss();
        } else {
            ratingLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onSubmitClick() {
        String feedback = feedbackText.getText().toString().trim();
        if (feedback.isEmpty()) {
            feedbackText.setError(builder.formHint);
            return;
        }
        setRated();
        if (builder.formListener != null) {
            builder.formListener.onFormSubmitted(feedback);
        }
        dismiss();
    }

    private void setRated() {
        preferences.edit().putBoolean(RATED_KEY, true).apply();
    }

    private static LinearLayout verticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private static LinearLayout buttonRow(Context context, Button left, Button right) {
        LinearLayout row = new LinearLayout(context);
        row.addView(left);
        row.addView(right);
        return row;
    }

    private static Button button(Context context, String text, int textColor, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(context, textColor));
        button.setOnClickListener(listener);
        return button;
    }

    public static class Builder {
        private final Context context;
        private Drawable icon;
        private int session, threshold;
        private String title, positiveButtonText, negativeButtonText;
        private String formTitle, formHint, formSubmitText, formCancelText, playstoreUrl;
        private int titleTextColor, positiveButtonTextColor, negativeButtonTextColor;
        private RatingDialogFormListener formListener;

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** @param titleTextColor a colour resource id */
        public Builder titleTextColor(int titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public Builder positiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder negativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /** @param positiveButtonTextColor a colour resource id */
        public Builder positiveButtonTextColor(int positiveButtonTextColor) {
            this.positiveButtonTextColor = positiveButtonTextColor;
            return this;
        }

        /** @param negativeButtonTextColor a colour resource id */
        public Builder negativeButtonTextColor(int negativeButtonTextColor) {
            this.negativeButtonTextColor = negativeButtonTextColor;
            return this;
        }

        public Builder formTitle(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        public Builder formHint(String formHint) {
            this.formHint = formHint;
            return this;
        }

        public Builder formSubmitText(String formSubmitText) {
            this.formSubmitText = formSubmitText;
            return this;
        }

        public Builder formCancelText(String formCancelText) {
            this.formCancelText = formCancelText;
            return this;
        }

        public Builder playstoreUrl(String playstoreUrl) {
            this.playstoreUrl = playstoreUrl;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener formListener) {
            this.formListener = formListener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(context, this);
        }
    }
}
