/*
 * Miner-farm layer. When the class loads, it maps each stored miner address to its user address
 * and hooks the loader so that usdt sent to a miner address raises that user's energy purchase
 * totals. The constructor registers the miner and energy usdt accounts, marks miner accounts
 * active when their usdt balance covers their tariff for every domain, and answers usdt deposits
 * to the miner address through MinerSend. start adds a one-minute Miner timer, and five miner
 * paths are served before Deposit.
 */
package org.solsalio;

import com.solbevio.gdb.model.String64;

import java.time.Duration;

import net.tormevia.servers.model.Post;
import net.tormevia.token.Send;
import net.tormevia.token.model.Account;
import net.tormevia.utils.InfiniteTimer;

import org.solsalio.miner.AccountInfo;
import org.solsalio.miner.Miner;
import org.solsalio.miner.MinerSend;
import org.solsalio.miner.MinerUtils;
import org.solsalio.miner.ToggleDomain;
import org.solsalio.miner.Trans;
import org.solsalio.miner.Withdrawal;
import org.solsalio.miner.model.MinerAccount;
import org.solsalio.telegram.TelegramUtils;
import org.solsalio.telegram.model.TelegramUser;
import org.solsalio.telegram.utils.FormatFront;

public class MinerFarm extends Deposit {
    static {
        // The loop starts at index 1, while the constructor scans from 0, so the entry at index 0
        // gets no reverse mapping here.
        for (int i = 1; i < MinerUtils.minerAccountsByAddress.values.size(); i++) {
            MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.values.get(i);
            MinerUtils.userAddressByMinerAddress.put(minerAccount.minerAddress, new String64(minerAccount.userAddress));
        }
        Send.loaderListeners.add(tran -> {
            if (tran.domain.equals("usdt")) {
                // Only usdt transfers whose recipient is a known miner address are counted. The
                // matching user record is written back under its id as a string.
                if (MinerUtils.userAddressByMinerAddress.get(tran.to) != null) {
                    TelegramUser user = TelegramUtils.getUserByAddress(MinerUtils.userAddressByMinerAddress.get(tran.to).toString());
                    if (user != null) {
                        user.total_buy_energy += tran.amount;
                        user.buy_energy_count += 1;
                        TelegramUtils.usersByUserId.put("" + user.id, user);
                    }
                }
            }
        });
    }

    public MinerFarm(String masterNode) throws Exception {
        super(masterNode);
        Send.regAccount("usdt", MinerUtils.MINER_ADDRESS, MinerUtils.MINER_PASSWORD);
        Send.regAccount("usdt", MinerUtils.ENERGY_ADDRESS, MinerUtils.ENERGY_PASSWORD);
        // accounts with enough balance for all their domains are active
        for (int i = 0; i < MinerUtils.minerAccountsByAddress.values.size(); i++) {
            MinerAccount minerAccount = MinerUtils.minerAccountsByAddress.values.get(i);
            Account account = Send.getAccount("usdt", minerAccount.minerAddress);
            // Example: a tariff of 0.5 with 3 domains needs a balance of at least round(1.5). An
            // account holding 1.2 stays inactive, and a miner with no usdt account record is
            // skipped.
            if (account != null && account.balance >= FormatFront.round(minerAccount.tariff * minerAccount.getDomainList().length)) {
                Miner.activeMinerAccountsByUserAddress.put(minerAccount.userAddress, minerAccount);
            }
        }
        Send.depositListeners.add(tran -> {
            // A usdt deposit to the shared miner address triggers a MinerSend request from that
            // address to the depositor for the same amount, using the miner account's token pass.
            if (tran.to.equals(MinerUtils.MINER_ADDRESS) && tran.domain.equals("usdt")) {
                MinerSend.request(MinerUtils.MINER_ADDRESS, tran.from, tran.amount, Send.tokenPass("usdt", MinerUtils.MINER_ADDRESS, MinerUtils.MINER_PASSWORD));
            }
        });
    }

    @Override
    public void start() throws Exception {
        super.start();
        new InfiniteTimer(new Miner(), Duration.ofMinutes(1)).start();
    }

    @Override
    public Post getEndpoint(String path) {
        switch (path) {
            case "mfm-miner/account":
                return new AccountInfo();
            case "mfm-miner/send":
                return new MinerSend();
            case "mfm-miner/toggle_domain":
                return new ToggleDomain();
            case "mfm-miner/withdrawal":
                return new Withdrawal();
            case "mfm-miner/trans":
                return new Trans();
        }
        return super.getEndpoint(path);
    }
}
