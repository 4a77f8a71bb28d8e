/*
 * A dialog whose only content is a default ProgressBar, styled by Theme_WC_ProgressDialog and not
 * cancelable with the back key.
 */
package com.belnonex.android.components;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.belnonex.android.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.Theme_WC_ProgressDialog);

        setContentView(new ProgressBar(context));
        setCancelable(false);
    }

}
