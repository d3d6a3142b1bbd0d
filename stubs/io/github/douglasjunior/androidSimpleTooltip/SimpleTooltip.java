/*
 * A Builder collects the anchor, text, gravity and dismiss listener, and build() wraps a clickable
 * TextView in a non-focusable PopupWindow. show() places the popup at once if the anchor is
 * already laid out; otherwise it waits for one global layout pass and then removes its own
 * listener. Whenever the popup is dismissed, by a tap or otherwise, the builder's listener is
 * called if one was set.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Replacement for the tooltip library, which no registry serves: a popup text above, over or below
 * its anchor, shown once the anchor is laid out; a tap dismisses it. It neither animates nor dims
 * the screen.
 */
public class SimpleTooltip implements PopupWindow.OnDismissListener, View.OnClickListener {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder builder;
    private final PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        TextView textView = new TextView(builder.context);
        textView.setText(builder.text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(24, 16, 24, 16);
        textView.setOnClickListener(this);
        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        popupWindow.setOnDismissListener(this);
    }

    public void show() {
        final View anchor = builder.anchorView;
        if (anchor.isLaidOut()) {
            showAtAnchor();
            return;
        }
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showAtAnchor();
            }
        });
    }

    private void showAtAnchor() {
        View anchor = builder.anchorView;
        View content = popupWindow.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int y = 0;
        if (builder.gravity == Gravity.TOP) {
            y = -anchor.getHeight() - content.getMeasuredHeight();
        } else if (builder.gravity == Gravity.CENTER) {
            y = -(anchor.getHeight() + content.getMeasuredHeight()) / 2;
        }
        popupWindow.showAsDropDown(anchor, x, y);
    }

    @Override
    public void onClick(View view) {
        popupWindow.dismiss();
    }

    @Override
    public void onDismiss() {
        if (builder.onDismissListener != null) {
            builder.onDismissListener.onDismiss(this);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
