/*
 * Hosts popover fragments, each in a new FrameLayout holder added to one container, and tracks the
 * holders by tag in presentation order. present adds the fragment and a back-stack entry under the
 * same tag. hide pops that entry, and the back-stack listener then removes any holder whose
 * fragment can no longer be found. A touch down on the container hides every visible popover.
 * destroy removes the fragment in its own transaction and drops the holder directly.
 */
package com.altero.pugpig.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shows fragments as popovers in a container view of an activity, at the given layout params (all
 * of the container when null).
 */
public class PPPopoverManager {
    private final FragmentActivity activity;
    private final ViewGroup container;
    // The view holding each popover's fragment, by tag, in the order they were presented.
    private final LinkedHashMap<String, FrameLayout> holders = new LinkedHashMap<>();

    public PPPopoverManager(FragmentActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

        // A touch outside the popovers hides them; with none showing, it goes on to the views below.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                boolean hidden = false;
                // The loop runs over a copy because hide pops the back stack immediately, and the
                // back-stack listener may then remove entries from holders while the loop is still
                // going.
                for (String tag : new ArrayList<>(holders.keySet())) {
                    FrameLayout holder = holders.get(tag);
                    if (holder != null && holder.getVisibility() == View.VISIBLE) {
                        hide(tag);
                        hidden = true;
                    }
                }
                // The touch is consumed only when something was hidden; otherwise it reaches the
                // views below.
                return hidden;
            }
        });
        // Back pops the latest popover off the back stack; its holder goes with it.
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                for (String tag : new ArrayList<>(holders.keySet())) {
                    // A tag whose fragment is gone has been popped, so its holder leaves both the
                    // container and the map.
                    if (activity.getSupportFragmentManager().findFragmentByTag(tag) == null) {
                        container.removeView(holders.remove(tag));
                    }
                }
            }
        });
    }

    /**
     * Returns the tag naming the popover, made from hint.
     */
    public String present(Fragment fragment, FrameLayout.LayoutParams layoutParams, String hint) {
        // A null hint gives the shared tag "popover", so two unnamed popovers replace each other.
        String tag = hint != null ? hint : "popover";
        // A popover presented again under the same hint replaces the earlier one.
        destroy(tag);

        FrameLayout holder = new FrameLayout(activity);
        // The generated id is the container id that the fragment transaction below adds into.
        holder.setId(View.generateViewId());
        // The holder is clickable, so touches on the popover are consumed there and do not reach
        // the container's outside-touch listener.
        holder.setClickable(true);
        container.addView(holder, layoutParams != null ? layoutParams
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Raises the container above its siblings so the popovers draw over the other content.
        container.bringToFront();
        holders.put(tag, holder);

        activity.getSupportFragmentManager().beginTransaction()
                .add(holder.getId(), fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        // Running the commit now means the fragment exists, and findFragmentByTag can see it, by
        // the time present returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        return tag;
    }

    public void hide(String tag) {
        FrameLayout holder = holders.get(tag);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            // Pops back to the entry named by tag and removes that entry too, which also pops any
            // popovers presented after it.
            activity.getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (holder != null) {
            // The holder is only hidden here; the back-stack listener removes it once its fragment
            // is gone.
            holder.setVisibility(View.GONE);
        }
    }

    public void destroy(String tag) {
        // The holder leaves the map before the fragment is removed.
        FrameLayout holder = holders.remove(tag);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        if (holder != null) {
            container.removeView(holder);
        }
    }

    public void destroyAll() {
        // The loop runs over a copy because destroy removes each tag from holders.
        for (String tag : new ArrayList<>(holders.keySet())) {
            destroy(tag);
        }
    }
}
