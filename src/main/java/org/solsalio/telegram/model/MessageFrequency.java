package org.solsalio.telegram.model;

/**
 * Repeat limits for alerts; the alerts shown use ONE_IN_24H and ONE_IN_YEAR.
 */
public enum MessageFrequency {

   ONE_IN_HOUR,
   ONE_IN_MINUTE,
   ONE_IN_24H,
   ONE_IN_DAY,
   ONE_IN_YEAR

}
