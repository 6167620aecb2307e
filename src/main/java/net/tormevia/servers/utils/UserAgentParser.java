/*
 * Derives the browser, browser version, OS, OS version and device from a User-Agent string, using
 * lowercase substring checks and regular expressions, and returns them in a map under the public
 * key constants. Each detector takes the first match in a fixed order. When nothing matches, it
 * returns "", or "desktop" for the device.
 */
package net.tormevia.servers.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentParser {
    public static final String BROWSER = "browser";
    public static final String BROWSER_VERSION = "browser_version";
    public static final String OS = "os";
    public static final String OS_VERSION = "os_version";
    public static final String DEVICE = "device";

    /**
     * Tried in this order; the first pattern found anywhere in the string supplies the version,
     * for example "chrome/120.0" gives "120.0".
     */
    private static final Pattern[] BROWSER_PATTERNS = {
            Pattern.compile("chrome/([0-9]+\\.[0-9]+)"),
            Pattern.compile("firefox/([0-9]+\\.[0-9]+)"),
            Pattern.compile("safari/([0-9]+\\.[0-9]+)"),
            Pattern.compile("msie ([0-9]+\\.[0-9]+)"),
            Pattern.compile("edge/([0-9]+\\.[0-9]+)")
    };

    private static final Pattern[] OS_PATTERNS = {
            Pattern.compile("windows nt ([0-9]+\\.[0-9]+)"),
            Pattern.compile("mac os x ([0-9_]+)"),
            Pattern.compile("linux"),
            Pattern.compile("android ([0-9]+\\.[0-9]+)"),
            Pattern.compile("iphone os ([0-9_]+)")
    };

    public static Map<String, String> parse(String userAgent) {
        Map<String, String> result = new HashMap<>();
        // Lowercased once, so that every check and pattern can be written in lower case.
        String ua = userAgent.toLowerCase();

        result.put(BROWSER, detectBrowser(ua));
        result.put(BROWSER_VERSION, detectBrowserVersion(ua));
        result.put(OS, detectOS(ua));
        result.put(OS_VERSION, detectOSVersion(ua));
        result.put(DEVICE, detectDevice(ua));

        return result;
    }

    private static String detectBrowser(String ua) {
        if (ua.contains("chrome")) return "chrome";
        if (ua.contains("firefox")) return "firefox";
        // Chrome user agents also mention Safari, so Safari is chosen only when "chrome" is
        // absent.
        if (ua.contains("safari") && !ua.contains("chrome")) return "safari";
        if (ua.contains("msie") || ua.contains("trident")) return "ie";
        if (ua.contains("edge")) return "edge";
        return "";
    }

    private static String detectBrowserVersion(String ua) {
        for (Pattern pattern : BROWSER_PATTERNS) {
            Matcher matcher = pattern.matcher(ua);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    private static String detectOS(String ua) {
        if (ua.contains("windows")) return "windows";
        if (ua.contains("mac")) return "macos";
        if (ua.contains("linux")) return "linux";
        if (ua.contains("android")) return "android";
        if (ua.contains("iphone") || ua.contains("ipad")) return "ios";
        return "";
    }

    private static String detectOSVersion(String ua) {
        for (Pattern pattern : OS_PATTERNS) {
            Matcher matcher = pattern.matcher(ua);
            // A pattern without a capture group, like "linux", is skipped and the search goes on.
            // The version is cut to its first two characters: "10.0" gives "10" and "10_15_7"
            // gives "10".
            if (matcher.find() && matcher.groupCount() > 0) {
                String version = matcher.group(1);
                return version.length() >= 2 ? version.substring(0, 2) : version;
            }
        }
        return "";
    }

    /**
     * "mobile" and "tablet" are checked before the device names, so an iPhone string that contains
     * "mobile" yields "mobile".
     */
    private static String detectDevice(String ua) {
        if (ua.contains("mobile")) return "mobile";
        if (ua.contains("tablet")) return "tablet";
        if (ua.contains("iphone")) return "iphone";
        if (ua.contains("ipad")) return "ipad";
        if (ua.contains("android")) return "android";
        return "desktop";
    }
}
