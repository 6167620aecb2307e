/*
 * Each instance buffers the events it tracks in newEvents. commit appends them to one static
 * BigArray shared by all instances and then clears the buffer.
 */
package org.solsalio.events;

import com.solbevio.gdb.BigArray;

import java.util.ArrayList;
import java.util.List;

import net.tormevia.servers.model.Post;

import org.solsalio.events.model.Event;

/**
 * Events collected during run are appended to db-events/events on commit.
 */
public abstract class EventsUtils extends Post {
    public static final String APP = "events";
    /**
     * Static, so every instance appends to the same events array.
     */
    private static final BigArray<Event> events = new BigArray<>(APP, "events", Event.class);
    private final List<Event> newEvents = new ArrayList<>();

    public void trackEvent(String name, String value, String user_id, String session) {
        Event event = new Event();
        // time() comes from the parent class.
        event.time = time();
        event.name = name;
        event.value = value;
        event.user_id = user_id;
        event.session = session;
        newEvents.add(event);
    }

    @Override
    public void commit() {
        // Events are stored in the order they were tracked.
        for (Event event : newEvents) events.add(event);
        // Cleared so a second commit does not store the same events again.
        newEvents.clear();
    }
}
