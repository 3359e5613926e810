/*
 * Shows a payment-password prompt with a title, a balance, an action label and an amount, and
 * hands the typed password to a PasswordListener. Callers set the texts and the listener before
 * showing the dialog, because initViews copies the stored strings into the views when the dialog
 * is first created. The setters for money, balance and header also refresh views that already
 * exist. Typing the last digit dismisses the dialog before the listener runs, while the close
 * button dismisses it with no callback.
 */
package com.solratra.weichat.ui.me.redpacket;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jungly.gridpasswordview.GridPasswordView;
import com.solratra.weichat.R;
import com.solratra.weichat.util.ScreenUtils;

public class PayPasswordDialog extends Dialog {

    /**
     * Receives the finished password. It may stay null, and then a complete password only closes
     * the dialog.
     */
    private PasswordListener listener;

    private TextView actionText, moneyText, balanceText, titleText;
    private GridPasswordView passwordView;
    private ImageView closeButton;
    private String actionName, money, balance, title;

    /**
     * Uses the app's MyDialog theme when the caller gives no theme.
     */
    public PayPasswordDialog(@NonNull Context context) {
        super(context, R.style.MyDialog);
    }

    public PayPasswordDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PayPasswordDialog(@NonNull Context context, boolean cancelable,
                                @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_password_hb_verify_dialog);
        // Taps outside are ignored, so only the close button or a complete password closes the
        // dialog by touch.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.img_close);
        balanceText = (TextView) findViewById(R.id.tv_yu_e);
        titleText = (TextView) findViewById(R.id.textView2);
        // The null checks let the dialog open with a layout that lacks these views; the texts are
        // whatever the setters stored before show.
        if (titleText != null) {
            titleText.setText(title);
        }
        if (balanceText != null) {
            balanceText.setText("我的元宝余额：" + balance + "元宝");
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });
        actionText = (TextView) findViewById(R.id.tvAction);
        if (this.actionName != null) {
            actionText.setText(actionName);
        }

        moneyText = (TextView) findViewById(R.id.tvMoney);
        if (this.money != null) {
            moneyText.setText(money);
        }


        passwordView = (GridPasswordView) findViewById(R.id.gpvPassword);
        passwordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override public void onTextChanged(String psw) {

            }

            // Fires once every grid cell is filled: the dialog closes first, then the listener
            // gets the full password.
            @Override public void onInputFinish(String psw) {

                dismiss();

                if (listener != null) {
                    listener.onPasswordEntered(psw);
                }
            }
        });
        // Sets the width to 95% of the screen, so 1080 px gives 1026, and keeps the soft keyboard
        // up for digit entry.
        getWindow().getAttributes().width = (int) (ScreenUtils.getScreenWidth(getContext()) * 0.95);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Only stores the value, which reaches the view when onCreate runs, so call it before show.
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setMoney(String money) {
        this.money = money;
        if (moneyText != null) {
            moneyText.setText(money);
        }
    }

    public void setBalance(String balance) {
        this.balance = balance;
        if (balanceText != null) {
            balanceText.setText("我的元宝余额：" + balance + "元宝");
        }
    }

    public void setHeaderText(String header) {
        this.title = header;
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setPasswordListener(PasswordListener l) {
        listener = l;
    }

    public interface PasswordListener {
        void onPasswordEntered(String password);
    }

}
