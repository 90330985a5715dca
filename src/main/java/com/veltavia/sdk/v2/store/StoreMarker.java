/*
 * Declares an empty interface with no methods.
 */
package com.veltavia.sdk.v2.store;

public interface StoreMarker {}
