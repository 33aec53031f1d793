/*
 * Checks the new-password dialog when its button is pressed, reports the outcome to the activity,
 * then clicks the activity's password button. An empty password gives PASSWORD_EMPTY and a
 * confirmation that differs gives PASSWORD_NOT_CONFIRM. Only a matching pair is stored, and only
 * that case clears the activity's blocked flag.
 */
package com.soldalio.dtmb.nercplayer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class SetPasswordDialogListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        final View dialogView;
        
        SetPasswordDialogListener(MainActivity activity, View v) {
            this.activity = activity;
            this.dialogView = v;
          }
          
        @Override
        public void onClick(DialogInterface dialog, int which) {
            EditText editText = (EditText) dialogView.findViewById(R.id.editTextInputPassword);
            EditText confirmText = (EditText) dialogView.findViewById(R.id.editTextConfirmPassword);

            PasswordResult error = PasswordResult.PASSWORD_OK;
            boolean result = false;
            String password = editText.getText().toString();
            String confirm = confirmText.getText().toString();
            
            if (!password.isEmpty()) {
                // The match is exact and case-sensitive: "1234" with "1243" is rejected.
                if (password.compareTo(confirm) == 0) {
                    PasswordManager.getInstance().setPassword(activity, password);
                    activity.passwordBlocked = false;
                    result = true;
                }
                else {
                    error = PasswordResult.PASSWORD_NOT_CONFIRM;
                }
            }
            else {
                error = PasswordResult.PASSWORD_EMPTY;
            }
            
            // The result is reported for success and for both failures, with PASSWORD_OK only when
            // the password was stored.
            activity.onPasswordSetResult(result, error);
            activity.passwordButton.performClick();
        }
    }
