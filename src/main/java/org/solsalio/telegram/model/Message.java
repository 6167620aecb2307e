package org.solsalio.telegram.model;

/**
 * Outgoing alert holding a template key, a send priority and frequency, and parameters, which are
 * a token, a map or null.
 */
public class Message {

   public String template;
   public MessagePriority priority;
   public MessageFrequency frequency;
   public Object params;

   public Message(String template, MessagePriority priority, MessageFrequency frequency, Object params) {
      this.template = template;
      this.priority = priority;
      this.frequency = frequency;
      this.params = params;
   }

}
