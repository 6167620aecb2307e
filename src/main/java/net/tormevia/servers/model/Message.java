/*
 * Holds a channel name together with a data map; both fields are public and mutable.
 */
package net.tormevia.servers.model;

import java.util.Map;

public class Message {
    public String channel;
    public Map<String, Object> data;

    public Message(String channel, Map<String, Object> data) {
        this.channel = channel;
        this.data = data;
    }
}
