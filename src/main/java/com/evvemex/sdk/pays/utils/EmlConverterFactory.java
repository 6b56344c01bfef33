package com.evvemex.sdk.pays.utils;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Writes Date query values, also those in an Object-valued query map, in the date format of the
 * given Gson; other values keep their toString form.
 */
public class EmlConverterFactory extends Converter.Factory {
    private final Gson gson;

    public EmlConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != Date.class && type != Object.class) {
            return null;
        }
        return (Object value) -> value instanceof Date
                ? gson.toJsonTree(value, Date.class).getAsString()
                : String.valueOf(value);
    }
}
