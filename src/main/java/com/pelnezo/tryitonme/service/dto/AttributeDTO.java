/*
 * Holds an attribute's four slots, its description and sort order, and per-country, per-language
 * values in ValueLcs.
 */
package com.pelnezo.tryitonme.service.dto;

import java.util.List;

public class AttributeDTO {

    public List<AttributeLcDTO> ValueLcs;
    public String Description;
    public String Attribute1;
    public String Attribute2;
    public String Attribute3;
    public String Attribute4;
    public int AttributeOrder;
}
