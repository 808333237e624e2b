/*
 * Callback pair that receives either event data or error info for an ad unit.
 */
package app.core;

import app.events.Events.EventData;

public interface EventListener {
    void onEventData(String adUnit, EventData event);
    void onEventError(String adUnit, ErrorInfo error);
}
