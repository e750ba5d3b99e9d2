/*
 * Product search filters: brands, colours, subcategories, attributes, price bounds, a
 * recommendation flag, and eye, hair and skin colour IDs.
 */
package com.pelnezo.tryitonme.service.inputs;

import java.util.List;

public class SearchProductsInput extends BaseInput {
    public List<Integer> BrandIDs;

    public List<String> Colors;

    public Short EyeColorID;

    public Integer HairColorID;

    /**
     * Price bounds are boxed Doubles, so either can be null, which a primitive double could not
     * express.
     */
    public Double MaxPrice;

    public Double MinPrice;

    public List<Integer> ProductAttributeIDs;

    public boolean RecommendationMode;

    public Short SkinColorID;

    public List<Integer> SubCategoryIDs;
}
