/*
 * Sort key by next trigger after now; alarms with none get Long.MAX_VALUE.
 */
package com.mk.skyalarms

class SortByNextTrigger(
    private val now: Long
) : (Alarm) -> Comparable<*> {
    override fun invoke(it: Alarm): Comparable<*> {
        return it.nextTriggerEpoch(now) ?: Long.MAX_VALUE
    }
}
