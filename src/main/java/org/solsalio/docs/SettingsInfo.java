/*
 * Handler that rejects every request with an access-denied error.
 */
package org.solsalio.docs;

import net.tormevia.utils.Utils;

public class SettingsInfo extends DocsUtils {
    @Override
    public void run() {
        Utils.error("Access denied");
    }
}
