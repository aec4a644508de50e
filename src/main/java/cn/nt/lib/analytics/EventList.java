/*
 * Wrapper whose events list is the JSON shape stored under LOG and sent as one batch.
 */
package cn.nt.lib.analytics;

import java.util.List;

public class EventList {
    public List<EventData> events;
}
