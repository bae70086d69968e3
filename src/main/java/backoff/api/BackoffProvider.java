/*
 * Single-method interface for objects that supply an ExponentialBackoff instance.
 */
package backoff.api;

import backoff.ExponentialBackoff;

public interface BackoffProvider {
   ExponentialBackoff getBackoff();
}
