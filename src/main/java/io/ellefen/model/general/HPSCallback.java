/*
 * Carries one asynchronous outcome: onSuccess with the answer, or onError with an HPSError.
 */
package io.ellefen.model.general;

public interface HPSCallback<T> {
    void onSuccess(T responseEntity);

    void onError(HPSError error);
}
