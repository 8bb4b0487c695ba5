/*
 * Subclasses the platform progress dialog with a fixed loading message and no cancel by the back
 * key or an outside touch, so it stays until code dismisses it.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.view.loadingView;

import android.content.Context;

/**
 * The busy dialog shown while a request runs; it cannot be cancelled by the user.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setMessage("加载中...");
        setCancelable(false);
    }
}
