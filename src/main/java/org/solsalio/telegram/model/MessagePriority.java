package org.solsalio.telegram.model;

/**
 * When an alert may be sent; every alert shown uses DAY_TIME.
 */
public enum MessagePriority {

   DAY_TIME,
   WEEKEND_DAY,
   FREE_TIME

}
