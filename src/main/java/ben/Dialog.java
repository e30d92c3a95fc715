/*
 * Static helpers that show AlertDialogs on the given context and report the user's answer through
 * DialogResult callbacks. Each method builds and shows its dialog at once, then returns before the
 * user answers. The answer arrives later, from the button's click listener. Of these methods, only
 * showQualityOptions writes state: it stores the chosen index in the default shared preferences
 * through Config.setPreferences.
 */
package ben;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import voicerecorder.audiorecorder.soundrecorder.MainActivity;

public class Dialog {

    /**
     * Receives the answer. sure is true for the positive button. content is the typed text for a
     * prompt and null for a confirm.
     */
    public interface DialogResult {
        void onClose(boolean sure, String content);
    }

    /**
     * The OK button has no listener, so tapping it only closes the dialog and nothing is reported
     * back.
     */
    public static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void alertError(Context context, String message) {
        alert(context, "Error", message);
    }

    /**
     * Asks for a text, starting from defaultValue; OK gives onClose(true, text), Cancel
     * onClose(false, text).
     */
    public static void promt(Context context, String title, String defaultValue, final DialogResult result) {
        // The field is final so that both click listeners can read its text when a button is
        // pressed, which happens after this method has returned.
        final EditText input = new EditText(context);
        input.setText(defaultValue);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onClose(true, input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onClose(false, input.getText().toString());
                    }
                })
                .show();
    }

    /**
     * The message argument comes before the title. Yes reports onClose(true, null) and No reports
     * onClose(false, null); closing the dialog any other way reports nothing.
     */
    public static void confirm(Context context, String message, String title, final DialogResult result) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onClose(true, null);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onClose(false, null);
                    }
                })
                .show();
    }

    /**
     * Offers the three qualities, the stored one checked; the choice is stored as
     * "record_quality" "0", "1" or "2", which the next recording reads.
     */
    public static void showQualityOptions(final MainActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Quality")
                .setSingleChoiceItems(MainActivity.QUALITY_LABELS, activity.getRecordQuality(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, so tapping the second label stores "1".
                        // The dialog closes on the first tap and has no OK button.
                        Config.setPreferences(activity, "record_quality", String.valueOf(which));
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
