/*
 * Turns a JSON string that wraps epoch milliseconds and a five-character zone offset in
 * parentheses into a java.util.Date. The offset is dropped, because a Date holds only an instant.
 */
package com.pelnezo.tryitonme.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

        final String dateStr = json.getAsString();
        // Takes the milliseconds between "(" and the five-character zone offset before ")"
        final int start = dateStr.indexOf("(");
        // For "/Date(1500000000000+0300)/", "(" is at 5 and ")" is at 24, so end is 19 and the
        // substring from 6 to 19 is exactly the 13 digits.
        final int end = dateStr.indexOf(")") - 5;
        String millisecondStr = dateStr.substring(start + 1, end);
        // The number must be followed by the five-character offset. A missing "(" or ")" makes
        // substring throw StringIndexOutOfBoundsException, and non-digit text makes Long.valueOf
        // throw NumberFormatException.
        long millisecondsSinceEpoch = Long.valueOf(millisecondStr);
        return new Date(millisecondsSinceEpoch);
    }
}
