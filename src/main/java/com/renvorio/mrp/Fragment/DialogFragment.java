/*
 * Shows a permission-rationale dialog whose texts, permissions and request code travel in the
 * fragment's argument bundle; OK passes the permissions and request code to
 * ActivityCompat.requestPermissions on the hosting activity, while Cancel shows a short toast
 * instead.
 */
package com.renvorio.mrp.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.renvorio.mrp.Compat.ActivityCompat;

public class DialogFragment extends android.app.DialogFragment {
    /**
     * Bundle keys shared by newInstance and onCreateDialog, so both sides must use the same
     * constants.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

    /**
     * message and notGrantedMessage are string resource ids; keeping every value in the arguments
     * lets the system restore them when it recreates the fragment.
     */
    public static DialogFragment newInstance(int message, String[] permissions, int requestCode, int notGrantedMessage) {
        DialogFragment dialog = new DialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putInt(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are only present when the fragment was built through newInstance.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                        // The array is read at click time, and a missing array throws rather than
                        // sending an empty request.
                        if (permissions == null) {
                            throw new IllegalArgumentException();
                        }
                        ActivityCompat.requestPermissions(getActivity(),
                                permissions, args.getInt(ARG_REQUEST_CODE));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored int is passed as a resource id, so it must name a string
                        // resource.
                        Toast.makeText(getActivity(),
                                args.getInt(ARG_NOT_GRANTED_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }
}
