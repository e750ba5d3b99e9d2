/*
 * True for any non-empty id except one of exactly 14 characters that starts with the prefix
 * constant; null or empty gives false.
 */
package com.lanletra.tofa;

import android.text.TextUtils;

class PublisherManager {

    private static final String IN_HOUSE_PUBLISHER_ID_PREFIX = "ihp";
    private static final int IN_HOUSE_PUBLISHER_ID_LENGTH = 14;

    static boolean isLinksharePublisher(String publisherId) {
        return !TextUtils.isEmpty(publisherId) && (!(publisherId.length() == IN_HOUSE_PUBLISHER_ID_LENGTH
                && publisherId.startsWith(IN_HOUSE_PUBLISHER_ID_PREFIX)));
    }
}
