/*
 * Builds a price-change alert for a user. getTopSubAccounts loads the address's sub-accounts,
 * values each one as balance times token price, and keeps the non-USDT accounts worth more than 5%
 * of the total. filterByPriceBorder keeps one whose 24-hour price change magnitude beats a border
 * set by trading volume, and createMessage formats that token's domain, change and price into a
 * daily message. DifficultyAlert reuses getTopSubAccounts.
 */
package org.solsalio.telegram.messages;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;

import org.solsalio.telegram.model.Message;
import org.solsalio.telegram.model.MessageFrequency;
import org.solsalio.telegram.model.MessagePriority;
import org.solsalio.telegram.model.TelegramUser;
import org.solsalio.telegram.utils.FormatFront;

public class PriceAlert {

   public static Message getMessage(TelegramUser user) {
      try {
         List<Account> accounts = getTopSubAccounts(user.address);
         Account topAccount = filterByPriceBorder(accounts);
         return createMessage(topAccount);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   public static List<Account> getTopSubAccounts(String address) {
      List<Account> result = new ArrayList<>();
      List<Account> accounts = Send.getSubAccounts(address);
      // The total includes USDT accounts, so USDT still raises the 5% bar for other tokens.
      // Example: with a total of 1,000, an account must be worth more than 50.
      double totalBalance = 0;
      for (Account account : accounts) {
         totalBalance += account.balance * account.token.price;
      }
      for (Account account : accounts) {
         if (account.domain.equals("usdt")) continue; // skip USDT
         double accountTotal = account.balance * account.token.price;
         if ((accountTotal > totalBalance * 0.05)) {
            result.add(account);
         }
      }
      return result;
   }

   private static Account filterByPriceBorder(List<Account> accounts) {
      Account topAccount = null;
      for (Account account : accounts) {
         // If several accounts match, the last one in list order is used.
         if (Math.abs(account.token.price24.doubleValue()) > change24Border(account.token)) {
            topAccount = account;
         }
      }
      return topAccount;
   }

   private static Message createMessage(Account account) {
      if (account == null) return null;
      return new Message("price_alert", MessagePriority.DAY_TIME, MessageFrequency.ONE_IN_24H,
            Request.map(
                  "domain", FormatFront.formatDomain(account.token.domain),
                  "price24", FormatFront.formatChange(account.token.price24),
                  "price", FormatFront.formatPrice(account.token.price.doubleValue())
            )
      );
   }

   /**
    * Busier tokens need smaller moves: a volume24 of 50,000 needs more than 30.0, and anything
    * over 1,000,000 needs only 10.0.
    */
   private static double change24Border(Token token) {
      if (token.volume24 > 1_000_000.0) return 10.0;
      if (token.volume24 > 100_000.0) return 15.0;
      if (token.volume24 > 10_000.0) return 30.0;
      return 50.0;
   }

}
