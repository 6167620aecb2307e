/*
 * Chooses a re-engagement message from how long a user has been inactive. A static table maps each
 * level name to messages keyed by an inactivity threshold in seconds. getLevel classifies the user
 * from deposits and energy purchases, and getMessage picks the largest threshold that does not
 * exceed the user's idle time. Levels with no entries, such as DEPOSIT, get null.
 */
package org.solsalio.telegram.messages;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.tormevia.utils.Utils;

import org.solsalio.telegram.model.Message;
import org.solsalio.telegram.model.MessageFrequency;
import org.solsalio.telegram.model.MessagePriority;
import org.solsalio.telegram.model.TelegramUser;

public class InactivityAlert {

   public enum UserLevel {
      SLEEPED_GUEST, SLEEPED_ONBOARDED, SLEEPED_PAYER, REFERRAL, DEPOSIT
   }

   private static final Map<String, Map<Long, Message>> messages = new HashMap<>();

   static {
      addMessage(UserLevel.SLEEPED_GUEST, Duration.ofDays(1), "finish_onboarding", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_YEAR, null);
      addMessage(UserLevel.SLEEPED_ONBOARDED, Duration.ofHours(1), "collect_your_tokens", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_YEAR, null);
      addMessage(UserLevel.SLEEPED_PAYER, Duration.ofHours(1), "collect_your_tokens", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_YEAR, null);
   }

   private static void addMessage(InactivityAlert.UserLevel level, Duration inactivity, String template, MessagePriority priority, MessageFrequency frequency, Object params) {
      // A second message for the same level and duration replaces the first one.
      messages.computeIfAbsent(level.name(), levelName -> new HashMap<>()).put(inactivity.getSeconds(), new Message(template, priority, frequency, params));
   }

   public static UserLevel getLevel(TelegramUser user) {
      // Any nonzero deposit gives DEPOSIT, which has no table entry. With no deposit, exactly
      // MAX_ONBOARDING_ENERGY_COUNT energy purchases means onboarded, more means payer, and fewer
      // means guest.
      if (user.total_deposited == 0.0) {
         if (user.buy_energy_count == MAX_ONBOARDING_ENERGY_COUNT) {
            return UserLevel.SLEEPED_ONBOARDED;
         } else if (user.buy_energy_count > MAX_ONBOARDING_ENERGY_COUNT) {
            return UserLevel.SLEEPED_PAYER;
         } else {
            return UserLevel.SLEEPED_GUEST;
         }
      } else {
         return UserLevel.DEPOSIT;
      }
   }

   static int MAX_ONBOARDING_ENERGY_COUNT = 5;

   public static Message getMessage(TelegramUser user) {
      try {
         Map<Long, Message> messageList = messages.get(getLevel(user).name());
         if (messageList == null) return null;
         long inactivitySeconds = Utils.currentTimeSec() - user.last_activity_date;
         Long closestKey = null;
         // Example: 7,200 idle seconds against the key 3,600 picks 3,600. At 1,800 seconds no key
         // matches and the result is null, so a guest gets nothing before 86,400 seconds.
         for (Long key : messageList.keySet()) {
            if (inactivitySeconds >= key) {
               if (closestKey == null || key > closestKey) {
                  closestKey = key;
               }
            }
         }
         return closestKey != null ? messageList.get(closestKey) : null;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

}
