/*
 * Records client events and derives statistics from them. A start event adds browser, language and
 * OS details to its value, and updates the matching user's time zone, language and visit-day
 * counts. An openProfile event feeds Recommendations with the move from the session's previous
 * window. Every event is then tracked and, on the master node outside debug mode, forwarded to the
 * admin.
 */
package org.solsalio.events;

import com.solbevio.gdb.BigFile;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import net.tormevia.Node;
import net.tormevia.NodeInit;

import org.solsalio.telegram.Telegram;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;
import org.solsalio.telegram.utils.Format;

public class Track extends EventsUtils {
    // Access-ordered cache of the last opened window per session, capped at 1000 entries
    private static final Map<String, String> currentWindowBySession = new LinkedHashMap<String, String>(1000, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Checked after each insert: once the map passes 1000 entries, the least recently
            // accessed session is dropped, and that session's next move is not counted as a
            // transition.
            return size() > 1000;
        }
    };

    @Override
    public void run() {
        String name = getRequired("name");
        String value = getString("value");
        String user_id = getString("user_id");
        String session = getString("session");

        if (name.equals("start")) {
            // Browser details are appended comma-separated; the OS name and version are joined
            // with no separator between them.
            value += "," + headers.get("browser") + "," + getLanguage() + "," + headers.get("os") + headers.get("os_version");
            TelegramUser user = TelegramUtils.getUserByAddress(user_id);
            if (user != null) {
                // The time zone and language change only when the request sends them; otherwise
                // the stored values stay.
                user.timezoneOffsetMinutes = getLong("timezone_offset_minutes", user.timezoneOffsetMinutes);
                user.language_code = getString("language_code", user.language_code);
                // Both instants are turned into calendar days in the user's own time zone, so a
                // new day is judged by the user's clock.
                Calendar serverTime = user.getUserTime(time());
                Calendar lastVisit = user.getUserTime(user.last_activity_date);

                if (serverTime.get(Calendar.YEAR) != lastVisit.get(Calendar.YEAR)
                        || serverTime.get(Calendar.DAY_OF_YEAR) != lastVisit.get(Calendar.DAY_OF_YEAR)) {
                    user.total_visit_days++;
                    // Stepping back one day tests whether the last visit was yesterday: last visit
                    // on day 100 and now day 101 adds one to the streak, while now day 103 resets
                    // it to 1. Calendar.add crosses year ends, so 31 December followed by 1
                    // January still continues the streak.
                    serverTime.add(Calendar.DAY_OF_YEAR, -1);
                    if (serverTime.get(Calendar.YEAR) == lastVisit.get(Calendar.YEAR)
                            && serverTime.get(Calendar.DAY_OF_YEAR) == lastVisit.get(Calendar.DAY_OF_YEAR)) {
                        user.visit_streak++;
                    } else {
                        user.visit_streak = 1;
                    }
                    if (user.visit_streak > user.max_visit_streak) {
                        user.max_visit_streak = user.visit_streak;
                    }
                }
                // Updated only after the comparison, which needs the previous visit time.
                user.last_activity_date = time();
                // A zero registration date means none was ever set, so this visit's time becomes
                // the registration date.
                if (user.registration_date == 0) {
                    user.registration_date = user.last_activity_date;
                }

                TelegramUtils.usersByUserId.put("" + user.id, user);
            }
        }

        if (name.equals("openProfile")) {
            String fromWindow = currentWindowBySession.get(session);
            String toWindow = value;

            // The first openProfile in a session only records its window, since a transition needs
            // a previous one.
            if (fromWindow != null && toWindow != null) {
                Recommendations.addTransition(fromWindow, toWindow);
            }

            currentWindowBySession.put(session, toWindow);
        }

        trackEvent(name, value, user_id, session);

        // The last argument is true only for start events from a user other than the node's two
        // own addresses.
        if (Node.masterNode != null && !BigFile.isDebugMode) {
            Telegram.sendToAdmin(Format.formatAddressShort(user_id),
                    name,
                    value,
                    "" + time(),
                    name.equals("start")
                            && !NodeInit.USER_ADDRESS.equals(user_id)
                            && !NodeInit.TG_USER_ADDRESS.equals(user_id)
            );
        }
    }
}
