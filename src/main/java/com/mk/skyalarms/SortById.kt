/*
 * Sort key that orders alarms by their id.
 */
package com.mk.skyalarms

class SortById : (Alarm) -> Comparable<*> {
    override fun invoke(it: Alarm): Comparable<*> {
        return it.id
    }
}
