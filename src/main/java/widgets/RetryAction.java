/*
 * One-method callback; the holder calls onRetry with no arguments or result.
 */
package widgets;

public interface RetryAction {
    void onRetry();
}
