/*
 * Turns JSON REST bodies into a list of RestObjectMapperResult entries, one per mapped object, for
 * content provider contract classes. A public mapFrom call clears the key cache, parses the body
 * with Jackson into a List or Map, and hands it to mapFromObjectToClass, which dispatches by type.
 * Lists and arrays map each element. Maps and objects unwrap a single-key container, read the
 * primary key, check the provider for an existing row, copy mapped elements into column values and
 * recurse into nested elements whose names have a registered class. Contract classes are reached
 * only by reflection, and registrations must be made before mapping.
 */
package com.lorrirex.android.io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorrirex.android.provider.GGUriMatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestObjectMapper {
    
    /**
     * Strings in element values that match this pattern become epoch milliseconds. The 'Z' is a
     * quoted literal, not a zone, so the static block below fixes the zone to GMT. The formatter
     * is static and shared by every mapper instance.
     */
    private static final SimpleDateFormat gDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    
    static {
        gDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Element name to contract class. It is used both to infer the class of a top-level single-key
     * container and to decide which nested elements are mapped recursively. Being a Hashtable, it
     * accepts no null keys or values.
     */
    private final Map<String, Class<?>> mElementToClassMappings;
    /**
     * Primary keys already in the provider, cached per contract class. Each mapFromString or
     * mapFromStream call starts with an empty cache, so it reflects the provider as it is when
     * that call first looks up a class.
     */
    private final Map<Class<?>, List<Integer>> mClassPkCache;
    
    public RestObjectMapper() {
        mElementToClassMappings = new Hashtable<String, Class<?>>();
        mClassPkCache = new Hashtable<Class<?>, List<Integer>>();
    }
    
    /**
     * A second registration for the same element name replaces the earlier class.
     */
    public void registerClassforElementName(Class<?> klass, String elementName) {
        mElementToClassMappings.put(elementName, klass);
    }
    
    public boolean hasMappings() {
        return mElementToClassMappings.size() != 0;
    }
    
    /**
     * Returns null for a null response; otherwise the body string goes through mapFromString,
     * which also returns null for an empty body.
     */
    public ArrayList<RestObjectMapperResult> mapFromResponse(RestResponse response, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> ops = null;
        if (response != null) {
            ops = mapFromString(response.getBodyAsString(), context);
        }
        return ops;
    }
    
    /**
     * Same as the one above, but the top-level class is taken from objectUri and its result
     * targets that URI instead of the collection URI.
     */
    public ArrayList<RestObjectMapperResult> mapFromResponse(RestResponse response, Uri objectUri, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> ops = null;
        if (response != null) {
            ops = mapFromString(response.getBodyAsString(), objectUri, context);
        }
        return ops;
    }

    public ArrayList<RestObjectMapperResult> mapFromString(String string, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> ops = null;
        if (string != null && string.length() > 0) {
            // Cleared before each mapping so provider keys are re-read once per class for this
            // body.
            mClassPkCache.clear();
            ops = mapFromObjectToClass(parseString(string), null, null, context);
        }
        return ops;
    }
    
    public ArrayList<RestObjectMapperResult> mapFromString(String string, Uri objectUri, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> ops = null;
        if (string != null && string.length() > 0) {
            mClassPkCache.clear();
            // The class from the URI applies only to the top-level object; nested and list
            // elements are mapped with their own registered class and no object URI.
            Class<?> klass = GGUriMatcher.getContractClass(objectUri);
            ops = mapFromObjectToClass(parseString(string), klass, objectUri, context);
        }
        return ops;
    }

    public ArrayList<RestObjectMapperResult> mapFromStream(InputStream stream, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> ops = null;
        // A null stream gives null without reading. The stream is fully consumed by parseStream
        // but left open for the caller.
        if (stream != null) {
            mClassPkCache.clear();
            ops = mapFromObjectToClass(parseStream(stream), null, null, context);
        }
        return ops;
    }
    
    public ArrayList<RestObjectMapperResult> mapFromStream(InputStream stream, Uri objectUri, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> ops = null;
        if (stream != null) {
            mClassPkCache.clear();
            Class<?> klass = GGUriMatcher.getContractClass(objectUri);
            ops = mapFromObjectToClass(parseStream(stream), klass, objectUri, context);
        }
        return ops;
    }

    /**
     * Jackson parsing yields List and Map values, org.json yields JSONObject and JSONArray; both
     * families are handled. A null input returns null, and any other non-null type, such as a bare
     * string or number, is rejected.
     */
    private ArrayList<RestObjectMapperResult> mapFromObjectToClass(Object json, Class<?> klass, Uri objectUri, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> list = null;
        if (json instanceof JSONObject) {
            list = mapFromJSONObject((JSONObject) json, klass, objectUri, context);
        } else if (json instanceof JSONArray) {
            list = mapFromJSONArray((JSONArray) json, klass, context);
        } else if (json instanceof List) {
            list = mapFromList((List) json, klass, context);
        } else if (json instanceof Map) {
            list = mapFromMap((Map) json, klass, objectUri, context);
        } else if (json != null) {
            throw new RestObjectMapperException("Parsed Object not a JSONObject/JSONArray: object="+json);
        }
        return list;
    }
    
    /**
     * Produces the results for one JSON object plus any nested registered elements, with the
     * nested results first and this object's result last.
     */
    private ArrayList<RestObjectMapperResult> mapFromJSONObject(JSONObject jsonObject, Class<?> klass, Uri objectUri, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> batch = new ArrayList<RestObjectMapperResult>();
        JSONObject innerObject = null;
        String containerElementName = null;
        Class<?> mappedClass = klass;
        // An object with exactly one key is treated as a wrapper: for {"widget": {...}} the name
        // "widget" selects the class and the inner object is mapped. A single value that is not an
        // object makes getJSONObject fail, which is rethrown.
        if (jsonObject.length() == 1) {
            try {
                containerElementName = (String) jsonObject.names().get(0);
                if (containerElementName == null) {
                    throw new RestObjectMapperException("Unable to find containerElementName for container JSONObject");
                }
                innerObject = jsonObject.getJSONObject(containerElementName);
            } catch (JSONException e) {
                throw new RestObjectMapperException(e.getMessage());
            }
        } else {
            innerObject = jsonObject;
        }
        // A class passed in by the caller wins over the container name. With no class and no
        // registered container name the mapping fails.
        if (mappedClass == null) {
            if (mElementToClassMappings.containsKey(containerElementName)) {
                mappedClass = mElementToClassMappings.get(containerElementName);
            } else {
                throw new RestObjectMapperException("Unable to infer class for mapping");
            }
        }
        // The contract class must expose public static no-argument methods returning the
        // element-to-column map and the primary-key element name.
        Map<String,String> elementToColumnMappings = (Map<String, String>) callStaticMethodOnClass("getElementToColumnMappings", mappedClass);
        String primaryKeyElement = (String) callStaticMethodOnClass("getPrimaryKeyElement", mappedClass);
        String primaryKeyValue = primaryKeyValueForJSONObject(primaryKeyElement, innerObject);
        RestObjectMapperResult result;
        // Without an object URI the result targets the collection URI, and gets an object URI only
        // when the key is already present in the provider. With an object URI from the caller no
        // provider lookup is made.
        if (objectUri == null) {
            Uri collectionUri = collectionUri(mappedClass);
            result = new RestObjectMapperResult(mappedClass, collectionUri, false, primaryKeyValue);
            if (objectExistsInProvider(collectionUri, elementToColumnMappings.get(primaryKeyElement), primaryKeyValue, mappedClass, context)) {
                result.setObjectUri(objectUri(mappedClass, primaryKeyValue));
            }
        } else {
            result = new RestObjectMapperResult(mappedClass, objectUri, true, primaryKeyValue);
        }
        // Elements that are neither mapped columns nor registered nested names are ignored.
        Iterator<?> elementIterator = innerObject.keys();
        while (elementIterator.hasNext()) {
            String elementName = (String) elementIterator.next();
            if (elementToColumnMappings.containsKey(elementName)) {
                Object elementValue;
                try {
                    elementValue = innerObject.get(elementName);
                } catch (JSONException e) {
                    throw new RestObjectMapperException(e.getMessage());
                }
                // JSON null values are skipped, so their columns are left out of the result rather
                // than set to null.
                if (elementValue != null && !elementValue.equals(JSONObject.NULL)) {
                    if (elementValue instanceof String) {
                        String stringValue = (String) elementValue;
                        // Strings "true" or "false" in any case become Boolean. Other strings get
                        // a date parse attempt; SimpleDateFormat.parse only needs the start of the
                        // string to match, and on failure the string is kept as is.
                        if (stringValue.equalsIgnoreCase(Boolean.TRUE.toString()) || stringValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
                            elementValue = Boolean.valueOf(stringValue);
                        } else {
                            try {
                                elementValue = Long.valueOf(gDateFormat.parse(stringValue).getTime());
                            } catch (ParseException e) {
                                // Do nothing
                            }
                        }
                    }
                    // The value is stored under the mapped column name, not the element name.
                    result.withValue(elementToColumnMappings.get(elementName), elementValue);
                }
            } else if (mElementToClassMappings.containsKey(elementName)) {
                Object nestedElementValue;
                try {
                    nestedElementValue = innerObject.get(elementName);
                } catch (JSONException e) {
                    throw new RestObjectMapperException(e.getMessage());
                }
                if (nestedElementValue != null && !nestedElementValue.equals(JSONObject.NULL)) {
                    // A nested object or array is mapped with the class registered for its element
                    // name and no object URI, so it gets its own provider existence check.
                    batch.addAll(mapFromObjectToClass(nestedElementValue, mElementToClassMappings.get(elementName), null, context));
                }
            }
        }
        // Added after the nested results, so the parent row always comes after the rows it
        // contains.
        batch.add(result);
        return batch;
    }
    
    /**
     * Each element is mapped with the same class, or inferred per element when klass is null, and
     * never with an object URI.
     */
    private ArrayList<RestObjectMapperResult> mapFromJSONArray(JSONArray jsonArray, Class<?> klass, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> batch = new ArrayList<RestObjectMapperResult>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object o = null;
            try {
                o = jsonArray.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            batch.addAll(mapFromObjectToClass(o, klass, null, context));
        }
        return batch;
    }
    
    /**
     * Jackson Map counterpart of mapFromJSONObject. It also accepts a single-key container holding
     * a list, and it skips the boolean string conversion because Jackson already yields Boolean
     * values.
     */
    private ArrayList<RestObjectMapperResult> mapFromMap(Map<String, Object> jsonMap, Class<?> klass, Uri objectUri, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> batch = new ArrayList<RestObjectMapperResult>();
        Map<String, Object> innerObject = null;
        String containerElementName = null;
        Class<?> mappedClass = klass;
        // A single-key map is a container whose value must be a map or a list; any other value
        // type fails the mapping.
        if (jsonMap.size() == 1) {
                containerElementName = (String) jsonMap.keySet().toArray()[0];
                if (containerElementName == null) {
                    throw new RestObjectMapperException("Unable to find containerElementName for container Map");
                }
                Object object = jsonMap.get(containerElementName);
                if (object instanceof Map<?,?>) {
                    innerObject = (Map) jsonMap.get(containerElementName);
                } else if (object instanceof List<?>) {
                    // Infer the mappedClass here and bow out of the flow.
                    if (mappedClass == null) {
                        if (mElementToClassMappings.containsKey(containerElementName)) {
                            mappedClass = mElementToClassMappings.get(containerElementName);
                        } else {
                            throw new RestObjectMapperException("Unable to infer class for mapping");
                        }
                    }
                    // A wrapped list returns at once: its elements are mapped one by one as maps,
                    // and objectUri is not applied to them.
                    batch.addAll(mapFromList((List) object, mappedClass, context));
                    return batch;
                } else {
                    throw new RestObjectMapperException("Value of containerElementName<"+containerElementName+"> is not an object or a list");
                }
        } else {
            // A map with several keys is the object itself, so containerElementName stays null and
            // the class must come from the caller.
            innerObject = jsonMap;
        }
        if (mappedClass == null) {
            if (mElementToClassMappings.containsKey(containerElementName)) {
                mappedClass = mElementToClassMappings.get(containerElementName);
            } else {
                throw new RestObjectMapperException("Unable to infer class for mapping for elementName<"+containerElementName+">");
            }
        }
        Map<String,String> elementToColumnMappings = (Map<String, String>) callStaticMethodOnClass("getElementToColumnMappings", mappedClass);
        String primaryKeyElement = (String) callStaticMethodOnClass("getPrimaryKeyElement", mappedClass);
        String primaryKeyValue = primaryKeyValueForMap(primaryKeyElement, innerObject);
        RestObjectMapperResult result;
        if (objectUri == null) {
            Uri collectionUri = collectionUri(mappedClass);
            result = new RestObjectMapperResult(mappedClass, collectionUri, false, primaryKeyValue);
            if (objectExistsInProvider(collectionUri, elementToColumnMappings.get(primaryKeyElement), primaryKeyValue, mappedClass, context)) {
                result.setObjectUri(objectUri(mappedClass, primaryKeyValue));
            }
        } else {
            result = new RestObjectMapperResult(mappedClass, objectUri, true, primaryKeyValue);
        }
        Iterator<?> elementIterator = innerObject.keySet().iterator();
        while (elementIterator.hasNext()) {
            String elementName = (String) elementIterator.next();
            if (elementToColumnMappings.containsKey(elementName)) {
                Object elementValue = innerObject.get(elementName);
                // Jackson gives null for a JSON null, so this check plays the role of the
                // JSONObject.NULL check.
                if (elementValue != null) {
                    if (elementValue instanceof String) {
                        try {
                            // Only the date conversion is tried here; numbers and booleans arrive
                            // already typed from Jackson.
                            elementValue = Long.valueOf(gDateFormat.parse((String) elementValue).getTime());
                        } catch (ParseException e) {
                            // Do nothing
                        }
                    }
                    result.withValue(elementToColumnMappings.get(elementName), elementValue);
                }
            } else if (mElementToClassMappings.containsKey(elementName)) {
                Object nestedElementValue = innerObject.get(elementName);
                if (nestedElementValue != null) {
                    batch.addAll(mapFromObjectToClass(nestedElementValue, mElementToClassMappings.get(elementName), null, context));
                }
            }
        }
        batch.add(result);
        return batch;
    }
    
    /**
     * Each element is expected to be a map and is mapped through the common dispatcher with the
     * same class.
     */
    private ArrayList<RestObjectMapperResult> mapFromList(List<Map<String, Object>> jsonList, Class<?> klass, Context context) throws RestObjectMapperException {
        ArrayList<RestObjectMapperResult> batch = new ArrayList<RestObjectMapperResult>();
        for (Map<String, Object> map : jsonList) {
            batch.addAll(mapFromObjectToClass(map, klass, null, context));
        }
        return batch;
    }

    /**
     * The whole stream is read into memory so it can be parsed twice. A read error is thrown as a
     * RestObjectMapperException. The stream is not closed here.
     */
    private Object parseStream(InputStream stream) throws RestObjectMapperException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        TypeReference<HashMap<String,Object>> mapTypeRef = new TypeReference<HashMap<String,Object>>() {};
        TypeReference<List<Object>> listTypeRef = new TypeReference<List<Object>>() {};
        HashMap<String,Object> jsonMap = null;
        List<Object> jsonList = null;
        Object object = null;
        // Buffer the stream so it can be parsed a second time as a Map.
        byte[] content;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            content = buffer.toByteArray();
        } catch (IOException e) {
            throw new RestObjectMapperException(e.getMessage());
        }
        try {
            // A JSON array parses as a List. An object fails this attempt and is retried as a Map.
            // Invalid JSON fails both and is thrown as a RestObjectMapperException; a body with no
            // content gives null.
            jsonList = mapper.readValue(content, listTypeRef);
            // If we made it this far, then we don't need to try the Map case.
        } catch (JsonParseException e) {
            
        } catch (JsonMappingException e) {
            
        } catch (IOException e) {
            
        }
        // A non-null list means the body was a JSON array; otherwise the buffered bytes are parsed
        // again as an object.
        object = jsonList;
        if (object == null) {
            try {
                jsonMap = mapper.readValue(content, mapTypeRef);
            } catch (JsonParseException e) {
                throw new RestObjectMapperException(e.getMessage());
            } catch (JsonMappingException e) {
                throw new RestObjectMapperException(e.getMessage());
            } catch (IOException e) {
                
            }
            object =  jsonMap;
        }
        return object;
    }
    
    /**
     * Same two-step parse as parseStream: a list is tried first and then a map. The string needs
     * no buffering because it can be read twice as is.
     */
    private Object parseString(String string) throws RestObjectMapperException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        TypeReference<HashMap<String,Object>> mapTypeRef = new TypeReference<HashMap<String,Object>>() {};
        TypeReference<List<Object>> listTypeRef = new TypeReference<List<Object>>() {};
        HashMap<String,Object> jsonMap = null;
        List<Object> jsonList = null;
        Object object = null;
        try {
            jsonList = mapper.readValue(string, listTypeRef);
            // If we made it this far, then we don't need to try the Map case.
        } catch (JsonParseException e) {
            
        } catch (JsonMappingException e) {
            
        } catch (IOException e) {
            
        }
        object = jsonList;
        if (object == null) {
            try {
                jsonMap = mapper.readValue(string, mapTypeRef);
            } catch (JsonParseException e) {
                throw new RestObjectMapperException(e.getMessage());
            } catch (JsonMappingException e) {
                throw new RestObjectMapperException(e.getMessage());
            } catch (IOException e) {
                
            }
            object =  jsonMap;
        }
        return object;
    }
    
    /**
     * Invokes a public static no-argument method by name; the receiver argument is ignored for
     * static methods. Any reflection failure is rethrown as RestObjectMapperException. It is
     * public so the seeder can use it.
     */
    public Object callStaticMethodOnClass(String methodName, Class<?> klass) throws RestObjectMapperException {
        try {
            return klass.getMethod(methodName, null).invoke(klass, null);
        } catch (NoSuchMethodException e) {
            throw new RestObjectMapperException("klass<"+klass.getSimpleName()+"> is missing method: "+methodName);
        } catch (SecurityException e) {
            throw new RestObjectMapperException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new RestObjectMapperException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RestObjectMapperException(e.getMessage());
        }
    }
    
    /**
     * The key must be readable as an int; otherwise the failure is reported as a missing key. The
     * int is returned as a decimal string, as the results and the provider lookup expect.
     */
    private String primaryKeyValueForJSONObject(String primaryKeyElement, JSONObject jsonObject) throws RestObjectMapperException {
        int i;
        try {
            i = jsonObject.getInt(primaryKeyElement);
        } catch (JSONException e) {
            throw new RestObjectMapperException("JSONObject is missing primaryKeyElement: "+primaryKeyElement);
        }
        return Integer.toString(i);
    }
    
    private String primaryKeyValueForMap(String primaryKeyElement, Map<String,Object> jsonMap) throws RestObjectMapperException {
        // The value must be a JSON integer within int range, so that Jackson stores it as an
        // Integer. Anything else is reported as a missing key.
        Object primaryKeyValue = jsonMap.get(primaryKeyElement);
        if (!(primaryKeyValue instanceof Integer)) {
            throw new RestObjectMapperException("Map is missing primaryKeyElement: "+primaryKeyElement);
        }
        return primaryKeyValue.toString();
    }
    
    /**
     * The method name drops the last character of the class's simple name: a class named Widgets
     * yields buildWidgetPkUri, which must take an int. The string key is parsed back to an Integer
     * and unboxed by invoke.
     */
    private Uri objectUri(Class<?> klass, String primaryKeyValue) throws RestObjectMapperException {
        String objectName = klass.getSimpleName().substring(0, klass.getSimpleName().length() - 1);
        String methodName = "build" + objectName + "PkUri";
        try {
            Method buildMethod = klass.getMethod(methodName, int.class);
            return (Uri) buildMethod.invoke(klass, Integer.valueOf(primaryKeyValue));
        } catch (NoSuchMethodException e) {
            throw new RestObjectMapperException("klass<"+klass.getSimpleName()+"> is missing method "+methodName);
        } catch (SecurityException e) {
            throw new RestObjectMapperException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new RestObjectMapperException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RestObjectMapperException(e.getMessage());
        }
    }
    
    /**
     * Reads the public static CONTENT_URI field; the argument to get is ignored for a static
     * field. It is protected so the seeder, in the same package, can reach it.
     */
    protected Uri collectionUri(Class<?> klass) throws RestObjectMapperException {
        try {
            return (Uri) klass.getField("CONTENT_URI").get(klass);
        } catch (NoSuchFieldException e) {
            throw new RestObjectMapperException("klass<"+klass.getSimpleName()+"> is missing field CONTENT_URI");
        } catch (SecurityException e) {
            throw new RestObjectMapperException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RestObjectMapperException(e.getMessage());
        }
    }
    
    /**
     * The first call for a class queries collectionUri + "/ids" once and caches every key. Later
     * calls for that class in the same mapping answer from the cache only. A null cursor caches an
     * empty list, so no object of that class is then found to exist.
     */
    private boolean objectExistsInProvider(Uri collectionUri, String primaryKeyColumn, String primaryKeyValue, Class<?> klass, Context context) throws RestObjectMapperException {
        boolean objectExists = false;
        // The key string was built from an int, so parsing it back gives the same value for
        // comparison with the cursor's integers.
        Integer primaryKey = Integer.parseInt(primaryKeyValue);
        List<Integer> pksForClass = mClassPkCache.get(klass);
        
        if (pksForClass != null) {
            objectExists = pksForClass.contains(primaryKey);
        } else {
            pksForClass = new ArrayList<Integer>();
            String[] projection = { primaryKeyColumn };
            // The projection holds only the key column, so column 0 of each row is the key.
            Cursor cursor = context.getContentResolver().query(collectionUri.buildUpon().appendPath("ids").build(), projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            Integer pk = Integer.valueOf(cursor.getInt(0));
                            // Every row is still added to the cache after a match, so the list
                            // holds all the keys for later lookups.
                            if (pk.equals(primaryKey)) {
                                objectExists = true;
                            }
                            pksForClass.add(pk);
                            
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            mClassPkCache.put(klass, pksForClass);
        }
        return objectExists;
    }
    
    /**
     * A non-static inner class, so each exception is tied to a mapper instance; outside code
     * catches it as RestObjectMapper.RestObjectMapperException.
     */
    public class RestObjectMapperException extends Exception {
        private static final long serialVersionUID = -8583165965166250002L;

        public RestObjectMapperException(String message) {
            super(message);
        }
        
    }
}
