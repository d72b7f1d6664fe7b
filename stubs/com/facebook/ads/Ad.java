// Stand-in for the ad SDK's Ad type: reaches no ad service.
package com.facebook.ads;

/**
 * Declares no methods here; the SDK's Ad declares some, such as destroy().
 */
public interface Ad {
}
