/*
 * Base event that gives each instance a fresh random UUID string as its id, which subclasses
 * cannot override.
 */
package app.core

import java.util.UUID

abstract class IdentifiedEvent : Event {
    final override val id: String = UUID.randomUUID().toString()
}
