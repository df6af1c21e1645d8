// Stand-in for the drop-down menu library: a popup list of the items through the given adapter,
// shown under an anchor view and dismissed when its lifecycle owner is destroyed.
package com.skydoves.powermenu;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

public class CustomPowerMenu<T, E extends MenuBaseAdapter<T>> implements LifecycleObserver {
    private final PopupWindow popup;

    private CustomPowerMenu(final a_2<T, E> builder) {
        ListView list = new ListView(builder.context);
        list.setAdapter(builder.adapter);
        if (builder.divider != null) list.setDivider(builder.divider);
        list.setDividerHeight(builder.dividerHeight);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                builder.adapter.j(position);
                if (builder.listener != null) {
                    builder.listener.a(position, builder.adapter.getItem(position));
                }
            }
        });

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(builder.radius);
        list.setBackgroundDrawable(background);

        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(background.getConstantState().newDrawable());
        if (Build.VERSION.SDK_INT >= 21) {
            list.setClipToOutline(true);
            popup.setElevation(builder.shadow);
        }
        popup.setOutsideTouchable(true);

        if (builder.owner != null) builder.owner.getLifecycle().addObserver(this);
    }

    /** Whether the menu is showing. */
    public boolean b() {
        return popup.isShowing();
    }

    /** Dismisses the menu. */
    public void a() {
        popup.dismiss();
    }

    /** Shows the menu as a drop-down under the anchor, as wide as the anchor. */
    public void a(View anchor) {
        popup.setWidth(anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onOwnerDestroyed() {
        a();
    }

    public static class a_2<T, E extends MenuBaseAdapter<T>> {
        private final Context context;
        private final E adapter;
        private LifecycleOwner owner;
        private float radius;
        private float shadow;
        private Drawable divider;
        private int dividerHeight;
        private i<T> listener;

        public a_2(Context context, E adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        /** Adds an item. */
        public a_2<T, E> b(T item) {
            adapter.add(item);
            return this;
        }

        public a_2<T, E> a(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        /** DROP_DOWN, the only animation, is the popup window's own drop-down animation. */
        public a_2<T, E> a(e animation) {
            return this;
        }

        public a_2<T, E> a(float radius) {
            this.radius = radius;
            return this;
        }

        public a_2<T, E> b(float shadow) {
            this.shadow = shadow;
            return this;
        }

        public a_2<T, E> a(Drawable divider) {
            this.divider = divider;
            return this;
        }

        public a_2<T, E> f(int dividerHeight) {
            this.dividerHeight = dividerHeight;
            return this;
        }

        public a_2<T, E> a(i<T> listener) {
            this.listener = listener;
            return this;
        }

        public CustomPowerMenu<T, E> a() {
            return new CustomPowerMenu<>(this);
        }
    }
}
