/*
 * Reports a string response on success or a string message on failure.
 */
package app.core;

public interface StringCallback {
    void onSuccess(String response);
    void onFailure(String e);

}
