/*
 * Tests of single rules of the node's utility classes, mostly without the HTTP server. These cover
 * query parsing, address hashing, chart candles built from ticks, setting defaults, timer restart
 * and number formatting. Chart series use a key made from System.nanoTime, so every run writes to
 * a new series.
 */
package net.tormevia;

import java.util.List;
import java.util.Map;

import net.tormevia.charts.Chart;
import net.tormevia.charts.PostChart;
import net.tormevia.charts.model.Candle;
import net.tormevia.token.Send;
import net.tormevia.utils.InfiniteTimer;
import net.tormevia.utils.Request;
import net.tormevia.utils.Settings;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.Test;
import org.solsalio.telegram.utils.FormatFront;

import static org.junit.jupiter.api.Assertions.*;

class RulesTest {

    @Test
    void parseQueryTakesThePairsAfterTheQuestionMark() {
        // Null, empty text and a path with no question mark all give an empty map.
        assertTrue(Request.parseQuery(null).isEmpty());
        assertTrue(Request.parseQuery("").isEmpty());
        assertTrue(Request.parseQuery("mfm-token/send").isEmpty());
        assertEquals(Map.of("domain", "knife", "coin", "10"), Request.parseQuery("mfm-contract/craft?domain=knife&coin=10"));
        // Values are percent-decoded, so %20 becomes a space and %26 an ampersand that does not
        // split the pair.
        assertEquals(Map.of("a", "x y", "b", "&"), Request.parseQuery("a=x%20y&b=%26"));
    }

    @Test
    void aPasswordHashesToAValidAddress() {
        String address = Send.hashAddress(Utils.hash("some seed"));
        assertTrue(address.startsWith("V"));
        assertTrue(new Send().validateAddress(address));
        // A short address must make validateAddress throw, not return false.
        assertThrows(RuntimeException.class, () -> new Send().validateAddress("V1111"));
    }

    /**
     * Records one value at a given time by running an anonymous PostChart. run("tests", map)
     * supplies the time, and the overridden run() does the tracking.
     */
    static void tick(String key, double value, long time) {
        new PostChart() {
            @Override
            public void run() {
                trackLinear("tests", key, value);
            }
        }.run("tests", Request.map("time", "" + time));
    }

    @Test
    void candlesFillGapsAndFollowTheTicks() {
        String key = "ticks" + System.nanoTime();
        // Rounded down to a whole minute. minute-180, minute-179 and minute-178 then fall in one
        // minute candle, and minute-60 falls two minutes later.
        long minute = Utils.currentTimeSec() / 60 * 60;
        tick(key, 1, minute - 180);
        tick(key, 4, minute - 179);
        tick(key, 2, minute - 178);
        tick(key, 3, minute - 60);
        List<Candle> candles = Chart.getCandles("tests", key, "M", 10);
        assertEquals(4, candles.size());
        Candle first = candles.get(0);
        // The first candle holds the three ticks of one minute: open 1, high 4, low 1 and close 2.
        assertEquals(List.of(1.0, 4.0, 1.0, 2.0), List.of(first.open, first.high, first.low, first.close));
        assertEquals(3.0, candles.get(1).close);
        assertEquals(3.0, candles.get(3).close);
        assertEquals(3.0, Chart.getChartLastValue("tests", key));
        assertEquals(1.0, Chart.getAccumulate("tests", key, "M", 10).get(0).value);
        // Over the last day the value went from 1 to 3, so the expected change is 2.
        assertEquals(2.0, Chart.getChangeTotal("tests", key, "D", 1));
    }

    @Test
    void settingsFallBackToTheDefaultOfAMissingKey() {
        String key = "missing" + System.nanoTime();
        assertEquals(5L, Settings.getLong("tests", key, 5L));
        // Asked a second time, to check that the first miss does not leave another value in place
        // of the default.
        assertEquals(5L, Settings.getLong("tests", key, 5L));
        assertEquals("d", Settings.get("tests", key, "d"));
    }

    @Test
    void aStoppedTimerRunsAgainWhenStarted() throws Exception {
        java.util.concurrent.CountDownLatch ticks = new java.util.concurrent.CountDownLatch(1);
        InfiniteTimer timer = new InfiniteTimer(ticks::countDown, java.time.Duration.ofMillis(20));
        timer.start();
        // Stopped before any tick can be counted on, then started again. The latch proves the
        // restarted timer still runs.
        timer.stop();
        timer.start();
        assertTrue(ticks.await(2, java.util.concurrent.TimeUnit.SECONDS));
        timer.stop();
    }

    @Test
    void frontNumbersRoundUpExactlyAndRandomStaysInItsRange() {
        // 1.1 must come back exactly, with no binary rounding such as 1.1000000000000001.
        assertEquals(1.1, FormatFront.round(1.1, 2));
        assertEquals("0", FormatFront.formatAmount(Double.NaN));
        for (int i = 0; i < 100; i++) {
            int n = FormatFront.random(5, 10);
            // The upper bound 10 is exclusive, so 100 draws must all lie in 5 to 9.
            assertTrue(n >= 5 && n < 10, "" + n);
        }
    }
}
