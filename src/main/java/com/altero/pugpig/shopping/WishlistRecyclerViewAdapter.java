/*
 * Feeds the shared wishlist manager's live item list into a RecyclerView, reading count, ids and
 * bound data from that list on each call; each row's delete action removes the item through the
 * manager and then redraws the whole list.
 */
package com.altero.pugpig.shopping;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.RunnableWith;

public class WishlistRecyclerViewAdapter extends RecyclerView.Adapter<WishlistRecyclerViewHolder> {

    /**
     * One loader is shared by every holder this adapter creates.
     */
    private PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();

    public WishlistRecyclerViewAdapter() {
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return WishlistManager.sharedManager().wishlist().size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from ProductVariant.hashCode of the item at that position.
        return WishlistManager.sharedManager().wishlist().get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(WishlistRecyclerViewHolder holder, int position) {
        holder.bindData(WishlistManager.sharedManager().wishlist().get(position), position);
    }

    @Override
    public WishlistRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WishlistRecyclerViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_wishlist_item, parent,false),
                bitmapLoader,
                new RunnableWith<ProductVariant>() {
                    @Override
                    public void run(ProductVariant pv) {
                        WishlistManager.sharedManager().removeFromWishlist(pv.productID, pv.variant);
                        // A full refresh covers both the removed row and the positions that
                        // shifted after it.
                        notifyDataSetChanged();
                    }
                }
        );
    }
}
