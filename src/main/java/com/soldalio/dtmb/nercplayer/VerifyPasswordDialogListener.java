/*
 * Checks the typed password against the stored one when the dialog button is pressed, and clears
 * the activity's blocked flag on a match. Whatever the outcome, it ends by clicking the activity's
 * password button.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class VerifyPasswordDialogListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        final View dialogView;
        
        VerifyPasswordDialogListener(MainActivity activity, View v) {
            this.activity = activity;
            this.dialogView = v;
          }
          
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String storedPassword = PasswordManager.getInstance().getPassword(activity);
            String verify = "";
            boolean result = false;
            PasswordResult error = PasswordResult.PASSWORD_OK;
            
            EditText editText = (EditText) dialogView.findViewById(R.id.editTextInputPassword);
            verify = editText.getText().toString();
            // compareTo returns 0 only for identical strings, so the match is exact and
            // case-sensitive.
            if (verify.compareTo(storedPassword) == 0) {
                activity.passwordBlocked = false;
                result = true;
            }
            else {
                error = PasswordResult.PASSWORD_BLOCKED;
            }
            // Only a failure is reported, as PASSWORD_BLOCKED; on success no result handler is
            // called.
            if (result == false) {
                activity.onPasswordSetResult(result, error);
            }
            
            activity.passwordButton.performClick();
    }
}
