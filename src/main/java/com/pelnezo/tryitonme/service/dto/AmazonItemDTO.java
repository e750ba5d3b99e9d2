/*
 * Declares no fields or methods, so it carries no data.
 */
package com.pelnezo.tryitonme.service.dto;

public class AmazonItemDTO {
}
