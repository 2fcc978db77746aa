/*
 * Shows each string of an array as one text row, in array order.
 */
package com.app.cmcross.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;

public class UpdateVersionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference with no setter, so rows change only if the caller mutates this array and
     * the list is refreshed.
     */
    private String[] lists;

    public UpdateVersionItemAdapter(Context context, String[] mlists) {
        this.mContext = context;
        this.lists = mlists;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_update_version_item, parent, false);
        return new mHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final mHolder mViewHolder = (mHolder) holder;
        // A null entry shows as empty text.
        mViewHolder.tv_msg.setText(lists[position]);
    }

    @Override
    public int getItemCount() {
        return lists.length;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class mHolder extends RecyclerView.ViewHolder {
        public TextView tv_msg;

        public mHolder(@NonNull View itemView) {
            super(itemView);
            tv_msg = itemView.findViewById(R.id.tv_msg);
        }
    }
}
