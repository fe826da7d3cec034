/*
 * Shows native alert dialogs for the generated media-painter layer and reports the user's answer
 * to a DialogHandler. The constructor registers with DialogInterface, and terminate undoes it;
 * updateActivity repoints the weakly held activity used to build and show each dialog. Both
 * methods post their work to the UI thread, so they return before the user answers, and the
 * handler is called later from that thread. showDialogPrompt reports typed text or a cancel;
 * showDialog reports "yes" or "no".
 */
package co.ralnovan.chameleon.delegates;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.DialogDelegate;
import co.ralnovan.generated.mediaPainter.DialogHandler;
import co.ralnovan.generated.mediaPainter.DialogInterface;

import java.lang.ref.WeakReference;

public class Dialog extends DialogDelegate {
    // Do not hold a strong reference to this activity to avoid memory leaks
    private WeakReference<MainActivity> activity;
    public Dialog(IMediaPainterActivity mainActivity) {
        activity = new WeakReference<>(mainActivity.getActivity());
        DialogInterface.Register(this);
    }
    public void updateActivity(IMediaPainterActivity mainActivity) {
        activity = new WeakReference<>(mainActivity.getActivity());
    }
    public void terminate() {
        DialogInterface.Release();
    }
    @Override
    public void showDialogPrompt(final String title, final String description, final String defaultValue, final int maxResultLength, final String okLabel, final String cancelLabel, final DialogHandler handler) {
        // Only present dialogs from the UI thread.
        activity.get().runOnUiThread(new Runnable() {
            public void run() {
                // activity.get() is read inside the runnable, so the dialog is built on whatever
                // activity updateActivity has set by the time the UI thread runs it.
                AlertDialog.Builder alert = new AlertDialog.Builder(activity.get());
                alert.setTitle(title);
                alert.setMessage(description);

                // Caps typed text at maxResultLength characters; TextView applies its filters in
                // setText too, so a longer default value is cut to the same length.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxResultLength);

                final EditText input = new EditText(activity.get());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setFilters(FilterArray);
                input.setText(defaultValue);
                alert.setView(input);

                alert.setPositiveButton(okLabel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface alertDialog, int whichButton) {
                        String value = input.getText().toString();
                        // An empty entry is reported as a cancel rather than as completion with an
                        // empty string, so dialogComplete here only ever receives at least one
                        // character.
                        if (value.length() == 0) {
                            handler.dialogCancel();
                        } else {
                            handler.dialogComplete(value);
                        }
                    }
                });

                alert.setNegativeButton(cancelLabel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface alertDialog, int whichButton) {
                                handler.dialogCancel();
                                // The handler is told before the dialog is closed; dismiss, so
                                // the cancel listener below does not tell it again.
                                alertDialog.dismiss();
                            }
                        });

                // Back or a touch outside cancels too.
                alert.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(android.content.DialogInterface alertDialog) {
                        handler.dialogCancel();
                    }
                });

                alert.show();
            }
        });
    }

    @Override
    public void showDialog( final String title, final String description, final String confirmLabel, final String cancelLabel, final DialogHandler handler) {
        // Only present dialogs from the UI thread.
        activity.get().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity.get());
                alert.setTitle(title);
                alert.setMessage(description);

                alert.setPositiveButton(confirmLabel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface alertDialog, int whichButton) {
                        // The handler gets the fixed strings "yes" or "no" rather than the button
                        // labels, so callers compare against those values whatever labels are
                        // shown.
                        handler.dialogComplete("yes");
                    }
                });

                // An empty cancelLabel leaves only the confirm button; cancelling with back or an
                // outside touch still answers "no" through the listener below.
                if (!cancelLabel.isEmpty()){
                    alert.setNegativeButton(cancelLabel,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface alertDialog, int whichButton) {
                                    handler.dialogComplete("no");

                                }
                            });
                }

                // Back or a touch outside answers "no", as the cancel button does.
                alert.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(android.content.DialogInterface alertDialog) {
                        handler.dialogComplete("no");
                    }
                });

                alert.show();
            }
        });
    }

}
