/*
 * Converts between Date objects, millisecond durations and display strings. Parsing and
 * fixed-pattern formatting build a fresh SimpleDateFormat on each call and set it to GMT.
 * toSimpleDateTimeFormat and getChatTimestamp instead use the device's default zone together with
 * Android's isToday check. Duration texts split a millisecond count into units, with fixed 365-day
 * years and, where used, 30-day months, and join the numbers with localized strings read through
 * TorsaraApplication.getContext(). The timer methods build zero-padded two-field clocks with
 * TimeUnit, and getLeftMiniMeetDisplayString chooses between their two modes.
 */
package torsara.com.torsara.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;

public class DateUtils {

    /**
     * A 10-character string is read as year-month-day at midnight GMT. Any other length must match
     * the full timestamp with milliseconds and a literal Z, or parse throws ParseException. A null
     * string throws NullPointerException at length().
     */
    public static Date safeParseAnyTime(String dateString) throws ParseException {
        SimpleDateFormat simpleDateFormat = null;
        if (dateString.length() == 10) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }
        // Neither pattern carries a zone of its own, because the Z is quoted as a literal, so GMT
        // is set to read both forms as UTC rather than device time.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.parse(dateString);
    }

    /**
     * Only the minute and second fields are printed, so hours are dropped: new Date(3725000), 1 h
     * 2 min 5 s after the epoch, gives "02:05".
     */
    public static String toTimeString(Date date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * With GMT set, the day and clock time shown are UTC, not device local time.
     */
    public static String toDateSlashNTimeString(Date date) throws ParseException {
        // Day of month and month, then the clock time (hours and minutes) on a second line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM\nHH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Reads day/month/year as midnight GMT, and toSlashSeperatedDate uses the same pattern and
     * zone, so a parsed value formats back to the same string.
     */
    public static Date fromSlashSeperatedDate(String str) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(str);
    }

    public static String toSlashSeperatedDate(Date date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Unlike the methods above, this one uses the device's default time zone, as isToday does when
     * it judges the day, and a date from today shows only hours and minutes.
     */
    public static String toSimpleDateTimeFormat(Date date) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy, HH:mm");
        if (android.text.format.DateUtils.isToday(date.getTime())) {
            df = new SimpleDateFormat("HH:mm");
        }
        return df.format(date);
    }

    /**
     * Delegates with isWithPrefix false, so no "in" or "ago" text comes first.
     */
    public static String getLeftDisplayString(long ms) {
        return getLeftDisplayString(ms, false);
    }

    /**
     * With isWithPrefix, a negative ms gets the "ago" text and is negated, and any other ms gets
     * the "in" text; without it no text goes first. Only the largest non-zero unit is shown, e.g.
     * 90061000 ms (1 d 1 h 1 min 1 s) shows only the one-day text. Counts of 1 and 2 use their own
     * strings, and 0 ms ends in the seconds branch as "0".
     */
    public static String getLeftDisplayString(long ms, boolean isWithPrefix) {
        String ret = "";
        if (isWithPrefix) {
            if (ms < 0) {
                ret = TorsaraApplication.getContext().getString(R.string.date_util_max_ago_txt);
                ms = -ms;
            } else {
                ret = TorsaraApplication.getContext().getString(R.string.date_util_max_in_txt);
            }
        }
            // Years are a fixed 365 days, so leap days are not counted.
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;
            long yearsInMilli = daysInMilli * 365;

            long elapsedYears = ms / yearsInMilli;
            // Each unit is taken from the remainder left by the larger one, so the counts never
            // overlap.
            ms = ms % yearsInMilli;

            long elapsedDays = ms / daysInMilli;
            ms = ms % daysInMilli;

            long elapsedHours = ms / hoursInMilli;
            ms = ms % hoursInMilli;

            long elapsedMinutes = ms / minutesInMilli;
            ms = ms % minutesInMilli;

            long elapsedSeconds = ms / secondsInMilli;

            if (elapsedYears > 0) {
                if (elapsedYears == 1) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_year_txt);
                } else if (elapsedYears == 2) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_2year_txt);
                } else {
                    ret += elapsedYears + TorsaraApplication.getContext().getString(R.string.date_util_left_years_txt);
                }
            } else if (elapsedDays > 0) {
                if (elapsedDays == 1) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_day_txt);
                } else if (elapsedDays == 2) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_2day_txt);
                } else {
                    ret += elapsedDays + TorsaraApplication.getContext().getString(R.string.date_util_left_days_txt);
                }
            } else if (elapsedHours > 0) {
                if (elapsedHours == 1) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_hour_txt);
                } else if (elapsedHours == 2) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_2hour_txt);
                } else {
                    ret += elapsedHours + TorsaraApplication.getContext().getString(R.string.date_util_left_hours_txt);
                }
            } else if (elapsedMinutes > 0) {
                // Minutes have no separate two-count string, unlike the larger units.
                if (elapsedMinutes == 1) {
                    ret += TorsaraApplication.getContext().getString(R.string.date_util_max_minute_txt);
                } else {
                    ret += elapsedMinutes + TorsaraApplication.getContext().getString(R.string.date_util_left_minutes_txt);
                }
            } else {
                // A negative ms without the prefix reaches this branch with every count negative,
                // e.g. -5000 gives "-5" followed by the seconds text.
                ret += elapsedSeconds + TorsaraApplication.getContext().getString(R.string.date_util_left_seconds_txt);
            }

        return ret;
    }

    /**
     * Picks the largest non-zero of years, months, days, hours and minutes, else seconds. A plural suffix
     * is added for counts other than 1. The "ago" text is always appended last.
     */
    public static String getMaxDisplayAgoString(long ms) {
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        // Months are a fixed 30 days counted from what is left after whole years. For example, 400
        // days shows 1 year and drops the rest, and 45 days shows 1 month with no plural suffix.
        long monthsInMilli = daysInMilli * 30;
        long yearsInMilli = daysInMilli * 365;

        long elapsedYears = ms / yearsInMilli;
        ms = ms % yearsInMilli;

        long elapsedMonths = ms / monthsInMilli;
        ms = ms % monthsInMilli;

        long elapsedDays = ms / daysInMilli;
        ms = ms % daysInMilli;

        long elapsedHours = ms / hoursInMilli;
        ms = ms % hoursInMilli;

        long elapsedMinutes = ms / minutesInMilli;
        ms = ms % minutesInMilli;

        long elapsedSeconds = ms / secondsInMilli;

        String ret;
        if (elapsedYears > 0) {
            ret = elapsedYears + TorsaraApplication.getContext().getString(R.string.date_util_max_year_txt);
            if (elapsedYears != 1) {
                ret += TorsaraApplication.getContext().getString(R.string.date_util_max_added_s_txt);
            }
        } else if (elapsedMonths > 0) {
            ret = elapsedMonths + TorsaraApplication.getContext().getString(R.string.date_util_max_month_txt);
            if (elapsedMonths != 1) {
                ret += TorsaraApplication.getContext().getString(R.string.date_util_max_added_s_txt);
            }
        } else if (elapsedDays > 0) {
            ret = elapsedDays + TorsaraApplication.getContext().getString(R.string.date_util_max_day_txt);
            if (elapsedDays != 1) {
                ret += TorsaraApplication.getContext().getString(R.string.date_util_max_added_s_txt);
            }
        } else if (elapsedHours > 0) {
            ret = elapsedHours + TorsaraApplication.getContext().getString(R.string.date_util_max_hour_txt);
            if (elapsedHours != 1) {
                ret += TorsaraApplication.getContext().getString(R.string.date_util_max_added_s_txt);
            }
        } else if (elapsedMinutes > 0) {
            ret = elapsedMinutes + TorsaraApplication.getContext().getString(R.string.date_util_max_minute_txt);
            if (elapsedMinutes != 1) {
                ret += TorsaraApplication.getContext().getString(R.string.date_util_max_added_s_txt);
            }
        } else {
            // The seconds text gets no plural suffix, and a negative ms also ends up here as a
            // negative count.
            ret = elapsedSeconds + TorsaraApplication.getContext().getString(R.string.date_util_max_seconds_txt);
        }

        return ret + TorsaraApplication.getContext().getString(R.string.date_util_max_ago_txt);
    }

    /**
     * Units are fractional and printed with one decimal in the default locale, e.g. 47304000000 ms
     * (547.5 days) gives "1.5" with the year text and "s". The largest unit of at least one is
     * shown, else days. The "s" and " old" suffixes are not localized.
     */
    public static String getAgeString(long ms) {
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long monthsInMilli = daysInMilli * 30;
        long yearsInMilli = daysInMilli * 365;

        // Years use the whole ms, but each smaller unit uses only the remainder after the larger
        // whole units. For example, 200 days is 0.55 years, so months come from all 200 days,
        // 6.666..., which prints "6.7".
        double elapsedYears = (double) ms / (double) yearsInMilli;
        ms = ms % yearsInMilli;

        double elapsedMonths = (double) ms / (double) monthsInMilli;
        ms = ms % monthsInMilli;

        // Days are read from what is left after whole months, e.g. 20 days gives 0.67 months and
        // then 20.0 days, which is shown with "s".
        double elapsedDays = (double) ms / (double) daysInMilli;
        ms = ms % daysInMilli;

        double elapsedHours = (double) ms / (double) hoursInMilli;
        ms = ms % hoursInMilli;

        double elapsedMinutes = (double) ms / (double) minutesInMilli;
        ms = ms % minutesInMilli;

        double elapsedSeconds = (double) ms / secondsInMilli;

        String ret;
        if (elapsedYears >= 1) {
            ret = String.format("%.1f", elapsedYears) + TorsaraApplication.getContext().getString(R.string.date_util_max_year_txt);
            // The plural check uses the unrounded value, so 1.04 years prints "1.0" and still
            // takes "s".
            if (elapsedYears != 1.0d) {
                ret += "s";
            }
        } else if (elapsedMonths >= 1) {
            ret = String.format("%.1f", elapsedMonths) + TorsaraApplication.getContext().getString(R.string.date_util_max_month_txt);
            if (elapsedMonths != 1.0d) {
                ret += "s";
            }
        } else {
            ret = String.format("%.1f", elapsedDays) + TorsaraApplication.getContext().getString(R.string.date_util_max_day_txt);
            if (elapsedDays != 1.0d) {
                ret += "s";
            }
        }

        return ret + " old";
    }

    /**
     * Uses the minutes:seconds mode.
     */
    public static String toTimerString(long millis) {
        return toTimerString(millis, false);
    }

    /**
     * With isInHours the result is the hours within the day and the minutes within the hour;
     * otherwise it is the minutes within the hour and the seconds within the minute, and the
     * larger units are dropped. For example, 5400000 ms (1 h 30 min) gives "01:30" in hours mode
     * and "30:00" otherwise.
     */
    public static String toTimerString(long millis, boolean isInHours) {

        return isInHours ? String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis)),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
        )
                : String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    public static String getLeftMiniMeetDisplayString(long millis) {
        // Only strictly more than one hour uses the hours mode. Exactly 3600000 ms falls to the
        // minutes mode, where the hour is dropped, giving "00:00" with the minutes text.
        return millis > 3600000 ? toTimerString(millis, true) + TorsaraApplication.getContext().getString(R.string.date_util_left_hours_txt)
                : toTimerString(millis, false) + TorsaraApplication.getContext().getString(R.string.date_util_left_minutes_txt);
    }

    /**
     * Both formats and isToday use the device's default time zone: today shows HH:mm, yesterday
     * shows the localized word and older dates show day.month.year.
     */
    public static String getChatTimestamp(Date date) {
        String s;
        if (android.text.format.DateUtils.isToday(date.getTime())) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            s = df.format(date);
        } else {
            // A date one day later falling on today means the date was yesterday
            if (android.text.format.DateUtils.isToday(date.getTime() + 24 * 60 * 60 * 1000)) {
                s = TorsaraApplication.getContext().getString(R.string.date_util_yesterday);
            } else {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                s = df.format(date);
            }
        }

        return s;
    }

    /**
     * Only minutes and seconds are counted, so hours roll into minutes. For example, 3 hours gives
     * "180" with the minutes text, and 90000 ms gives the one-minute text with its 30 seconds
     * dropped.
     */
    public static String getLeftDisplayForMapString(long ms) {
        String ret = "";
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long yearsInMilli = daysInMilli * 365;

        long elapsedMinutes = ms / minutesInMilli;
        ms = ms % minutesInMilli;

        long elapsedSeconds = ms / secondsInMilli;

        if (elapsedMinutes > 0) {
            if (elapsedMinutes == 1) {
                ret += TorsaraApplication.getContext().getString(R.string.date_util_max_minute_txt);
            } else {
                ret += elapsedMinutes + TorsaraApplication.getContext().getString(R.string.date_util_left_minutes_txt);
            }
        } else {
            ret += elapsedSeconds + TorsaraApplication.getContext().getString(R.string.date_util_left_seconds_txt);
        }
        return ret;
    }
}
