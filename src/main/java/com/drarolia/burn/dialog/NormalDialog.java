package com.drarolia.burn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drarolia.burn.R;

import java.util.ArrayList;

/**
 * Prompt with a title, a message and one or two buttons. buttonlist[0] is the confirm button,
 * buttonlist[1] the cancel button; null gives 确定/取消 and a single label gives one button.
 * The buttons only call the listener; callers dismiss the dialog themselves.
 */
public class NormalDialog extends Dialog {

    private String title;
    // content and buttonlist may be changed by callers between shows; show() applies them.
    public String content;
    public ArrayList<String> buttonlist;

    private ClickListenerInterface clickListenerInterface;
    private TextView tv_title, tv_content, tv_confirm, tv_cancel;
    private View view_divider;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    public NormalDialog(Context context, String title, String content, ArrayList<String> buttonlist) {
        super(context);
        this.title = title;
        this.content = content;
        this.buttonlist = buttonlist;
        // Must come before setContentView, or the window throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);
        setContentView(view);
        tv_title = (TextView) view.findViewById(R.id.tv_dialog_normal_title);
        tv_content = (TextView) view.findViewById(R.id.tv_dialog_normal_content);
        tv_confirm = (TextView) view.findViewById(R.id.tv_dialog_normal_confirm);
        tv_cancel = (TextView) view.findViewById(R.id.tv_dialog_normal_cancel);
        view_divider = view.findViewById(R.id.view_dialog_normal_divider);
        // The listener is looked up at click time, since some callers set it after show().
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setClicklistener must have been called before the first tap; a null listener
                // throws here.
                clickListenerInterface.doConfirm();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListenerInterface.doCancel();
            }
        });
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void show() {
        // Title and content are applied on every show, so changes made between shows take effect.
        tv_title.setText(title);
        tv_content.setText(content);
        // An empty message (title-only prompt) hides the message line.
        tv_content.setVisibility(content == null || content.length() == 0 ? View.GONE : View.VISIBLE);
        if (buttonlist == null) {
            tv_confirm.setText("确定");
            tv_cancel.setText("取消");
            // Shown explicitly because an earlier one-button show may have hidden the cancel
            // button and the divider.
            tv_cancel.setVisibility(View.VISIBLE);
            view_divider.setVisibility(View.VISIBLE);
        } else {
            // buttonlist must hold at least one label; an empty list throws
            // IndexOutOfBoundsException.
            tv_confirm.setText(buttonlist.get(0));
            if (buttonlist.size() > 1) {
                tv_cancel.setText(buttonlist.get(1));
                tv_cancel.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.VISIBLE);
            } else {
                tv_cancel.setVisibility(View.GONE);
                view_divider.setVisibility(View.GONE);
            }
        }
        super.show();
    }
}
