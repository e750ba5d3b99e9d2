package com.pelnezo.tryitonme.exceptions;

/**
 * The server knows no product (or package) for the sku asked for.
 */
public class ProductNotFoundException extends Exception {

    public ProductNotFoundException() {
        super("Product not found");
    }
}
