/*
 * Static helpers for forms and screens: validating and reading input fields and radio groups,
 * showing toasts, formatting a minute count into hours and minutes, and starting a server-side
 * share of a dive.
 */
package welnetra.testas.du.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import welnetra.testas.du.R;

import java.util.HashMap;
import java.util.regex.Pattern;

public class FormUtils {
    public static boolean isValidEmail(String str) {
        return Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$").matcher(str).matches();
    }

    public static boolean isFieldEmpty(HashMap<String, String> map, String key) {
        if (!map.containsKey(key) || map.get(key) == null || map.get(key).length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first checked button in array order, or the default when none is checked.
     */
    public static Integer getCheckedRadioId(Activity caller, Integer[] idsArr, Integer defaultReturnValue) {
        Integer result = defaultReturnValue;
        for (Integer id : idsArr) {
            if (((RadioButton) caller.findViewById(id.intValue())).isChecked()) {
                result = id;
                break;
            }
        }
        return result;
    }

    public static String getCheckedRadioText(Activity caller, Integer[] idsArr) {
        for (Integer id : idsArr) {
            RadioButton radio = (RadioButton) caller.findViewById(id.intValue());
            if (radio.isChecked()) {
                return radio.getText().toString();
            }
        }
        return null;
    }

    /**
     * Each row holds a view ID as decimal text and the result key. Empty text is stored as null
     * under that key, so isFieldEmpty later reports the field as empty.
     */
    public static HashMap<String, String> collectFormFields(View parentView, String[][] fields) {
        HashMap<String, String> values = new HashMap<>();
        for (String[] field : fields) {
            String value = ((EditText) parentView.findViewById(Integer.parseInt(field[0]))).getText().toString();
            String key = field[1];
            if (value == null || value.length() <= 0) {
                value = null;
            }
            values.put(key, value);
        }
        return values;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER_VERTICAL, 1, 0);
        toast.show();
    }

    public static String formatDuration(Integer duration, String hoursLabel, String minutesLabel) {
        // Splits a minute count into hours and minutes and drops zero parts: 125 with labels "h"
        // and "min" gives "2h 5 min", 60 gives "1h " and 0 gives an empty string.
        int hours = duration / 60;
        int minutes = duration - hours * 60;
        return (hours > 0 ? String.valueOf(hours) + hoursLabel + " " : "") + (minutes > 0 ? minutes + " " + minutesLabel : "");
    }

    /**
     * Shares an item through the server, which answers the text to share. Only dives ("dive_log")
     * are shared this way; the local summary is logged.
     */
    public static void share(Activity activity, Context context, String type, String id, String text) {
        Logger.logMessage("Sharing " + type + " " + id + ": " + text);
        // The dialog is indeterminate and not cancelable. It is handed to ShareDiveTask with the
        // parsed ID, so id must be numeric and activity must be a FragmentActivity.
        ProgressDialog progress = ProgressDialog.show(activity, "",
                context.getString(R.string.msg_sharing_in_progress), true, false);
        new ShareDiveTask((FragmentActivity) activity, progress, Integer.parseInt(id), true).execute();
    }
}
