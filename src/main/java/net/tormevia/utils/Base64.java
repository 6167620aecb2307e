/*
 * Decodes standard Base64 text; invalid input throws IllegalArgumentException.
 */
package net.tormevia.utils;

public class Base64 {
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
