/*
 * Stores and reads price candles per app, key and period. Each series is a BigArray of Candle
 * under the app's chart directory, named by the key plus a period letter, and opened series are
 * cached in a concurrent map. PostChart appends to these series and GetChart reads them.
 * getCandles fills gaps with flat candles, and the change methods build on that view, while the
 * last-value methods read the newest stored candle.
 */
package net.tormevia.charts;

import com.solbevio.gdb.BigArray;
import com.solbevio.gdb.BigFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.tormevia.charts.model.Candle;
import net.tormevia.utils.Utils;

public abstract class Chart {

	/**
	 * Cache of opened series, keyed by key plus period letter. computeIfAbsent opens each series
	 * at most once, even with concurrent callers.
	 */
	static final Map<String, BigArray<Candle>> charts = new ConcurrentHashMap<>();

	/**
	 * Period letters mapped to bucket lengths in seconds: M is 60, H is 3600 and D is 86400, each
	 * divided by TIME_MULTIPLICATOR and kept at least 1.
	 */
	static final Map<String, Long> periodsSec = new HashMap<>();
	public static long TIME_MULTIPLICATOR = 1;
	static {
		TIME_MULTIPLICATOR = BigFile.isDebugMode ? 1 : 1;
		periodsSec.put("M", Math.max(1, 60 / TIME_MULTIPLICATOR));
		periodsSec.put("H", Math.max(1, 60 * 60 / TIME_MULTIPLICATOR));
		periodsSec.put("D", Math.max(1, 60 * 60 * 24 / TIME_MULTIPLICATOR));
	}

	public static BigArray<Candle> getChart(String app, String key, String period_name) {
		// The series name must resolve to a path strictly inside app/chart, so names such as
		// "../x" or an empty name are rejected before anything is opened. The period must also be
		// M, H or D.
		if (!isInsideBase(app + "/chart", key + period_name)) {
			throw new IllegalArgumentException("invalid chart name");
		}
		if (!periodsSec.containsKey(period_name)) throw new IllegalArgumentException("invalid period");
		return charts.computeIfAbsent(key + period_name, k -> {
			return new BigArray<>(app + "/chart", key + period_name, Candle.class,
					period_name.equals("M") ? 2L : Long.MAX_VALUE);
		});
	}

	private static boolean isInsideBase(String dir, String name) {
		// Normalizing removes "." and ".." parts. For dir "a/chart" and name "../b" the result is
		// "a/b", which lies outside the base and fails.
		Path base = Paths.get(dir).normalize();
		Path p = base.resolve(name).normalize();
		return !p.isAbsolute() && p.startsWith(base) && !p.equals(base);
	}

	public static List<Candle> getCandles(String app, String key, String period_name, int size) {
		var candles = getChart(app, key, period_name);
		long periodSec = periodsSec.get(period_name);

		List<Candle> ret = new ArrayList<>();
		if (candles.size() == 0) return ret;
		Candle first = null;
		Candle latest = null;
		Map<Long, Candle> map = new HashMap<>();
		// Only the last size stored candles are indexed by start time. first and latest are the
		// oldest and newest of them.
		for (long i = Math.max(candles.size() - size, 0); i < candles.size(); i++) {
			Candle c = candles.get(i);
			if (first == null) first = c;
			latest = c;
			map.put(c.time, c);
		}
		double val = latest.close;
		// Walks back one period at a time from the start of the current period (for example, 10:30
		// with H gives 10:00). It stops at the oldest indexed candle or once size candles are
		// collected.
		long time = Utils.currentTimeSec() / periodSec * periodSec;
		for (long i = time; i >= first.time && ret.size() < size; i-= periodSec) {
			var ca = map.get(i);
			// A period with no stored candle gets a flat filler at val. val starts as the newest
			// close and, after each stored candle, becomes that candle's open, so a gap takes the
			// price the following candle opened at.
			if (ca == null) {
				Candle c = new Candle();
				c.time = (int) i;
				c.low = val;
				c.high = val;
				c.open = val;
				c.close = val;
				ret.add(c);
			} else {
				val = ca.open;
				ret.add(ca);
			}
		}
		// The list is built newest first, so it is reversed to run from oldest to newest.
		Collections.reverse(ret);
		return ret;
	}

	public static List<Candle> getAccumulate(String app, String key, String period_name, int size) {
		var candles = getCandles(app, key, period_name, size);
		// Rounds the candles in place and sets value to close minus open, which is the net change
		// within each period.
		for (var c : candles) {
			c.open = Utils.round(c.open);
			c.close = Utils.round(c.close);
			c.high = Utils.round(c.high);
			c.low = Utils.round(c.low);
			c.value = Utils.round(c.close - c.open);
		}
		return candles;
	}

	public static double getChartLastValue(String app, String key) {
		return getChartLastValue(app, key, "M");
	}

	public static double getChartLastValue(String app, String key, String period_name) {
		var candles = getChart(app, key, period_name);
		// Reads the newest stored candle directly, without the gap filling of getCandles, and
		// gives 0 for an empty series.
		if (candles.size() == 0) return 0;
		return candles.get(candles.size() - 1).close;
	}

	public static double getChange1hPercent(String app, String key) {
		return getChangePercent(app, key, "H", 1);
	}

	public static double getChange24hPercent(String app, String key) {
		return getChangePercent(app, key, "H", 24);
	}

	private static double getChangePercent(String app, String key, String period_name, int size) {
		// Asking for size+1 candles puts the first one a full window back. For 24 hourly changes
		// that means 25 candles, and closes of 50 then 55 give 10 percent.
		var candles = getCandles(app, key, period_name, size + 1);
		if (candles.isEmpty()) return 0;

		if (candles.size() == 1) { // Если сохранилась только одна свеча
			Candle candle = candles.get(0);
			if (candle.open == 0) return 0; // Избегаем деления на ноль
			return ((candle.close - candle.open) / candle.open) * 100;
		}

		double first = candles.get(0).close;
		double last = candles.get(candles.size() - 1).close;
		if (first == 0) return 0; // Избегаем деления на ноль
		return ((last - first) / first) * 100;
	}

	public static double getChange24hTotal(String app, String key) {
		return getChangeTotal(app, key, "H", 24);
	}

	public static double getChart7dTotal(String app, String key) {
		return getChangeTotal(app, key, "D", 7);
	}

	public static double getChangeTotal(String app, String key, String period_name, int size) {
		var candles = getCandles(app, key, period_name, size + 1);
		if (candles.size() == 0) return 0;

		// A single candle only offers its own open-to-close change. Otherwise the result is the
		// last close minus the first close over the size+1 candles.
		if (candles.size() == 1) {
			Candle candle = candles.get(0);
			return candle.close - candle.open;
		}

		double first = candles.get(0).close;
		double last = candles.get(candles.size() - 1).close;
		return last - first;
	}
}
