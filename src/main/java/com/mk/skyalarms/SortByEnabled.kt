/*
 * Sort key that puts enabled alarms first, since false orders before true.
 */
package com.mk.skyalarms

class SortByEnabled : (Alarm) -> Comparable<*> {
    override fun invoke(it: Alarm): Comparable<*> {
        return !it.enabled
    }
}
