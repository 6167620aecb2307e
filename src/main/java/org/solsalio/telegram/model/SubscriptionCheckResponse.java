/*
 * Holds a Telegram chat-member check reply: ok plus a result with the user and status, or else
 * error_code and description. isSubscribed accepts member, administrator or creator.
 */
package org.solsalio.telegram.model;

public class SubscriptionCheckResponse {

   public boolean ok;
   public Result result;

   public Integer error_code;
   public String description;

   public static class Result {
      public User user;
      public String status;
      public Integer until_date;
   }

   public static class User {
      public long id;
      public boolean is_bot;
      public String first_name;
      public String last_name;
      public String username;
      public String language_code;
   }

   public boolean isSubscribed() {
      // Any other status, or a reply that is not ok, gives false.
      return ok && result != null && (result.status.equals("member") || result.status.equals("administrator") || result.status.equals("creator"));
   }

}
