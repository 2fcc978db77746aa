/*
 * Shows one section's cells, binding each item's title and value. It offers two refreshes:
 * notificationItem redraws all rows, and notificationItemDiff swaps in a new list and updates only
 * the rows that RecyclerItemCallback finds changed. That callback treats the title as an item's
 * identity and title plus value as its contents.
 */
package com.app.cmcross.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;
import com.app.cmcross.entity.AdapterItem;

import java.util.List;

public class RecyclerItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Starts as the list the owner passed in and is replaced on each notificationItemDiff call.
     */
    private List<AdapterItem> mDatas;

    public RecyclerItemAdapter(Context context, List<AdapterItem> list) {
        this.mContext = context;
        this.mDatas = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_item, parent, false);
        return new mHolder(view);
    }

    public void notificationItemDiff(List<AdapterItem> list) {
        // detectMoves is false, so a reordered item is dispatched as a removal plus an insertion.
        // mDatas takes the new list before the changes are sent, so the rows match them.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RecyclerItemCallback(mDatas, list), false);
        mDatas = list;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Redraws every row from mDatas as it stands, so it only shows changes made to that same list
     * object.
     */
    public void notificationItem(){
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final mHolder mViewHolder = (mHolder) holder;
        // mDatas is read at bind time, so rows show whichever list notificationItemDiff installed
        // last.
        mViewHolder.itemTitle.setText(mDatas.get(position).getTitle());
        mViewHolder.itemValue.setText(mDatas.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class mHolder extends RecyclerView.ViewHolder {
        public TextView itemTitle;
        public TextView itemValue;

        public mHolder(@NonNull View itemView) {
            super(itemView);
            itemTitle = itemView.findViewById(R.id.item_title);
            itemValue = itemView.findViewById(R.id.item_value);
        }
    }
}
