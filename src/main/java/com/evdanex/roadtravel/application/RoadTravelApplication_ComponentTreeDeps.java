/*
 * Empty class with no members, fields or state of any kind.
 */
package com.evdanex.roadtravel.application;

public final class RoadTravelApplication_ComponentTreeDeps {
}
