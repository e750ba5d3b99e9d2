package com.pelnezo.tryitonme.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter that writes a Date as epoch milliseconds in parentheses followed by a five-character
 * zone offset, "/Date(1500000000000+0000)/", the form DateDeserializer reads back.
 */
public class DateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive("/Date(" + date.getTime() + "+0000)/");
    }
}
