package backoff.api;

/**
 * Gives callers a Backoff through getBackoff.
 */
public interface BackoffProvider {
   Backoff getBackoff();
}
