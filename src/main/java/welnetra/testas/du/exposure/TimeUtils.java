/*
 * Time helpers for the exposure screen: two-digit padding, the length between two times of the
 * same day written into a TextView, and the clock time reached by adding minutes to a start time.
 */
package welnetra.testas.du.exposure;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String formatTwoDigits(Integer input) {
        // Pads one-digit values with a leading zero: 7 gives 07, while 12 stays 12.
        return input >= 10 ? String.valueOf(input) : "0" + input;
    }

    public Integer showDurationAndGetMinutes(
            Integer startHour, Integer startMinute,
            Integer endHour, Integer endMinute,

            TextView target,

            String hrText, String minText
    ) {
        // Both times are parsed against the same day, so an end at or before the start counts as
        // no duration; the text becomes - and 0 is returned.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Integer result = 0;

        try {
            Date start = format.parse(formatTwoDigits(startHour) + ":" + formatTwoDigits(startMinute) + ":00");
            Date end = format.parse(formatTwoDigits(endHour) + ":" + formatTwoDigits(endMinute) + ":00");
            int duration = (int)(end.getTime() - start.getTime());
            if (duration > 0) {
                // Example: 09:15 to 11:45 is 9,000,000 ms, so 150 minutes are returned and the
                // text is 2 hours plus 30 minutes, using hrText and minText; a zero part is left
                // out.
                result = duration / 60000;
                int hours = duration / 3600000;
                duration -= hours * 3600000;
                int minutes = duration / 60000;
                String durationText = (hours > 0 ? String.valueOf(hours) + hrText + " " : "")
                                    + ((minutes > 0) ? String.valueOf(minutes) + " " + minText : "");
                target.setText(durationText);
            } else {
                target.setText("-");
            }
        } catch (ParseException e) {
            target.setText("-");
        }
        return result;
    }

    public String formatEndTime(
            Integer startHour,
            Integer startMinute,
            Integer minutesDuration,
            String hrText, String minText
    ) {
        String result;
        if (minutesDuration <= 0) {
            result = "";
        } else {
            // hours becomes the whole hours carried from startMinute plus the duration, and
            // minutes the remainder, (startMinute + minutesDuration) mod 60. Example: 23:30 plus
            // 45 gives a carry of 1 and 15 minutes; 24 wraps to 0, giving 00:15.
            Integer hours = (startMinute + minutesDuration) / 60;
            Integer minutes = minutesDuration - hours * 60 + startMinute;
            if (minutes > 60) {
                hours++;
            }
            // The result is empty text when the carry alone reaches a full day; a zero or negative
            // duration also gives empty text.
            if (hours < 24) {
                hours = hours + startHour;
                minutes = minutes - (minutes > 60 ? 60 : 0);
                result = formatTwoDigits(hours - (hours > 23 ? 24 : 0)) + ":" + formatTwoDigits(minutes);
            } else {
                result = "";
            }
        }
        return result;
    }


}
