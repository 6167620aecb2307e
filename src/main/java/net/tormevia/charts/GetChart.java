/*
 * Serves a chart read. app, key and period_name are required, and the response carries 50
 * gap-filled candles of that period, the latest minute close and the 24-hour absolute change.
 */
package net.tormevia.charts;

import java.util.List;

import net.tormevia.charts.model.Candle;
import net.tormevia.servers.model.Get;
import net.tormevia.utils.Utils;

public class GetChart extends Get {

	public class Response extends Get.Response {
		public double value;
		public double change24;
		public List<Candle> accumulate;
		public List<Candle> candles;
	}

	@Override
	public Response get() {
		String app = getRequired("app");
		String key = getRequired("key");
		String period_name = getRequired("period_name");
		String accumulate_key = getString("accumulate_key");

		var ret = new Response();
		// value and change24 always come from the minute and hour series, whatever period_name
		// asks for. accumulate_key, when given, adds a rounded series for another key of the same
		// app and period.
		ret.candles = Chart.getCandles(app, key, period_name, 50);
		ret.value = Chart.getChartLastValue(app, key);
		ret.change24 = Chart.getChange24hTotal(app, key);
		if (Utils.isNotEmpty(accumulate_key)) {
			ret.accumulate = Chart.getAccumulate(app, accumulate_key, period_name, 50);
		}
		return ret;
	}
	
}
