// Stand-in for FinestWebView (com.thefinestartist:finestwebview, not served by any registry): shows the page in the app's own web view screen, which has its own colours and fonts.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import beltenor.MyWebView;

public class FinestWebView {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Every styling option in this stub's Builder is ignored and only returns the builder; the
         * library applies these options to its own browser screen.
         */
        public Builder rtl(boolean rtl) {
            return this;
        }

        public Builder statusBarColor(int color) {
            return this;
        }

        public Builder statusBarColorRes(int colorRes) {
            return this;
        }

        public Builder toolbarColor(int color) {
            return this;
        }

        public Builder iconDefaultColor(int color) {
            return this;
        }

        public Builder stringResRefresh(int stringRes) {
            return this;
        }

        public Builder stringResShareVia(int stringRes) {
            return this;
        }

        public Builder stringResCopyLink(int stringRes) {
            return this;
        }

        public Builder stringResOpenWith(int stringRes) {
            return this;
        }

        public Builder menuTextGravity(int gravity) {
            return this;
        }

        public Builder titleFont(String font) {
            return this;
        }

        public Builder titleColor(int color) {
            return this;
        }

        public Builder menuTextFont(String font) {
            return this;
        }

        public Builder menuTextSize(int size) {
            return this;
        }

        public Builder stringResCopiedToClipboard(int stringRes) {
            return this;
        }

        public void show(String url) {
            Intent intent = new Intent(context, MyWebView.class).putExtra("link", url);
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
