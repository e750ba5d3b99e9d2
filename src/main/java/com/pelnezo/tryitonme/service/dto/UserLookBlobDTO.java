/*
 * Declares no fields at all; UserLookDTO uses it as the type of its Thumbnail.
 */
package com.pelnezo.tryitonme.service.dto;

public class UserLookBlobDTO {
}
