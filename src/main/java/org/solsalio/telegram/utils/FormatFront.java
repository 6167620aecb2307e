/*
 * Static helpers turn prices, amounts, percentages, hashes, addresses, domain names and timestamps
 * into short display strings. The price, amount and difficulty formatters all go through
 * shortNumber, which itself calls round, so they share its NaN handling, ceiling rounding and
 * K/M/B suffixes. The time formatters pick an English or Russian renderer by language prefix, and
 * both use the same second-based buckets. Dates go through java.util.Date in the JVM default time
 * zone, and the only shared state is the fixed color palette.
 */
package org.solsalio.telegram.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import net.tormevia.utils.Utils;

public class FormatFront {
	
	/**
	 * Palette of fifteen CSS hex colors that getColor indexes by the first character of a domain.
	 */
	private static final String[] colors = new String[]{"#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#FF5722"};
	
	/**
	 * Rounds the decimal value up, so 1.23401 at precision 4 gives 1.2341 and 1.1 at precision 2
	 * stays 1.1. NaN and infinities come back as they are. A negative precision falls back to 4.
	 */
	public static double round(double num, int precision) {
		if (precision<0) precision = 4;
		if (!Double.isFinite(num)) return num;
	    // valueOf goes through the shortest decimal text of the double, so the scale applies to
	    // the digits as printed; CEILING moves toward positive infinity, so -1.23401 at precision
	    // 4 becomes -1.234.
	    return BigDecimal.valueOf(num).setScale(precision, RoundingMode.CEILING).doubleValue();
	}

	public static double round(double num) {
		return round(num, 4);
	}
	

	public static String shortNumber(double  number,  int precision) {
		if (precision<0) precision = 4;
		// NaN becomes 0, so the result is "0".
		if (Double.isNaN(number)) number = 0;
		// Ceiling rounding runs before the thresholds, so 999999999.5 at precision 0 becomes 1e9
		// and takes the B branch.
		number = round(number, precision);
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		// Each suffix branch rounds the scaled value up to one decimal: 1234567 gives 1.3 and
		// "1.3M", and 150000 gives "150K". Negative numbers never reach these branches.
		if (number>=1000000000) {
			return numberFormat.format(round(number/1000000000, 1))+"B";
		}
		if (number>=1000000) {
			return numberFormat.format(round(number/1000000, 1))+"M";
		}
		if (number>=100000) {
			return numberFormat.format(round(number/1000, 1))+"K";
		}
		// From 1000 up to 100000 the value is rounded up to a whole number and grouped with US
		// commas, so 1234.5 gives "1,235".
		if (number>=1000) return numberFormat.format(round(number, 0));

        // Below 1000 the exact binary value is rounded half-up and trailing zeros are dropped, so
        // 12.0 gives "12" and 0.5 gives "0.5".
        return new BigDecimal(number)
                .setScale(precision, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
	}

	public static String shortNumber(double  number) {
		return shortNumber(number, 4);
	}
	
	public static String formatSec(long sec) {
		// Epoch seconds become milliseconds, and hour and minute are read in the JVM default time
		// zone.
		Date d = new Date(sec*1000);
		return String.format("%02d:%02d", d.getHours(), d.getMinutes());
	}
	
	public static String formatPrice(double  number, int precision) {
		if (Double.isNaN(number)) number = 0;
		return "$"+shortNumber(number, precision);
	}
	
	public static String formatPrice(double number) {
		return formatPrice(number, 4);
	}


	public static String formatAmount(double number){
		return shortNumber(number, 4);
	}


	public static String formatAmount(double number, String domain, int precision) {
		if (Double.isNaN(number)) number = 0;
		String result = shortNumber(number, precision);
		if (domain!=null && !domain.isEmpty()) {
			// A domain longer than five characters is cut to its first three, so "bitcoin" shows
			// as "BIT" while "coin" stays "COIN".
			if (domain.length()>5) domain = domain.substring(0, 3);
			return result+" "+domain.toUpperCase();
		} else {
			return result;
		}
	}

	public static String formatAmount(double number, String domain) {
		return formatAmount(number, domain, 4);
	}
	
	public static String formatDifficulty(double difficulty) {
		return shortNumber(difficulty)+"H";
	}

	public static String formatAddress(String address) {
		if (address == null) return "";
		if (address.length()<8) return address;
		// Keeps four leading and three trailing characters around "..".
		return address.substring(0, 4)+".."+address.substring(address.length()-3);
	}

    public static String formatAddressShort(String address) {
        if (Utils.isEmpty(address)) return "";
        // Relies on the isEmpty check to rule out null; a one- or two-character address makes
        // substring throw because the start index goes negative.
        return address.substring(address.length()-3);
    }
	
	public static String formatHash(String hash) {
		if (hash == null) return "";
		if (hash.length()<10) return hash;
		return hash.substring(0, 5)+".." + hash.substring(hash.length()-5);
	}


	public static String formatDomainShort(String domain){
		if (domain == null) return "";
		// Over eight characters becomes seven plus "..", so "granate_launcher" ends as
		// "GRANATE..".
		if (domain.length()>8) domain = domain.substring(0, 7)+"..";
		return formatDomain(domain);
	}

    public static String formatDomain(String domain){
        if (domain==null) domain = "";
        return domain.replace("_", " ").toUpperCase();
    }
	
	public static String formatChange(double number) {
		if (number == 0) return "";
		// Precision 0 is raised to 1 inside formatPercent, so 2.34 gives "+2.4%".
		String str = formatPercent(number, 0);
		if (number>0) str = "+"+str;
		return str;
	}
	
	public static String formatPercent(double number, int precision) {
		if (number == 0 || Double.isNaN(number)) return "0%";
		if(precision<=0) precision = 1;
		// Concatenating the double keeps at least one decimal, so 5 gives "5.0%".
		return round(number, precision)+"%";
	}

	public static String formatPercent(double number) {
		return formatPercent(number, 1);
	}
	
	public static String percentColor(double number) {
		if (Double.isNaN(number)) return "";
		// Returns CSS class names for zero, gain and loss.
		if (number == 0D) return "text-gray";
		if (number >0D) return "text-green";
			else return "text-red";
	}
	
	public static String formatTime(long seconds, String language) {
		// small values are treated as a duration, large ones as an epoch timestamp
		long diff;
		if (seconds<1000000000) diff = seconds;
			else diff = System.currentTimeMillis()/1000-seconds;
		
		// A null or empty language falls back to English; any tag starting with "ru" selects
		// Russian.
		language = Utils.isEmpty(language) ? "en" : language;
		
		if (language.startsWith("ru")) {
			return formatTimeRussian(diff);
		} else {
			return formatTimeEnglish(diff);
		}
	}
	
	public static String formatTimeDiff(long seconds, String language) {
		String ago = " ago";
		
		language = Utils.isEmpty(language) ? "en" : language;
		
		if (language.startsWith("ru")) {
			ago = " назад";
		}
		
		// The whole phrase is lower-cased after the suffix is added.
		return (formatTime(seconds, language) + ago).toLowerCase();
	}
	
	/**
	 * Buckets use fixed lengths: a month is 30 days and a year is 365, so 90000 seconds gives "1
	 * day". A negative difference, from a future timestamp, stays in the seconds branch.
	 */
	private static String formatTimeEnglish(long diff) {
		if (diff < 60) {
			return String.format("%d %s", diff, diff == 1 ? "second" : "seconds");
		} else if (diff < 3600) {
			long minutes = diff / 60;
			return String.format("%d %s", minutes, minutes == 1 ? "minute" : "minutes");
		} else if (diff < 3600 * 24) {
			long hours = diff / 3600;
			return String.format("%d %s", hours, hours == 1 ? "hour" : "hours");
		} else if (diff < 3600 * 24 * 7) {
			long days = diff / (3600 * 24);
			return String.format("%d %s", days, days == 1 ? "day" : "days");
		} else if (diff < 3600 * 24 * 30) {
			long weeks = diff / (3600 * 24 * 7);
			return String.format("%d %s", weeks, weeks == 1 ? "week" : "weeks");
		} else if (diff < 3600 * 24 * 365) {
			long months = diff / (3600 * 24 * 30);
			return String.format("%d %s", months, months == 1 ? "month" : "months");
		} else {
			long years = diff / (3600 * 24 * 365);
			return String.format("%d %s", years, years == 1 ? "year" : "years");
		}
	}
	
	private static String formatTimeRussian(long diff) {
		if (diff < 60) {
			return String.format("%d %s", diff, getRussianWord(diff, "секунду", "секунды", "секунд"));
		} else if (diff < 3600) {
			long minutes = diff / 60;
			return String.format("%d %s", minutes, getRussianWord(minutes, "минуту", "минуты", "минут"));
		} else if (diff < 3600 * 24) {
			long hours = diff / 3600;
			return String.format("%d %s", hours, getRussianWord(hours, "час", "часа", "часов"));
		} else if (diff < 3600 * 24 * 7) {
			long days = diff / (3600 * 24);
			return String.format("%d %s", days, getRussianWord(days, "день", "дня", "дней"));
		} else if (diff < 3600 * 24 * 30) {
			long weeks = diff / (3600 * 24 * 7);
			return String.format("%d %s", weeks, getRussianWord(weeks, "неделю", "недели", "недель"));
		} else if (diff < 3600 * 24 * 365) {
			long months = diff / (3600 * 24 * 30);
			return String.format("%d %s", months, getRussianWord(months, "месяц", "месяца", "месяцев"));
		} else {
			long years = diff / (3600 * 24 * 365);
			return String.format("%d %s", years, getRussianWord(years, "год", "года", "лет"));
		}
	}
	
	/**
	 * Picks the Russian plural form: 11 to 19 use form5, a last digit of 1 uses form1, 2 to 4 use
	 * form2, and every other value uses form5; so 21 takes form1 and 112 takes form5.
	 */
	private static String getRussianWord(long number, String form1, String form2, String form5) {
        number = Math.abs(number) % 100;
        if (number > 10 && number < 20) {
            return form5;
        }
        number = number % 10;
        if (number == 1) {
            return form1;
        }
        if (number >= 2 && number <= 4) {
            return form2;
        }
        return form5;
    }

	public static String formatDate(long number) {
		// Zero marks a missing date.
		if (number==0) return "unset";

		Date date = new Date(number*1000);
		Date today = new Date();
		// Compares calendar fields in the default zone, so "today" follows local midnight.
		if ( today.getYear()==date.getYear() && today.getMonth()==date.getMonth() && today.getDate()==date.getDate() ) {
			return "today";
		}
		// getMonth is zero-based and getYear counts from 1900, hence the offsets in the dd.MM.yyyy
		// output.
		return String.format("%02d.%02d.%d", date.getDate(), date.getMonth()+1, date.getYear()+1900);
	}

	public static String percentFormat(double number) {
		// Rounds up to a whole number, so 2.1 gives "3.0%".
		return round(number, 0)+"%";
	}

	public static int random(int from, int to) {
		// For to greater than from the result lies in [from, to), so random(1, 4) yields 1, 2 or
		// 3.
		return (int)(Math.random()*(to-from))+from;
	}

	public static String getColor(String domain){
		if (domain==null || domain.isEmpty()) return colors[0];
		// Uses the first character's code modulo fifteen, so "apple" (97) maps to index 7.
		return colors[domain.charAt(0)%colors.length];
	}

	public static String formatAntiPrice(double value, int precision) {
		if (precision<0) precision = 2;
		// Values below 1 are inverted first, so 0.25 shows as "4"; substring drops the leading "$"
		// that formatPrice adds.
		if (value<1) return formatPrice(1/value, precision).substring(1);
		return formatPrice(value, precision).substring(1);
    }

	public static String formatAntiPrice(double value) {
		return formatAntiPrice(value, 2);
    }

    public static String amount(Double value) {
        // A null amount shows as "0".
        if (value==null) return "0";
        return shortNumber(value);
    }
}
