/*
 * Process-wide DataModel counters, read live by the introspection nodes registered in
 * DataModelStatsIntrospection.
 */
package com.meta.spatial.core

var DM_Stats_ComponentGets: ULong = 0UL
var DM_Stats_ComponentSets: ULong = 0UL
var DM_Stats_ComponentSetSkips: ULong = 0UL
var DM_Stats_ComponentCacheChecks: ULong = 0UL
var DM_Stats_ComponentCacheSuccess: ULong = 0UL
var DM_Stats_Reset_Count: Long = 0
