/*
 * Lists three constants, LOCAL, UTC and ZONE, with no fields or behavior.
 */
package com.mk.skyalarms

enum class TimeRef { LOCAL, UTC, ZONE }
