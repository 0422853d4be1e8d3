/*
 * Carries no data; ForegroundService posts it when the last started activity stops.
 */
package com.dralatec.events;

public class AppToBackgroundEvent {
}
