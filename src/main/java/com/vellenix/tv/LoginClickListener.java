/*
 * Button click listener for LoginActivity. Mode 0 forwards to the login button handler and any
 * other mode to the trial button handler, each receiving the captured activity and the clicked
 * view.
 */
package com.vellenix.tv;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;    public final LoginActivity mActivity;
    public LoginClickListener(LoginActivity loginActivity, int i) {
        this.mode = i;
        this.mActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                LoginActivity.onLoginButtonClick(this.mActivity, view);
                return;
            default:
                LoginActivity.onTrialButtonClick(this.mActivity, view);
                return;
        }
    }
}
