package com.pelnezo.tryitonme.service.inputs;

import java.util.List;

/**
 * Request input listing the SKUs whose product brands are requested; adds nothing else.
 */
public class GetProductBrandsBySKUsInput extends BaseInput {
    public List<String> SKUs;
}
