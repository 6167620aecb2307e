/*
 * Holds an application name constant and a main method with an empty body.
 */
package org.solsalio.tests;

public class Migrator {
    public static final String APP = "migrator";

    public static void main(String[] args) {
    }

}
