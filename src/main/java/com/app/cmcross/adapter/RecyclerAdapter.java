/*
 * Shows named sections, each row holding a nested grid of title/value cells whose column count is
 * the section's type. Every bind builds a fresh RecyclerItemAdapter for that row and records it in
 * adapters by position. notificationList then pushes refreshes to those recorded inner adapters,
 * either as a full redraw or as a diff against new per-section items. The adapter field points to
 * the inner adapter created most recently and serves only as a check that some row has been bound.
 */
package com.app.cmcross.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;
import com.app.cmcross.entity.AdapterListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 双层列表
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<AdapterListItem> mData;
    /**
     * Null until the first bind, so both notificationList overloads do nothing before any row has
     * been bound.
     */
    RecyclerItemAdapter adapter = null;
    /**
     * The inner adapter each row was bound with last, at the row's position. Rows are bound from
     * the top, so a row bound for the first time is the next position.
     */
    private List<RecyclerItemAdapter> adapters = new ArrayList<>();


    public RecyclerAdapter(Context context, List<AdapterListItem> list) {
        this.mContext = context;
        this.mData = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_list_item, parent, false);
        return new mHolder(view);
    }

    /**
     * Tells every recorded inner adapter to redraw all its cells. Does nothing if no row has been
     * bound yet or mData is empty.
     */
    public void notificationList() {
        if (adapter != null) {
            if (mData.size() > 0) {
                if (adapter != null) {
                    if (mData.size() > 0) {
                        for (int i = 0; i < adapters.size(); i++) {
                            adapters.get(i).notificationItem();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs adapters[i] with list[i]. The list must be at least as long as the rows bound so far
     * and follow the rows' order.
     */
    public void notificationList(List<AdapterListItem> list) {
        if (adapter != null) {
            if (mData.size() > 0) {
                for (int i = 0; i < adapters.size(); i++) {
                    adapters.get(i).notificationItemDiff(list.get(i).getAdapterItems());
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final mHolder mViewHolder = (mHolder) holder;
        // getType is used as the span count, so a section with type 3 lays out its cells three per
        // row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, mData.get(position).getType());
        mViewHolder.recyclerView.setLayoutManager(gridLayoutManager);
        // Because each bind creates a new inner adapter, scrolling a section back into view
        // replaces its earlier adapter with one rebuilt from mData.
        adapter = new RecyclerItemAdapter(mContext, mData.get(position).getAdapterItems());
        // A position already recorded is overwritten in place; any other position is appended at
        // the end of the list.
        if (position < adapters.size()) {
            adapters.set(position, adapter);
        } else {
            adapters.add(adapter);
        }
        mViewHolder.recyclerView.setHasFixedSize(true);
        mViewHolder.recyclerView.setAdapter(adapter);
        mViewHolder.tvItemName.setText(mData.get(position).getName());
        // The divider is hidden on the last section only.
        if (position == mData.size() - 1) {
            mViewHolder.line.setVisibility(View.GONE);
        } else {
            mViewHolder.line.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class mHolder extends RecyclerView.ViewHolder {
        public TextView tvItemName;
        public RecyclerView recyclerView;
        private View line;

        public mHolder(@NonNull View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.tv_item_name);
            recyclerView = itemView.findViewById(R.id.recycler_view);
            line = itemView.findViewById(R.id.line);
        }
    }

}
