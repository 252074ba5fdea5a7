/*
 * A PopupWindow base that is set up entirely from a Builder. The builder collects a context, a
 * layout resource, a width and a string-keyed parameter map. The constructor inflates the layout
 * as the content, uses the builder's width and a wrapped height, and makes the window focusable.
 * The context and params fields are assigned after super returns, so subclass constructors can use
 * them but the PopupWindow constructor cannot.
 */
package com.example.a7invensun.aseeglasses.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.HashMap;
import java.util.Map;

/**
 * A focusable popup whose layout, width and parameters come from its Builder. A tap outside
 * dismisses it.
 */
public class CustomPopWindow extends PopupWindow {

    protected final Context context;
    protected final Map<String, Object> params;

    public CustomPopWindow(Builder<?> builder) {
        // The last argument, true, makes the window focusable. The layout is inflated with a null
        // parent, so the root's layout attributes are dropped and the width and WRAP_CONTENT
        // passed here set the size.
        super(LayoutInflater.from(builder.context).inflate(builder.layoutRes, null),
                builder.width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = builder.context;
        // The builder's own map is kept, not a copy, so a putParams call on the same builder after
        // construction is still seen here.
        this.params = builder.params;
        setOutsideTouchable(true);
    }

    /**
     * Collects what a popup needs.
     *
     * @param <T> the popup this builder is for
     */
    public static class Builder<T> {
        private final Context context;
        private final Map<String, Object> params = new HashMap<>();
        /**
         * Stays zero until setContentView is called, and inflate needs a real layout id, so
         * setContentView must come before the popup is constructed.
         */
        private int layoutRes;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder<T> setContentView(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * @param width in pixels
         */
        public Builder<T> setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * A second put with the same key replaces the first. Subclasses read values back with a
         * cast, as ListItemStylePop does with projectname.
         */
        public Builder<T> putParams(String key, Object value) {
            params.put(key, value);
            return this;
        }
    }
}
