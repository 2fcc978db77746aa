/*
 * Lists comma-separated strings as bulleted title/value rows and reports row taps to a callback.
 * Each array entry is split on commas: the first part becomes the title after a "● " prefix, and
 * the second part becomes the value. For example, "Speed,10" shows "● Speed" and "10".
 */
package com.app.cmcross.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;

public class PopWindowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String[] array;
    private Context mContext;
    private onClickListenerItemAdapter onClickListenerItemAdapter;

    public PopWindowAdapter(String[] array, Context mContext, PopWindowAdapter.onClickListenerItemAdapter adapterClickCallback) {
        this.array = array;
        this.mContext = mContext;
        this.onClickListenerItemAdapter = adapterClickCallback;
    }

    /**
     * Replaces the array and redraws every row; there is no per-item diff.
     */
    public void setArray(String[] s) {
        array = s;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_pop_item, parent, false);
        return new mHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final mHolder mViewHolder = (mHolder) holder;
        // An entry with no comma splits into one element, so reading str[1] would throw. Each
        // entry needs at least one comma, and any parts after the second comma are ignored.
        String[] str = array[position].split(",");
        mViewHolder.tvTitle.setText("● " + str[0]);
        mViewHolder.tvValue.setText(str[1]);
        mViewHolder.adapterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets only the clicked view, not the position or the string, so the
                // owner must work out the row from the view.
                onClickListenerItemAdapter.onItemClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return array.length;
    }

    /**
     * Implemented by the owner to react to row taps.
     */
    public interface onClickListenerItemAdapter {
        void onItemClick(View v);
    }

    public class mHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvValue;
        private LinearLayout adapterLinearLayout;

        public mHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvValue = itemView.findViewById(R.id.tvValue);
            adapterLinearLayout = itemView.findViewById(R.id.adapter_linearLayout);
        }
    }
}
