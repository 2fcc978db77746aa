/*
 * Shows a list of engine config entries: entries of type 0 render as a title row, and all others
 * render as a key label above an editable value. Typing into a value writes the text straight back
 * into the matching EngineConfig in the list the adapter was given, so the caller reads the edited
 * values from its own list. Each position is its own view type, so holders are created per
 * position rather than shared across rows.
 */
package com.app.cmcross.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;
import com.app.cmcross.enums.EngineConfig;

import java.util.List;

/**
 * 引擎配置
 */
public class ConfigItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference; onTextChanged calls setValue on these same elements.
     */
    private List<EngineConfig> mDatas;

    public ConfigItemAdapter(Context context, List<EngineConfig> list) {
        this.mContext = context;
        this.mDatas = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_config_tem, parent, false);
        return new mHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final mHolder normalHolder = (mHolder) holder;
        normalHolder.tvKey.setText(mDatas.get(position).getKey());
        normalHolder.tvValue.setText(mDatas.get(position).getValue());
        // The tag carries the row's position to the watcher, which uses it to find the entry to
        // update when the text changes.
        normalHolder.tvValue.setTag(position);
        if (mDatas.get(position).getType() == 0) {
            normalHolder.tvTitle.setVisibility(View.VISIBLE);
            normalHolder.tvTitle.setText(mDatas.get(position).getName());
            normalHolder.tvKey.setVisibility(View.GONE);
            normalHolder.tvValue.setVisibility(View.GONE);
        } else {
            normalHolder.tvTitle.setVisibility(View.GONE);
            normalHolder.tvKey.setVisibility(View.VISIBLE);
            normalHolder.tvValue.setVisibility(View.VISIBLE);
        }
        // The watcher from an earlier bind of this holder is removed first, so only one stays.
        normalHolder.tvValue.removeTextChangedListener(normalHolder.watcher);
        normalHolder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change and copies the whole current text into the entry, so typing
                // "12" stores "1" and then "12".
                mDatas.get((int) normalHolder.tvValue.getTag()).setValue(normalHolder.tvValue.getText().toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        normalHolder.tvValue.addTextChangedListener(normalHolder.watcher);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row a distinct view type, so RecyclerView only
        // rebinds a holder at the position it was created for. onCreateViewHolder ignores viewType
        // and inflates the same layout for all of them.
        return position;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class mHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public EditText tvValue;
        public TextView tvKey;
        /**
         * The watcher attached at the last bind, kept so that the next bind can detach it.
         */
        private TextWatcher watcher;

        public mHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvValue = itemView.findViewById(R.id.ed_item_value);
            tvKey = itemView.findViewById(R.id.tv_item_key);
        }
    }

}
