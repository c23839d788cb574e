package com.cn.baselib.ui;

import android.view.View;

/** Stand-in for baselib's BaseClickListener, which no registry serves: hands each click to onClicked. */
public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onClicked(v);
    }

    public abstract void onClicked(View v);
}
