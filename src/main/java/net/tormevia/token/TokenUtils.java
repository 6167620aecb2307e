/*
 * Base for token handlers; APP names their stores and charts.
 */
package net.tormevia.token;

import net.tormevia.charts.PostChart;

public abstract class TokenUtils extends PostChart {
    public static final String APP = "tokens";
}
