package com.easemob;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): an event for EMEventListener; the data of a new message
 * event is the EMMessage. The stand-in sends EventNewMessage and EventNewCMDMessage.
 */
public class EMNotifierEvent {
    public enum Event {
        EventNewMessage, EventNewCMDMessage, EventDeliveryAck, EventReadAck, EventOfflineMessage
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
