/*
 * Callback that receives either a result value or a BelsarioError.
 */
package tv.belsario.util;

public interface ResponseListener<T> {
    public void onSuccess(T retVal);
    public void onFailure(BelsarioError error);
}
