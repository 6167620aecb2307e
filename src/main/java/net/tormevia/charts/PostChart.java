/*
 * Base for write handlers that record chart values during a request and store them on commit.
 * trackLinear and trackAccumulate queue ticks in newCandles, and commit folds each tick into the
 * minute, hour and day series from Chart. Tracking must therefore happen before commit for the
 * values to be stored.
 */
package net.tormevia.charts;

import com.solbevio.gdb.BigArray;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.charts.model.Candle;
import net.tormevia.servers.model.Post;

public abstract class PostChart extends Post {

    class CandleTick {
        String app;
        String key;
        Double value;
    }

    /**
     * Ticks in the order they were tracked. trackAccumulate reads back the latest one for a key.
     */
    public List<CandleTick> newCandles = new ArrayList<>();

    public void trackLinear(String app, String key, double value) {
        var candle = new CandleTick();
        candle.app = app;
        candle.key = key;
        candle.value = value;
        newCandles.add(candle);
    }

    public void trackAccumulate(String app, String key) {
        trackAccumulate(app, key, 1d);
    }

    public void trackAccumulate(String app, String key, double value) {
        // Adds to the last minute close, or to this request's last tick of the key, e.g. last
        // close 5 plus 1 gives a tick of 6.
        double last = Chart.getChartLastValue(app, key);
        // The loop keeps overwriting last, so the final matching tick wins.
        for (var pending : newCandles) if (pending.app.equals(app) && pending.key.equals(key)) last = pending.value;
        trackLinear(app, key, last + value);
    }

    @Override
    public void commit() {
        for (var candle : newCandles) {
            // Every tick is stamped with time() from the base class at commit, not at the moment
            // it was tracked.
            long ts = time();

            for (var period_name : Chart.periodsSec.keySet()) { // update all charts
                long periodSec = Chart.periodsSec.get(period_name);
                // Floors the timestamp to the start of its bucket. For example, 7265 with H (3600)
                // gives 7200.
                long time = ts / periodSec * periodSec; // round
                BigArray<Candle> candles = Chart.getChart(candle.app, candle.key, period_name);
                Candle latest = null;
                if (candles.size() != 0) latest = candles.get(candles.size() - 1);
                if (latest != null && time == latest.time) { // если текущий таймфрейм
                    // A tick in the newest candle's bucket widens its low and high and replaces
                    // close, while open stays the same. The candle is then written back with set.
                    latest.low = Math.min(latest.low, candle.value);
                    latest.high = Math.max(latest.high, candle.value);
                    latest.close = candle.value;
                    candles.set(candles.size() - 1, latest);
                } else { // создав новую свечу
                    // Otherwise a new candle starts with open, high, low and close all equal to
                    // the tick.
                    Candle c = new Candle();
                    c.period = period_name;
                    c.time = time;
                    c.low = candle.value;
                    c.high = candle.value;
                    c.open = candle.value;
                    c.close = candle.value;
                    candles.add(c);
                }
            }
        }
    }

}
