/*
 * Receives a finished DataResult, plus named events tied to a bidder unit.
 */
package app.core;

public interface ResultListener {

    void onResult(DataResult result);

    void onEvent(String method, String bidderUnit);
}
