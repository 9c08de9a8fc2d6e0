// Stand-in for AutoLinkTextView's AutoLinkOnClickListener (com.github.armcha:AutoLinkTextView, not served by any registry): called with the tapped link.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
