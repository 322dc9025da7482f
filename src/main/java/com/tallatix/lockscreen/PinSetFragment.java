/*
 * Screen for setting or confirming the lockscreen PIN, using PINView and the stored "security_pin"
 * preference. The launching intent's "confirm" extra picks the mode. In edit mode, a valid code
 * opens a recovery dialog that mails the PIN to an address the user enters. In confirm mode, a
 * valid code finishes the activity with RESULT_OK and a "confirmed" extra. The security type is
 * saved as "pin" only when the mail chooser returns result code 0, and detaching with no stored
 * PIN resets the type to "none".
 */
package com.tallatix.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tallatix.AppFlavor;
import com.tallatix.R;
import com.tallatix.preference.PreferenceHelper;
import com.tallatix.util.IntervalTimer;
import com.tallatix.util.Logger;
import com.tallatix.view.PINView;

public class PinSetFragment extends Fragment {

    private PINView pinView;
    /**
     * False unless the launching intent carries confirm=true. It is read once in onCreate.
     */
    private boolean confirmMode = false;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the dialog and timer callbacks, which run after this method returns.
        context = getContext();

        confirmMode = getActivity().getIntent().getBooleanExtra("confirm", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lockscreen_pinview, null);
        view.setBackgroundColor(getResources().getColor(R.color.app_color_primary_dark));
        pinView = (PINView)view.findViewById(R.id.pinview);

        if (!confirmMode) pinView.setEditMode(true);

        // An existing PIN is passed to the view as the valid code. An empty value leaves the view
        // without one.
        String pin = AppFlavor.getPreferences(getActivity()).getString("security_pin", "");
        if (pin != null && !pin.isEmpty()) pinView.setValidCode(pin);

        pinView.setOnValidCodeListener(new PINView.PinValidListener() {
            @Override
            public void onValidCode() {
                if (!confirmMode) {
                    showRecoveryDialog();
                } else {
                    Intent result = new Intent();
                    result.putExtra("confirmed", true);
                    getActivity().setResult(Activity.RESULT_OK, result);
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    /**
     * Pre-fills the last saved recovery address. OK sends the mail, and Cancel finishes the
     * activity without recording the security type. setCancelable(false) means the dialog can only
     * be closed with one of these two buttons.
     */
    private void showRecoveryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.lockscreen_security_recovery));

        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_password_recovery, null);
        builder.setView(dialogView);

        if (!TextUtils.isEmpty(PreferenceHelper.getStringOr(context, "security_email", ""))) {
            EditText emailEdit = (EditText) dialogView.findViewById(R.id.dialog_password_recovery_input);
            emailEdit.setText(PreferenceHelper.getStringOr(context, "security_email", ""));
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = ((EditText) dialogView.findViewById(R.id.dialog_password_recovery_input)).getText().toString();
                sendRecoveryEmail(email);
            }
        }); builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
        }); builder.setCancelable(false);

        builder.show();

        // Asks for the soft keyboard after the IntervalTimer delay, so the request runs once the
        // dialog is on screen.
        new IntervalTimer(500) {
            @Override
            protected void onTimeout() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(dialogView.findViewById(R.id.dialog_password_recovery_input), InputMethodManager.SHOW_IMPLICIT);
            }
        }.start();
    }

    private void sendRecoveryEmail(String emailTo) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        // The address is saved before the mail is built, so it stays saved even if the chooser is
        // then cancelled.
        PreferenceHelper.setString(context, "security_email", emailTo);

        String uriText = "mailto:" + emailTo;
        String subject = "[" + getString(R.string.app_name) + "] " + getString(R.string.lockscreen_security_recovery);

        // The stored PIN goes into the body as it is, with no conversion.
        String PIN = PreferenceHelper.getString2(context, "security_pin");
        String emailMessage =
                getString(R.string.lockscreen_security_recovery_mail1) + PIN +
                        "\n\n" + getString(R.string.lockscreen_security_recovery_mail2);

        // Uri.encode escapes spaces, newlines and "&" so the subject and body stay valid in the
        // mailto query.
        uriText += "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(emailMessage);
        intent.setData(Uri.parse(uriText));

        // Request code 1 is the one onActivityResult checks for.
        getActivity().startActivityForResult(Intent.createChooser(intent,
                getString(R.string.lockscreen_security_recovery)),
                1);
    }

    /**
     * Runs every time the fragment leaves its activity. It only downgrades the security type when
     * no PIN is stored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        String pin = AppFlavor.getPreferences(getActivity()).getString("security_pin", "");
        if (TextUtils.isEmpty(pin)) {
            PreferenceHelper.setString(getActivity(), "pref_lockscreen_security", "none");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.verbose("TEST", "onActivityResult " + requestCode + " " + resultCode);
        // Result code 0 is Activity.RESULT_CANCELED. This branch takes it as the end of the
        // recovery-mail step, records "pin" as the security type and closes the activity.
        if (requestCode == 1 && resultCode == 0) {
            PreferenceHelper.setString(getActivity(), "pref_lockscreen_security", "pin");
            getActivity().finish();
        }
    }
}
