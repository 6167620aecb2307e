/*
 * Builds a token's profile: the token, its airdrop record, the account at token.address as supply,
 * the caller's usdt account as gas_account, the caller's account in the domain, and chart
 * analytics. Analytics read the counters Send accumulates: per-domain transactions and accounts,
 * and global token, transaction and account counts, each as a last value and a 7-day total.
 */
package net.tormevia.token;

import net.tormevia.charts.Chart;
import net.tormevia.servers.model.Get;
import net.tormevia.token.model.Account;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.solsalio.airdrop.AirdropUtils;
import org.solsalio.airdrop.model.Airdrop;

public class TokenProfile extends Get {

    public class Analytics {
        /**
         * Each plain field holds a chart's last value and its 7d partner holds that chart's 7-day
         * total.
         */
        public double trans, trans7d, accounts, accounts7d, tokens_count, tokens_count7d, trans_count, trans_count7d, accounts_count, accounts_count7d;
    }

    public class Response extends Get.Response {
        public Token token;
        public Account account;
        public Airdrop airdrop;
        public Account supply;
        public Account gas_account;
        public Analytics analytics;
    }

    @Override
    public Get.Response get() {

        String domain = getRequired("domain");
        String address = getAddressNotRequired("address");

        Token token = Send.getToken(domain);
        if (token == null) Utils.error("Token not found");

        Response response = new Response();
        response.token = token;
        response.airdrop = AirdropUtils.airdropByDomain.get(domain);
        response.supply = Send.getAccount(domain, token.address);
        // Read even when address is null, unlike the domain account below.
        response.gas_account = Send.getAccount("usdt", address);

        if(address != null) response.account = Send.getAccount(domain, address);

        Analytics analytics = new Analytics();
        // Chart names match the keys Send passes to trackAccumulate, e.g. domain usdt reads
        // usdt_trans and usdt_accounts.
        analytics.trans = Chart.getChartLastValue(TokenUtils.APP, domain + "_trans");
        analytics.trans7d = Chart.getChart7dTotal(TokenUtils.APP, domain + "_trans");
        analytics.accounts = Chart.getChartLastValue(TokenUtils.APP, domain + "_accounts");
        analytics.accounts7d = Chart.getChart7dTotal(TokenUtils.APP, domain + "_accounts");
        analytics.trans_count = Chart.getChartLastValue(TokenUtils.APP, "trans_count");
        analytics.tokens_count = Chart.getChartLastValue(TokenUtils.APP, "tokens_count");
        analytics.accounts_count = Chart.getChartLastValue(TokenUtils.APP, "accounts_count");

        analytics.accounts_count7d = Chart.getChart7dTotal(TokenUtils.APP, "accounts_count");
        analytics.trans_count7d = Chart.getChart7dTotal(TokenUtils.APP, "trans_count");
        analytics.tokens_count7d = Chart.getChart7dTotal(TokenUtils.APP, "tokens_count");

        response.analytics = analytics;

        return response;
    }

    public static Response request(String domain) {
        // Runs the profile with no address, so the response has no account.
        return request(domain, null);
    }

    public static Response request(String domain, String address) {
        // Runs the profile in-process with null as the first run argument.
        return (Response) new TokenProfile().run(null, Request.map("domain", domain, "address", address));
    }
}
