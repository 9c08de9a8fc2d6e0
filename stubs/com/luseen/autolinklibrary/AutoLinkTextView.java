// Stand-in for AutoLinkTextView (com.github.armcha:AutoLinkTextView, not served by any registry): a TextView whose web links are coloured and can be tapped.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class AutoLinkTextView extends TextView {
    private final List<AutoLinkMode> modes = new ArrayList<>();
    private int urlModeColor = Color.BLUE;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        modes.addAll(Arrays.asList(autoLinkModes));
    }

    public void setUrlModeColor(int urlModeColor) {
        this.urlModeColor = urlModeColor;
    }

    public void setSelectedStateColor(int selectedStateColor) {
        setHighlightColor(selectedStateColor);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        // This stub marks only web links; the library's other modes, such as hashtags, mentions,
        // phone numbers and emails, are absent.
        if (modes.contains(AutoLinkMode.MODE_URL)) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find()) {
                String matchedText = matcher.group();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null)
                            listener.onAutoLinkTextClick(AutoLinkMode.MODE_URL, matchedText);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(urlModeColor);
                        ds.setUnderlineText(false);
                    }
                }, matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
