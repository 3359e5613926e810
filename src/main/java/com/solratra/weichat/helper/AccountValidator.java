package com.solratra.weichat.helper;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.solratra.weichat.R;
import com.solratra.weichat.util.HighlightUtil;
import com.solratra.weichat.util.ToastUtil;

/** The rules for the account field. */
public class AccountValidator {
    /** phoneCheckMode: any non-empty number is accepted. */
    public static final int CHECK_NONE = 0;
    /** phoneCheckMode: the number must be a mainland China mobile number. */
    public static final int CHECK_MOBILE = 1;

    /** A free-text account when accounts are not phone numbers, else a phone number. */
    public static void setupAccountInput(EditText edit, boolean accountOnly) {
        edit.setInputType(accountOnly ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
    }

    /** True when the number may be used; otherwise says why. */
    public static boolean checkPhoneNumber(Context ctx, String phone, int phoneCheckMode) {
        // TextUtils.isEmpty is true for both null and "", so both are refused with the same
        // message.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(ctx, R.string.please_input_account);
            return false;
        }
        // Only CHECK_MOBILE adds a format check. Any other mode value accepts every non-empty
        // number.
        if (phoneCheckMode == CHECK_MOBILE && !HighlightUtil.isMobileNumber(phone)) {
            ToastUtil.showToast(ctx, R.string.tip_phone_number_wrong);
            return false;
        }
        return true;
    }
}
