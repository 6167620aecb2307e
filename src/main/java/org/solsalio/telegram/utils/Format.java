/*
 * Extends the shared formatters with a hash shortener that keeps only the last four characters.
 */
package org.solsalio.telegram.utils;

public class Format extends FormatFront {
    public static String formatHashShort(String hash) {
        if (hash == null) return "";
        if (hash.length()<10) return hash;
        return hash.substring(hash.length()-4);
    }

}
