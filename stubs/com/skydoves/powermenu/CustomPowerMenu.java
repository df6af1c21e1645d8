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

    private CustomPowerMenu(final Builder<T, E> builder) {
        ListView list = new ListView(builder.context);
        list.setAdapter(builder.adapter);
        if (builder.divider != null) list.setDivider(builder.divider);
        list.setDividerHeight(builder.dividerHeight);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                builder.adapter.setSelectedPosition(position);
                if (builder.listener != null) {
                    builder.listener.onItemClick(position, builder.adapter.getItem(position));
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
    public boolean isShowing() {
        return popup.isShowing();
    }

    /** Dismisses the menu. */
    public void dismiss() {
        popup.dismiss();
    }

    /** Shows the menu as a drop-down under the anchor, as wide as the anchor. */
    public void showAsDropDown(View anchor) {
        popup.setWidth(anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onOwnerDestroyed() {
        dismiss();
    }

    public static class Builder<T, E extends MenuBaseAdapter<T>> {
        private final Context context;
        private final E adapter;
        private LifecycleOwner owner;
        private float radius;
        private float shadow;
        private Drawable divider;
        private int dividerHeight;
        private OnMenuItemClickListener<T> listener;

        public Builder(Context context, E adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        /** Adds an item. */
        public Builder<T, E> addItem(T item) {
            adapter.add(item);
            return this;
        }

        public Builder<T, E> setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        /** DROP_DOWN, the only animation, is the popup window's own drop-down animation. */
        public Builder<T, E> setAnimation(MenuAnimation animation) {
            // The animation argument is ignored in this stub, unlike the library, which applies
            // the chosen animation to its popup.
            return this;
        }

        public Builder<T, E> setMenuRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder<T, E> setMenuShadow(float shadow) {
            this.shadow = shadow;
            return this;
        }

        public Builder<T, E> setDivider(Drawable divider) {
            this.divider = divider;
            return this;
        }

        public Builder<T, E> setDividerHeight(int dividerHeight) {
            this.dividerHeight = dividerHeight;
            return this;
        }

        public Builder<T, E> setOnMenuItemClickListener(OnMenuItemClickListener<T> listener) {
            this.listener = listener;
            return this;
        }

        public CustomPowerMenu<T, E> build() {
            return new CustomPowerMenu<>(this);
        }
    }
}
