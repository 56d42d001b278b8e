/*
 * Predicate that is true for alarms whose id equals the given id.
 */
package com.mk.skyalarms

class DeleteAlarmFilter(private val id: Int) : (Alarm) -> Boolean {
    override fun invoke(it: Alarm): Boolean {
        return it.id == id
    }
}
