/*
 * Wraps one lazily created Jackson ObjectMapper that every static method reaches through
 * getMapper, which also switches off failure on unknown properties. The mapper turns JSON sent by
 * the web page into typed objects and turns module data back into JSON strings for result extras.
 */
package com.dorletec.kpwvsdk;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * JSON Parser
 */
class JsonParser {
    private static ObjectMapper mObjectMapper;

    public static <T> ArrayList<T> arrayList(String content, Class<T> valueType) throws IOException {
        // Builds an ArrayList-of-valueType type so Jackson knows the element class, which generics
        // erase at runtime.
        CollectionType listType = getMapper().getTypeFactory().constructCollectionType(ArrayList.class, valueType);
        return getMapper().readValue(content, listType);
    }

    public static <T> T entity(String content, Class<T> valueType) throws IOException {
        return getMapper().readValue(content, valueType);
    }

    private static ObjectMapper getMapper() {
        if (mObjectMapper == null) {
            mObjectMapper = new ObjectMapper();
        }
        // 정의되지 않은 응답값이라도 parsing 가능하도록 disable 함
        mObjectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mObjectMapper;
    }

    public static String toJson(Object object) throws IOException {
        return getMapper().writeValueAsString(object);
    }

    public static JsonNode toJsonNode(String data) throws IOException {
        return getMapper().readTree(data);
    }

}
