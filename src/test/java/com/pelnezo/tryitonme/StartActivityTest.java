package com.pelnezo.tryitonme;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartActivityTest extends AppTestBase {
    @Test
    public void launchRegistersAndEnablesTheStartButton() {
        StartActivity start = startRegistered();
        assertTrue(start.findViewById(R.id.btnAmazonApp).isEnabled());
    }
}
