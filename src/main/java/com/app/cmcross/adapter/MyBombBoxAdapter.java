/*
 * Builds a non-cancelable dialog with a fixed agreement notice in which two bracketed titles are
 * tappable links that open web pages. Callers chain setTitle, setLeft and setRight on Builder,
 * then call create. create inflates the layout, wires the spans and buttons from whatever was set,
 * and returns the dialog. A button whose text was never set is hidden. A button click runs its
 * listener and then dismisses the dialog. Back presses and outside taps do not close it, so it
 * closes through its buttons or a direct dismiss call.
 */
package com.app.cmcross.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.cmcross.R;

public class MyBombBoxAdapter extends Dialog {

    public MyBombBoxAdapter(Context context) {
        super(context);
    }

    /**
     * The Builder passes R.style.Dialog here.
     */
    public MyBombBoxAdapter(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * These fields stay null until a setter runs; create checks left and right for null to
         * decide whether each button is shown.
         */
        private String title, content = "", right, left;
        /**
         * The notice text. create locates the two bracketed titles inside it, so the clickable
         * spans depend on this exact wording.
         */
        private String contentText = "请你务必审慎阅读、充分理解服务协议和隐私政策各条款，包括但不限于用户注意事项、用户行为规范以及为了向你提供服务而收集、使用、存储你个人信息的情况等。你可阅读《服务协议》和《隐私保护指引》了解详细信息。如你同意，请点击下方按钮开始接受我们的服务。";
        private DialogInterface.OnClickListener leftClick;
        private DialogInterface.OnClickListener rightClick;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Text and listener are stored together; a null listener leaves the button visible but
         * with no click handler attached.
         */
        public Builder setLeft(String left, DialogInterface.OnClickListener leftClick) {
            this.left = left;
            this.leftClick = leftClick;
            return this;
        }

        public Builder setRight(String right, DialogInterface.OnClickListener rightClick) {
            this.right = right;
            this.rightClick = rightClick;
            return this;
        }

        public MyBombBoxAdapter create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Builder fields are read only here, so setters called after create do not affect the
            // returned dialog.
            final MyBombBoxAdapter dialog = new MyBombBoxAdapter(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.view_bomb_box, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            TextView contents = layout.findViewById(R.id.content);

            SpannableStringBuilder style = new SpannableStringBuilder(contentText);

            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent();
                    Uri uri = Uri.parse("http://portal.example/static/page/app_agreement.html");
                    // ACTION_VIEW with the page URI lets the system choose an activity to display
                    // it.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Link text is drawn in a fixed blue instead of the theme's default link
                    // color.
                    ds.setColor(Color.parseColor("#365899"));
                    //去除超链接的下划线
                    ds.setUnderlineText(false);
                }
            };
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent();
                    Uri uri = Uri.parse("http://portal.example/static/page/privacy_policy.html");
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(Color.parseColor("#365899"));
                    //去除超链接的下划线
                    ds.setUnderlineText(false);
                }
            };
            // Each span ends at its start plus the title's length including the brackets: 《服务协议》
            // is 6 characters and 《隐私保护指引》 is 8. Editing either title in contentText means
            // updating these offsets too.
            int startIndex1 = contentText.indexOf("《服务协议》");
            int startIndex2 = contentText.indexOf("《隐私保护指引》");
            style.setSpan(clickableSpan1,startIndex1, startIndex1 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//为这些文字添加clickableSpan
            style.setSpan(clickableSpan2,startIndex2, startIndex2 + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//为这些文字添加clickableSpan

            // LinkMovementMethod routes taps on the TextView to the ClickableSpans; without it the
            // spans are drawn but do not respond.
            contents.setMovementMethod(LinkMovementMethod.getInstance());
            contents.setText(style);
            // A fully transparent highlight hides the colored background that LinkMovementMethod
            // paints over a pressed span.
            contents.setHighlightColor(Color.parseColor("#00000000"));
            if (left != null) {
                ((TextView) layout.findViewById(R.id.left)).setText(left);
                if (leftClick != null) {
                    layout.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener runs before dismiss, so it receives the dialog while it
                            // is still showing.
                            leftClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.left).setVisibility(View.GONE);
            }
            if (right != null) {
                ((TextView) layout.findViewById(R.id.right)).setText(right);
                if (rightClick != null) {
                    layout.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rightClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.right).setVisibility(View.GONE);
            }
            dialog.setContentView(layout);
            // Back presses and touches outside the dialog do not close it.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
