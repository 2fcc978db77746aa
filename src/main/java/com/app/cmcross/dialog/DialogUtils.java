/*
 * Shows a full-screen dialog holding a title and a vertical list of strings, and reuses it on
 * later calls. One shared instance holds the dialog, its adapter and its title view. getInstance
 * sets the context; showFullDialog builds the dialog from that context the first time, and
 * afterwards only changes the title and list and shows it again. Tapping a list item or the outer
 * layout dismisses the dialog without discarding it.
 */
package com.app.cmcross.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;
import com.app.cmcross.adapter.PopWindowAdapter;
import com.app.cmcross.util.ScreenUtils;

public class DialogUtils {

    /**
     * Created with the class, so getInstance never returns null.
     */
    private static DialogUtils instance = new DialogUtils();

    /**
     * Keeps the context the dialog is built from. Every caller gets the same instance and the same
     * dialog.
     */
    public static DialogUtils getInstance(Context mContext) {
        // The context is replaced on every call, but a dialog that already exists stays tied to
        // the context it was built from.
        instance.context = mContext;
        return instance;
    }

    AlertDialog dialog = null;
    Context context = null;
    private PopupWindow popupWindow = null;
    private View rootview = null;
    private PopWindowAdapter popWindowAdapter;
    private TextView tvPopTitle;

    public void showFullDialog(String[] listString, String title) {
        // The first call builds and shows the dialog. Every later call takes the else branch,
        // which relies on tvPopTitle and popWindowAdapter being set here.
        if (dialog == null) {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_hint_full_window, null, false);
            dialog = new AlertDialog.Builder(context, R.style.transcutestyle)
                    .setView(layout).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Sized to the full screen width and height from ScreenUtils rather than wrapped to
            // its content.
            dialog.getWindow().setLayout(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));

            LinearLayout linearLayout = layout.findViewById(R.id.linearLayout);
            tvPopTitle = layout.findViewById(R.id.tv_pop_title);
            tvPopTitle.setText(title);
            RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            PopWindowAdapter popWindowAdapter = new PopWindowAdapter(listString,context,new PopWindowAdapter.onClickListenerItemAdapter() {
                @Override
                public void onItemClick(View view) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                }
            });
            // Kept in the field so later calls can swap the list with setArray instead of building
            // a new adapter.
            this.popWindowAdapter = popWindowAdapter;
            recyclerView.setAdapter(popWindowAdapter);
            //点击外部消失
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                }
            });
            // Whenever the system bars' visibility changes, the immersive flags are set again, so
            // bars brought back by a swipe are hidden once more; sticky mode lets them show
            // briefly first.
            dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            });
            dialog.show();
        } else {
            tvPopTitle.setText(title);
            popWindowAdapter.setArray(listString);
            // Showing a dismissed dialog again displays the same window, with the title and list
            // just set.
            dialog.show();
        }

    }

}
