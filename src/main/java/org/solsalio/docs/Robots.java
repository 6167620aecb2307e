/*
 * Handler with an empty run, so only behaviour inherited from DocsUtils, such as commit, applies.
 */
package org.solsalio.docs;

public class Robots extends DocsUtils {
    @Override
    public void run() {
    }
}
