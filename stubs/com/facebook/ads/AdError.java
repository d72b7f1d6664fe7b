// Stand-in for the ad SDK's AdError: reaches no ad service.
package com.facebook.ads;

/**
 * Empty here; the SDK's AdError carries an error code and message.
 */
public class AdError {
}
