// Stand-in for the OtpView library (not served): a plain text field that hands its text to the
// completion listener once as many characters as the layout's android:maxLength are typed.
package com.mukeshsolanki;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private final int itemCount;
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == itemCount) listener.onOtpCompleted(s.toString());
            }
        });
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }
}
