// Stand-in for AutoLinkTextView's AutoLinkMode (com.github.armcha:AutoLinkTextView, not served by any registry): the kinds of link the view marks.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL
}
