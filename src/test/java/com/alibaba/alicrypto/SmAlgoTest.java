package com.alibaba.alicrypto;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class SmAlgoTest {

    @Test
    void getInstanceReturnsASetUpInstance() {
        assertNotNull(SmAlgo.getInstance());
    }
}
