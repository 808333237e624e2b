/*
 * Marker interface with no members, so implementing it adds no behavior by itself.
 */
package app.core;

public interface LoggableMarker {
}
