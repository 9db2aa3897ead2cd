/*
 * Base type for rows of an event list, each either a section header or an event.
 */
package com.talnovik.panobike.data;

public abstract class EventItem {

    public abstract boolean isInviteSection();
    public abstract boolean isAcceptedSection();
}
