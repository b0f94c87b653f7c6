/*
 * Resolves resources by name instead of by generated constants, against the package of the context
 * it was created with, so the SDK's layouts, strings and drawables are found in the host app. Each
 * getInstance call makes a new wrapper, and every lookup goes through getIdentifier.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks resources up by name in the calling context's package.
 */
public class LCMResource {
    private final Context mContext;

    private LCMResource(Context context) {
        mContext = context;
    }

    public static LCMResource getInstance(Context context) {
        return new LCMResource(context);
    }

    private int getIdentifier(String name, String type) {
        // Returns 0 when the name is not found; getString and getDimensionPixelSize then throw
        // Resources.NotFoundException, while the id getters pass the 0 on.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public String getString(String name) {
        return mContext.getString(getIdentifier(name, "string"));
    }

    /**
     * formatArgs fill the string's format placeholders, as with Context.getString.
     */
    public String getString(String name, Object... formatArgs) {
        return mContext.getString(getIdentifier(name, "string"), formatArgs);
    }

    public int getLayoutForId(String name) {
        return getIdentifier(name, "layout");
    }

    public View getLayoutForView(String name) {
        // Inflated without a parent, so the root element's layout params are not applied until the
        // view is added to a parent.
        return LayoutInflater.from(mContext).inflate(getLayoutForId(name), null);
    }

    public int getId(String name) {
        return getIdentifier(name, "id");
    }

    /** The named drawable, or null where there is none. */
    public Drawable getDrawable(String name) {
        int id = getIdentifier(name, "drawable");
        // The 0 check makes a missing drawable come back as null instead of throwing.
        return id == 0 ? null : mContext.getResources().getDrawable(id);
    }

    public int getDimenId(String name) {
        return getIdentifier(name, "dimen");
    }

    public int getDimensionPixelSize(String name) {
        return mContext.getResources().getDimensionPixelSize(getDimenId(name));
    }

    public int getStyle(String name) {
        return getIdentifier(name, "style");
    }
}
