package com.lanletra.tofa;

import java.util.UUID;

final class TrackingManager {

    /**
     * Generates a new tracking id.
     *
     * @return  a new tracking id.
     */
    static String generateTrackingId() {
        // 32 lowercase hex characters, with the dashes of the UUID form removed.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
