// Stand-in for the Facebook SDK's FacebookCallback: what a Facebook operation (here the log-in) reports back to.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
