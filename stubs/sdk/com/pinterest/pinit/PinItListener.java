// Stand-in for the Pinterest PinIt SDK's PinItListener: what a pin reports back to.
package com.pinterest.pinit;

public interface PinItListener {

    void onException(Exception ex);

    void onComplete(boolean completed);
}
