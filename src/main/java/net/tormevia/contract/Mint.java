/*
 * Mints tokens by proof of work. A caller submits a nonce, and the hash of the last solved hash,
 * the domain and the nonce, read as a hexadecimal number, must be divisible by the current
 * difficulty. A valid nonce earns one minute's share of a yearly percentage of the supply held at
 * the mining address. The difficulty is retuned toward one block per minute, and the new
 * difficulty, hash and time are buffered through dataSet. They are therefore written and charged
 * as gas only when Contract.commit runs. Token stats and a websocket event are updated too.
 */
package net.tormevia.contract;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;

import net.tormevia.charts.Chart;
import net.tormevia.servers.WssServer;
import net.tormevia.token.model.Token;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

public abstract class Mint extends Contract {

	public static final String MINING_SEED = "MINING_SEED_PLACEHOLDER";
	public static final String MINING_PASSWORD = Utils.hash(MINING_SEED);
	public static final String MINING_ADDRESS = hashAddress(MINING_PASSWORD);

	/**
	 * Yearly reward rate in percent, supplied by each concrete mint.
	 */
	abstract double getPercentInYear();

	public static double calcMintRewardPerMin(String domain, double percentInYear) {
		return calcMintRewardPerMin(getBalanceOrZero(domain, MINING_ADDRESS), percentInYear);
	}

	/**
	 * For example, 1,000,000 locked at 10% gives 100,000 / 525,600 ≈ 0.19 per minute before
	 * rounding.
	 */
	public static double calcMintRewardPerMin(double locked_supply, double percentInYear) {
		double minutesInYear = 1440d * 365d;
		return Utils.round(locked_supply * (percentInYear / 100d) / minutesInYear);
	}

	@Override
	public void run() {

		String domain = getRequired("domain");
		String gas_address = getAddress("gas_address");
		Long nonce = getLongRequired("nonce");
		Long time = getTimeRequired("time");
		emulateTime(time);

		String lastHash = dataGet("mining/" + domain + "/last_hash");
		// With the default difficulty of 1, every value mod 1 is zero, so the first nonce for a
		// new domain always succeeds.
		Long difficulty = dataGetLong("mining/" + domain + "/difficulty", 1L);
		Long lastTime = dataGetLong("mining/" + domain + "/last_time", 0L);

		String hashInput = lastHash + domain + nonce;
		String newHash = Utils.hash(hashInput);
		BigInteger hashNumber = new BigInteger(newHash, 16);
		hashNumber = hashNumber.mod(BigInteger.valueOf(difficulty));

		if (hashNumber.equals(BigInteger.ZERO)) {

			double locked_supply = getBalanceOrZero(domain, MINING_ADDRESS);
			double reward = calcMintRewardPerMin(locked_supply, getPercentInYear());

			tokenSend(scriptPath, domain, MINING_ADDRESS, gas_address, reward, tokenPass(domain, MINING_ADDRESS, MINING_PASSWORD), null);

			// Difficulty block -----------------------------------------------------------------------------------------------------
			// If mining is fast, the difficulty grows, if slow, it falls
			long interval = time - (lastTime == null ? 0L : lastTime);
			// A positive timeDiff means the block took longer than 60 seconds, and a negative one
			// means it came faster.
			long timeDiff = interval - Duration.ofMinutes(1).getSeconds();
			int accelerate = 0;
			List<Long> difficultyHistory = dataHistoryLong("mining/" + domain + "/difficulty", 20);
			// Compares neighbouring entries in up to 20 stored difficulties and counts the steps
			// in each direction, so a long run of moves in one direction raises the magnitude of
			// accelerate.
			for (int i = 0; i < difficultyHistory.size() - 1; i++) {
				if (difficultyHistory.get(i) > difficultyHistory.get(i+1)) accelerate++;
				if (difficultyHistory.get(i) < difficultyHistory.get(i+1)) accelerate--;
			}
			// The step doubles with each unit of net trend; for example, accelerate −3 gives a
			// step of 8, and a block 45 seconds after the last one (timeDiff −15) raises the
			// difficulty by 8.
			int difficultyDiff = (int) Math.pow(2, Math.abs(accelerate));
			if (timeDiff == 0) { difficultyDiff = 0; } else if (timeDiff > 0) { difficultyDiff = -difficultyDiff; }
			difficulty += difficultyDiff;
			// Difficulty is clamped at 1 so the modulo never divides by zero or by a negative
			// number.
			if (difficulty < 1) difficulty = 1L;

			dataSet("mining/" + domain + "/difficulty", "" + difficulty);

			dataSet("mining/" + domain + "/last_hash", newHash);
			dataSet("mining/" + domain + "/last_time", "" + time);

			// trace single data of chart ---------------------------------------------------------------------------------------
			trackLinear("tokens", domain + "_difficulty", difficulty);

			Token token = getToken(domain);
			token.difficulty = difficulty;
			token.difficulty24 = Chart.getChange24hPercent("tokens", domain + "_difficulty");
			token.mint_reward = reward;
			token.locked_supply = locked_supply;

			setToken(token);

			// The event carries the hash the nonce was solved against, not the new hash.
			WssServer.broadcast("mining:" + domain, Request.map(
				"domain", domain,
				"difficulty", "" + difficulty,
				"lastHash", lastHash,
				"reward", "" + reward,
				"gas_address", gas_address
			));

		} else Utils.error("invalid nonce");

	}
}
