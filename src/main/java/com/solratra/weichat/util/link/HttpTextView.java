/*
 * setUrlText copies the text into a spannable, lets Linkify mark each web address as a URL span,
 * and installs link movement so a tap on a span opens it.
 */
package com.solratra.weichat.util.link;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text whose web addresses open when tapped. */
public class HttpTextView extends TextView {

    public HttpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrlText(CharSequence text) {
        SpannableString linked = new SpannableString(text);
        // The movement method is set only when at least one address was found.
        if (Linkify.addLinks(linked, Linkify.WEB_URLS)) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        setText(linked);
    }
}
