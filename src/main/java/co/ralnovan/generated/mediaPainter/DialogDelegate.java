/*
 * Abstract dialogs: a prompt with a default value, a length limit and two labels, and a plain
 * confirm or cancel dialog, each answering a DialogHandler.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to DialogInterface.Register.
 */
public abstract class DialogDelegate {
    public abstract void showDialogPrompt(String title, String description, String defaultValue, int maxResultLength, String okLabel, String cancelLabel, DialogHandler handler);

    public abstract void showDialog(String title, String description, String confirmLabel, String cancelLabel, DialogHandler handler);
}
