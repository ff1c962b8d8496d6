package hmi.network.base.callback;

/**
 * Receives the result of an operation: exactly one of the two methods is called.
 *
 * @param <T> type of the result
 */
public interface AsyncCallback<T> {

    void onFailure(Exception e);

    void onSuccess(T result);
}
