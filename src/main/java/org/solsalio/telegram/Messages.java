/*
 * Timer callback that walks the stored Telegram users, asks DifficultyAlert for a message for
 * each, and sends it only if two filters pass. The message's priority must allow the user's
 * current local hour and weekday. The same template must not have been sent to that chat within
 * the frequency window. The window is read from sentTemplates, which TelegramUtils.messageSent
 * updates when the send request's callback runs.
 */
package org.solsalio.telegram;

import com.solbevio.gdb.model.LongCell;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Utils;

import org.solsalio.telegram.messages.DifficultyAlert;
import org.solsalio.telegram.model.Message;
import org.solsalio.telegram.model.MessageFrequency;
import org.solsalio.telegram.model.MessagePriority;
import org.solsalio.telegram.model.TelegramUser;

public class Messages implements InfiniteTimer.Callback {

    @Override
    public void onTimer() {
        for (int i = 1; i < TelegramUtils.usersByUserId.values.size(); i++) {
            TelegramUser user = TelegramUtils.usersByUserId.values.get(i);

            checkFiltersAndSend(DifficultyAlert.getMessage(user), user);
        }
    }

    void checkFiltersAndSend(Message message, TelegramUser user) {
        // A null message means DifficultyAlert has nothing for this user; the checks short-circuit
        // in order.
        if (message == null || !isDayTimeAllowed(message.priority, user) || !isFrequencyAllowed(message.template, message.frequency, user)) {
            return;
        }
        Telegram.sendToUser(user, message.template, message.params, true);
    }

    private boolean isDayTimeAllowed(MessagePriority priority, TelegramUser user) {
        Calendar cal = Calendar.getInstance();
        // An offset of 0 keeps the server's default time zone rather than forcing GMT.
        if (user.timezoneOffsetMinutes != 0) {
            cal.setTimeZone(getTimeZoneFromOffset(user.timezoneOffsetMinutes));
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean isWeekend = (day == Calendar.SATURDAY || day == Calendar.SUNDAY);

        switch (priority) {
            case DAY_TIME:
                return hour >= 9 && hour < 22;

            case WEEKEND_DAY:
                return isWeekend && hour >= 9 && hour < 22;

            case FREE_TIME:
                // FREE_TIME allows 10 to 22 on weekends, but on weekdays only 9 to 12 and 18 to
                // 22; any priority not listed is always allowed.
                if (isWeekend) {
                    return hour >= 10 && hour < 22;
                } else {
                    return (hour >= 9 && hour < 12)
                            || (hour >= 18 && hour < 22);
                }

            default:
                return true;
        }
    }

    public static TimeZone getTimeZoneFromOffset(long offsetMinutes) {
        // The stored offset is negated: -180 gives GMT+03:00, and 330 gives 5 hours and 30
        // minutes, so GMT-05:30.
        long sign = -offsetMinutes;
        long hours = Math.abs(sign) / 60;
        long minutes = Math.abs(sign) % 60;
        String signStr = (sign >= 0) ? "+" : "-";
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", signStr, hours, minutes));
    }

    private boolean isFrequencyAllowed(String template, MessageFrequency frequency, TelegramUser user) {
        LongCell lastTime = TelegramUtils.sentTemplates.get(user.chat_id + ":" + template);

        Duration diff;
        if (frequency == MessageFrequency.ONE_IN_MINUTE) {
            diff = Duration.ofMinutes(1);
        } else if (frequency == MessageFrequency.ONE_IN_HOUR) {
            diff = Duration.ofHours(1);
        } else if (frequency == MessageFrequency.ONE_IN_DAY) {
            diff = Duration.ofDays(1);
        } else if (frequency == MessageFrequency.ONE_IN_24H) {
            diff = Duration.ofHours(24);
        } else {
            // Any other frequency, including null, allows the template at most once per 365 days.
            diff = Duration.ofDays(365);
        }

        // The comparison is strict: a ONE_IN_HOUR template sent at t=1000 is allowed again only
        // from t=4601.
        return lastTime == null || Utils.currentTimeSec() - lastTime.value > diff.getSeconds();
    }
}
