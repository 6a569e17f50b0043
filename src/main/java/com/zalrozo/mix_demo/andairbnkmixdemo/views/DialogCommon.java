/*
 * A centered dialog with a title, a text area and one button, inflated from a layout in the
 * constructor and widened to 80% of the screen width each time it is shown. The setters store their
 * text and push it to a view when that view is bound. A button press dismisses the dialog and then
 * reports to an optional OnResult callback.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.DialogUtils;

public class DialogCommon extends Dialog implements View.OnClickListener {
    private final Activity mContext;
    private final View rootView;
    protected TextView tvTitle;
    protected TextView tvContent;
    protected Button btnRight;
    protected DialogUtils.OnResult onResult;

    private String content;

    private String title;

    private String rightTitle;

    public DialogCommon(Activity actiivty) {
        super(actiivty, R.style.DialogThemeNoTitle);
        this.mContext = actiivty;
        rootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom_info, null);
        setContentView(rootView);
        initView();
    }

    @Override
    public void show(){
        // super.show() runs first so the window exists before its layout params are changed; on a
        // 1080 px wide screen the width becomes 864.
        super.show();
        Window mWindow = getWindow();
        mWindow.setGravity(Gravity.CENTER);
        Display d = mContext.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = mWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.80); // 宽度设置为屏幕的0.8
        mWindow.setAttributes(p);
    }

    /**
     * Same setup as the other constructor, but keeps a callback; without one, the button only
     * dismisses.
     */
    public DialogCommon(Activity actiivty, DialogUtils.OnResult onResult) {
        super(actiivty, R.style.DialogThemeNoTitle);
        this.mContext = actiivty;
        this.onResult = onResult;
        rootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom_info, null);
        setContentView(rootView);
        initView();
    }

    public void setTitle(String title) {
        this.title = title;
        if(tvTitle != null){
            this.tvTitle.setText(title);
        }
    }

    public void setContent(String content) {
        this.content = content;
        if(tvContent != null){
            this.tvContent.setText(content);
        }
    }

    public void setRightBtnTitle(String rightTitle) {
        this.rightTitle = rightTitle;
        if(btnRight != null){
            this.btnRight.setText(rightTitle);
        }
    }


    /**
     * Called from both constructors, so any text stored before binding is applied here; it also
     * makes this dialog the button's click listener.
     */
    private void initView() {
        tvTitle = rootView.findViewById(R.id.dialog_common_tv_title);
        tvContent = rootView.findViewById(R.id.dialog_common_tv_content);
        if(title != null){
            this.tvTitle.setText(title);
        }
        if(content != null){
            this.tvContent.setText(content);
        }

        btnRight = rootView.findViewById(R.id.dialog_common_btn_right);

        btnRight.setOnClickListener(this);
        if(this.rightTitle != null){
            btnRight.setText(rightTitle);
        }

    }


    @Override
    public void onClick(View v) {
        // Dismissal comes before the callback, and the callback always receives a fixed string
        // rather than any text from the dialog.
        if (v.getId() == R.id.dialog_common_btn_right) {
            dismiss();
            if (this.onResult != null) {
                this.onResult.onResult("22222");
            }
        }
    }
}
