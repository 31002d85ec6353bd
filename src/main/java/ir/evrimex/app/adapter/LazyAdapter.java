/*
 * Feeds a RecyclerView from a list of DEP items. Each row is a new HolderView over the item_list1
 * layout, and binding copies the item's title into the row text, keeps its id and title on the
 * holder, and loads its image into the row with Picasso.
 */
package ir.evrimex.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import ir.evrimex.app.R;
import ir.evrimex.app.item.DEP;
import ir.evrimex.app.item.HolderView;

import java.util.List;

public class LazyAdapter extends RecyclerView.Adapter<HolderView> {
    /**
     * This is the caller's list itself, not a copy, so the row count follows its current size.
     */
    private List<DEP> ITEMS;
    private Context activity;

    public LazyAdapter(Context activity, List<DEP> ITEMS) {
        this.ITEMS = ITEMS;
        this.activity = activity;
    }
    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list1, null);
        return new HolderView(vi, activity);
    }

    @Override
    public void onBindViewHolder(HolderView holder, int position) {
        holder.itemName.setText(ITEMS.get(position).getTitle());
        holder.id = ITEMS.get(position).getId();
        holder.name = ITEMS.get(position).getTitle();
        // NO_CACHE skips Picasso's memory cache, so each bind loads the image again; the logo
        // shows while it loads and when loading fails.
        Picasso.with(activity).load(ITEMS.get(position).getImg()).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.logo).error(R.drawable.logo).into(holder.itemImg);
    }



    @Override
    public int getItemCount() {
        return ITEMS.size();
    }
}
