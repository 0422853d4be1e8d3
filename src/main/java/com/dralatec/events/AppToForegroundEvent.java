/*
 * Carries no data; ForegroundService posts it when the first activity starts.
 */
package com.dralatec.events;

public class AppToForegroundEvent {
}
