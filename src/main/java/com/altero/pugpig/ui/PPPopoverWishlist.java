/*
 * A fragment that lists the wishlist in a RecyclerView under a toolbar with back, email and clear
 * icons. It registers a change listener with the shared WishlistManager when its view is made, and
 * removes it when the view is destroyed, so the listener lives exactly as long as the view. Back
 * asks the host activity, which must implement PPPopoverLauncher, to hide this popover by the
 * fragment's own tag.
 */
package com.altero.pugpig.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.shopping.WishlistRecyclerViewAdapter;
import com.altero.pugpig.shopping.WishlistUtils;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

/**
 * The wishlist popover: the products saved from the shopping screen.
 */
public class PPPopoverWishlist extends Fragment {

    /**
     * The handle returned by addOnChangeListener, kept so onDestroyView can unregister the same
     * listener.
     */
    private Runnable onWishlistChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shopping_wishlist, container, false);

        final RecyclerView list = (RecyclerView) view.findViewById(R.id.wishlistItems);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new WishlistRecyclerViewAdapter());

        // The list changes from the shopping screen, a clear or a products refresh (which runs in the background).
        onWishlistChange = WishlistManager.sharedManager().addOnChangeListener(new Runnable() {
            @Override
            public void run() {
                // Change callbacks may arrive on a background thread, so the refresh is posted to
                // the main queue before the adapter is touched.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        list.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        });

        PPToolbar toolbar = (PPToolbar) view.findViewById(R.id.wishlistToolbar);
        toolbar.setTitle(PPStringUtils.get(R.string.pugpig_wishlist_title));
        toolbar.setNavigationIcon("back");
        toolbar.setIconText("email", PPStringUtils.get(R.string.pugpig_wishlist_emailbutton));
        toolbar.setIconText("clear", PPStringUtils.get(R.string.pugpig_wishlist_clear_clearbutton));
        toolbar.resetIcons();
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":
                        ((PPPopoverLauncher) getActivity()).hidePopover(getTag());
                        return true;
                    case "email":
                        WishlistUtils.shareListByEmail();
                        return true;
                    case "clear":
                        WishlistUtils.confirmClearAll();
                        return true;
                }
                // Any other icon name is reported as not handled.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops the listener from refreshing a list whose view is gone.
        WishlistManager.sharedManager().removeOnChangeListener(onWishlistChange);
        super.onDestroyView();
    }
}
