package com.fenreria.sdk;

import android.text.Editable;

import org.xml.sax.Attributes;

public class HtmlTagParser {
    public static void parse(String html, TagHandler handler) { throw new UnsupportedOperationException("issue 7"); }
    public static String getAttribute(Attributes attributes, String name) { throw new UnsupportedOperationException("issue 7"); }

    public interface TagHandler {
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }
}
