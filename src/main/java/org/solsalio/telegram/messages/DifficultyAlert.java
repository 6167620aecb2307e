/*
 * Builds a difficulty alert for a user from the sub-accounts that PriceAlert.getTopSubAccounts
 * selects for the user's address. It keeps one account whose token's difficulty24 magnitude
 * exceeds a border set by the token's difficulty, then wraps that token in a daily message.
 */
package org.solsalio.telegram.messages;

import java.util.List;

import net.tormevia.token.model.Account;
import net.tormevia.token.model.Token;

import org.solsalio.telegram.model.Message;
import org.solsalio.telegram.model.MessageFrequency;
import org.solsalio.telegram.model.MessagePriority;
import org.solsalio.telegram.model.TelegramUser;

public class DifficultyAlert {

   public static Message getMessage(TelegramUser user) {
      try {
         List<Account> accounts = PriceAlert.getTopSubAccounts(user.address);
         Account topAccount = filterByDifficultyBorder(accounts);
         return createMessage(topAccount);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   private static Account filterByDifficultyBorder(List<Account> accounts) {
      Account topAccount = null;
      for (Account account : accounts) {
         // The absolute value makes a move of -35 count the same as +35. If several accounts
         // match, the last one in list order wins.
         if (Math.abs(account.token.difficulty24.doubleValue()) > change24Border(account.token)) {
            topAccount = account;
         }
      }
      return topAccount;
   }

   private static double change24Border(Token token) {
      // Higher difficulty gives a lower border: a difficulty of 500,000 needs more than 30.0,
      // while 20,000,000 needs more than 10.0.
      if (token.difficulty > 10_000_000) return 10.0;
      if (token.difficulty > 100_000) return 30.0;
      return 300.0;
   }

   private static Message createMessage(Account account) {
      if (account == null) return null;
      return new Message("difficulty_alert", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_24H, account.token);
   }

}
