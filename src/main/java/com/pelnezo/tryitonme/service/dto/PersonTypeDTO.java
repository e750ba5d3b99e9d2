/*
 * A person type defined by optional skin, hair and eye IDs and a category. It links to looks,
 * products and models.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class PersonTypeDTO {

    public List<HotlookDTO> Hotlooks;

    public Integer SkinID;
    public Integer HairID;
    public Integer EyesID;
    public String Category;
    public List<ProductDTO> Products;
    public String Name;
    public List<ModelDTO> Models;

    public int ID;
}
