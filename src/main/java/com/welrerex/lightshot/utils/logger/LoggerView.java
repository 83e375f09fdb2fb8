/*
 * Provides a log panel that inflates its layout, binds its views through ButterKnife, and
 * accumulates text in a TextView. A switch in the layout shows or hides the text area. Every
 * constructor routes through init, so bindings exist whichever constructor the framework calls.
 */
package com.welrerex.lightshot.utils.logger;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.welrerex.lightshot.R;

public class LoggerView extends RelativeLayout {

    @BindView(R.id.logger_view)
    protected View textContainer;

    @BindView(R.id.logger_text)
    protected TextView text;

    public LoggerView(Context context) {
        super(context);
        init();
    }

    public LoggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoggerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoggerView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The layout must be inflated into this view before binding, or ButterKnife would find
        // none of the ids.
        LayoutInflater.from(getContext()).inflate(R.layout.view_logger, this, true);
        ButterKnife.bind(this);
    }

    /**
     * Shows the text area while the switch is checked and removes it from layout while unchecked.
     */
    @OnCheckedChanged(R.id.logger_switch)
    protected void onSwitchChanged(CompoundButton buttonView,
            boolean isChecked) {
        if (isChecked) {
            textContainer.setVisibility(VISIBLE);
        } else {
            textContainer.setVisibility(GONE);
        }
    }

    /**
     * Rebuilds the whole string on each call, placing the prefix before the entry; starting empty,
     * appendText("a", "\n") gives "\na".
     */
    public void appendText(String log, String prefix) {
        text.setText(text.getText() + prefix + log);
    }

    /**
     * Uses a newline as the prefix, so each entry starts on its own line, including the first.
     */
    public void appendText(String log) {
       appendText(log, "\n");
    }
}
