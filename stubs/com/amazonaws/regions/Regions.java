/*
 * Stand-in for the AWS Mobile SDK (outside analytics service): the regions that the project names.
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
