/*
 * Stand-in for the Vungle SDK's play options (an ad service): the defaults alone.
 */
package com.vungle.warren;

public class AdConfig {
}
