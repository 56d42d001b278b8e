/*
 * Two repeat options for an alarm: ONCE or DAILY.
 */
package com.mk.skyalarms

enum class Repeat { ONCE, DAILY }
