/*
 * Receives either a result object or the exception that replaced it.
 */
package app.bridge;

public interface ResultCallback {
    void onSuccess(Object result);
    void onFailure(Exception error);
}
