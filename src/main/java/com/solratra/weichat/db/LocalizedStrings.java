package com.solratra.weichat.db;

import android.content.Context;

import com.solratra.weichat.MyApplication;

/** Texts looked up by key: the string resource of that name. */
public class LocalizedStrings {

    public static String getString(String key) {
        Context ctx = MyApplication.getContext();
        int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
        // An unknown key comes back as itself, so a missing resource shows its key instead of
        // failing.
        return id == 0 ? key : ctx.getString(id);
    }
}
