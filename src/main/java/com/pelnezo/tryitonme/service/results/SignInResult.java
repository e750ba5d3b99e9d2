package com.pelnezo.tryitonme.service.results;

import com.pelnezo.tryitonme.service.dto.AttributeDTO;
import com.pelnezo.tryitonme.service.dto.ModelDTO;
import com.pelnezo.tryitonme.service.dto.NotificationDTO;
import com.pelnezo.tryitonme.service.dto.ProductBrandDTO;
import com.pelnezo.tryitonme.service.dto.UserDTO;

import java.util.List;

/**
 * Sign-in response returning the user, a model, attribute and notification lists, and the product
 * brands that appear in the user's looks, on top of the inherited return code and messages.
 */
public class SignInResult extends Result {
    public List<AttributeDTO> Attributes;

    public ModelDTO Model;

    public List<NotificationDTO> Notifications;

    public UserDTO User;

    public List<ProductBrandDTO> UserLooksProductBrands;
}
