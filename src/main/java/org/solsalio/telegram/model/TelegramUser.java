/*
 * Persistent record of a Telegram bot user, stored as a BigArrayCell. build writes the fields in a
 * fixed order through Bytes add methods, and parse reads them back in that same order. The record
 * also carries the activity, referral and purchase counters that the alert code reads. It adds a
 * reset for purchase totals, a calendar helper that applies the user's time zone, and a display
 * name with a fallback.
 */
package org.solsalio.telegram.model;

import com.solbevio.gdb.model.BigArrayCell;
import com.solbevio.gdb.utils.Bytes;

import java.util.Calendar;

import net.tormevia.utils.Utils;

import org.solsalio.telegram.Messages;

public class TelegramUser implements BigArrayCell {
   public Long id;
   public String username;
   public Long chat_id;
   public String language_code;
   public long timezoneOffsetMinutes;
   public Long registration_date;
   public Long last_activity_date;

   public long visit_streak;
   public long max_visit_streak;
   public long total_visit_days;
   public long field2;

   public String first_name;
   public String last_name;
   public String address;
   public String last_created_token_domain;
   public String referral_domain;
   public String referral_username;
   public long referral_count;
   public double total_deposited;
   public double total_buy_energy;
   public double total_buy_exchange;
   public long deposit_count;
   public long buy_energy_count;
   public long buy_exchange_count;
   public String field3;
   public String field4;
   public String field5;

   @Override
   public byte[] build() {
      Bytes data = new Bytes();
      data.addLong(id);
      data.addString64(username);
      data.addLong(chat_id);
      data.addString8(language_code);
      data.addLong(timezoneOffsetMinutes);
      data.addLong(registration_date);
      data.addLong(last_activity_date);
      data.addLong(visit_streak);
      data.addLong(max_visit_streak);
      data.addLong(total_visit_days);
      data.addLong(field2);
      data.addString64(first_name);
      data.addString64(last_name);
      data.addString32(address);
      data.addString32(last_created_token_domain);
      data.addString32(referral_domain);
      data.addString32(referral_username);
      data.addLong(referral_count);
      data.addDouble(total_deposited);
      data.addDouble(total_buy_energy);
      data.addDouble(total_buy_exchange);
      data.addLong(deposit_count);
      data.addLong(buy_energy_count);
      data.addLong(buy_exchange_count);
      data.addString8(field3);
      data.addString64(field4);
      data.addString64(field5);
      return data.getBytes();
   }

   @Override
   public void parse(Bytes data) {
      id = data.readLong();
      username = data.readString64();
      chat_id = data.readLong();
      language_code = data.readString8();
      timezoneOffsetMinutes = data.readLong();
      registration_date = data.readLong();
      last_activity_date = data.readLong();
      visit_streak = data.readLong();
      max_visit_streak = data.readLong();
      total_visit_days = data.readLong();
      field2 = data.readLong();
      first_name = data.readString64();
      last_name = data.readString64();
      address = data.readString32();
      last_created_token_domain = data.readString32();
      referral_domain = data.readString32();
      referral_username = data.readString32();
      referral_count = data.readLong();
      total_deposited = data.readDouble();
      total_buy_energy = data.readDouble();
      total_buy_exchange = data.readDouble();
      deposit_count = data.readLong();
      buy_energy_count = data.readLong();
      buy_exchange_count = data.readLong();
      field3 = data.readString8();
      field4 = data.readString64();
      field5 = data.readString64();
   }

   /**
    * Resets only purchase totals and counts; identity, streaks and referrals stay. After this,
    * InactivityAlert sees zero deposits and zero energy buys, so the user ranks as SLEEPED_GUEST.
    */
   public void clear() {
      total_deposited = 0.0;
      total_buy_energy = 0.0;
      total_buy_exchange = 0.0;
      deposit_count = 0;
      buy_energy_count = 0;
      buy_exchange_count = 0;
   }

   /**
    * unixTime is in seconds and is multiplied by 1000 for Calendar. An offset of 0 keeps the JVM
    * default time zone instead of converting, so only nonzero offsets go through
    * Messages.getTimeZoneFromOffset.
    */
   public Calendar getUserTime(long unixTime) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(unixTime * 1000);
      if (timezoneOffsetMinutes != 0L) {
         calendar.setTimeZone(Messages.getTimeZoneFromOffset(timezoneOffsetMinutes));
      }
      return calendar;
   }

   /**
    * Returns first_name when Utils.isNotEmpty accepts it, and otherwise the fixed name "Superman".
    * The username field is not consulted.
    */
   public Object getUsername() {
      if (Utils.isNotEmpty(first_name)) return first_name;
      return "Superman";
   }
}
