// Stands in for Firebase Database's CustomClassMapper (firebase-database is not served): data classes to plain values and back.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As Firebase: a class's properties are its public getters (getX/isX -> x) and public fields;
 * written from getters (else fields), read through setters (else fields, private ones too).
 */
final class CustomClassMapper {

    private static final Map<Class<?>, BeanMapper<?>> mappers = new ConcurrentHashMap<>();

    private CustomClassMapper() {
    }

    static Object convertToPlainJavaTypes(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Double) {
            return value;
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put((String) entry.getKey(), convertToPlainJavaTypes(entry.getValue()));
            }
            return result;
        } else if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(convertToPlainJavaTypes(item));
            }
            return result;
        }
        @SuppressWarnings("unchecked")
        BeanMapper<Object> mapper = (BeanMapper<Object>) mapper(value.getClass());
        return mapper.serialize(value);
    }

    @SuppressWarnings("unchecked")
    static <T> T convertToCustomClass(Object value, Class<T> clazz) {
        return (T) deserializeToType(value, clazz);
    }

    private static Object deserializeToType(Object value, Type type) {
        if (value == null) {
            return null;
        } else if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (List.class.isAssignableFrom(raw) && value instanceof List) {
                List<Object> result = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    result.add(deserializeToType(item, arguments[0]));
                }
                return result;
            } else if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    result.put((String) entry.getKey(), deserializeToType(entry.getValue(), arguments[1]));
                }
                return result;
            }
        } else if (type == Object.class || type == String.class && value instanceof String
                || (type == Boolean.class || type == boolean.class) && value instanceof Boolean) {
            return value;
        } else if (value instanceof Number) {
            Number number = (Number) value;
            // Unlike Firebase, which throws when a long or double falls outside the 32-bit range,
            // this stub narrows with intValue, so such values wrap or are cut without any error.
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
        } else if (value instanceof Map && type instanceof Class && ((Class<?>) type).getTypeParameters().length == 0) {
            return mapper((Class<?>) type).deserialize((Map<?, ?>) value);
        }
        // Firebase turns a string into an enum constant by name, but here an enum target has no
        // branch and ends in this exception, which is an IllegalArgumentException rather than
        // Firebase's DatabaseException.
        throw new IllegalArgumentException("Can't convert object of type " + value.getClass().getName() + " to type " + type);
    }

    @SuppressWarnings("unchecked")
    private static <T> BeanMapper<T> mapper(Class<T> clazz) {
        BeanMapper<?> mapper = mappers.get(clazz);
        if (mapper == null) {
            mapper = new BeanMapper<>(clazz);
            mappers.put(clazz, mapper);
        }
        return (BeanMapper<T>) mapper;
    }

    private static String propertyName(Method method) {
        String name = method.getName();
        String stripped = name.substring(name.startsWith("is") ? 2 : 3);
        // the first word (or upper-case prefix) to lower case
        char[] chars = stripped.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static class BeanMapper<T> {

        private final Class<T> clazz;
        private final Constructor<T> constructor;
        // lower-case name -> property name
        private final Map<String, String> properties = new HashMap<>();
        private final Map<String, Method> getters = new HashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();

        BeanMapper(Class<T> clazz) {
            this.clazz = clazz;
            Constructor<T> noArgs;
            try {
                noArgs = clazz.getDeclaredConstructor();
                noArgs.setAccessible(true);
            } catch (NoSuchMethodException e) {
                noArgs = null;
            }
            constructor = noArgs;

            // Properties come only from method and field names here: unlike Firebase, this stub
            // ignores @Exclude and @PropertyName, so an excluded getter is still written and a
            // renamed property keeps its Java name.
            for (Method method : clazz.getMethods()) {
                String name = method.getName();
                if ((name.startsWith("get") || name.startsWith("is")) && !name.equals("getClass")
                        && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() != void.class
                        && method.getParameterTypes().length == 0 && !method.isBridge()) {
                    String property = propertyName(method);
                    addProperty(property);
                    getters.put(property, method);
                }
            }
            for (Field field : clazz.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    addProperty(field.getName());
                }
            }
            for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (method.getName().startsWith("set") && !Modifier.isStatic(method.getModifiers())
                            && method.getReturnType() == void.class && method.getParameterTypes().length == 1) {
                        String property = propertyName(method);
                        if (property.equals(properties.get(property.toLowerCase(Locale.US))) && !setters.containsKey(property)) {
                            method.setAccessible(true);
                            setters.put(property, method);
                        }
                    }
                }
                for (Field field : current.getDeclaredFields()) {
                    String property = field.getName();
                    if (properties.containsKey(property.toLowerCase(Locale.US)) && !fields.containsKey(property)
                            && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.put(property, field);
                    }
                }
            }
            if (properties.isEmpty()) {
                throw new IllegalArgumentException("No properties to serialize found on class " + clazz.getName());
            }
        }

        private void addProperty(String property) {
            String old = properties.put(property.toLowerCase(Locale.US), property);
            if (old != null && !old.equals(property)) {
                throw new IllegalArgumentException("Found two getters or fields with conflicting case sensitivity for property: " + property.toLowerCase(Locale.US));
            }
        }

        Map<String, Object> serialize(T object) {
            Map<String, Object> result = new HashMap<>();
            try {
                for (String property : properties.values()) {
                    Object value = getters.containsKey(property)
                            ? getters.get(property).invoke(object) : fields.get(property).get(object);
                    result.put(property, convertToPlainJavaTypes(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return result;
        }

        T deserialize(Map<?, ?> values) {
            if (constructor == null) {
                throw new IllegalArgumentException("Class " + clazz.getName() + " does not define a no-argument constructor.");
            }
            try {
                T instance = constructor.newInstance();
                for (Map.Entry<?, ?> entry : values.entrySet()) {
                    String property = (String) entry.getKey();
                    if (setters.containsKey(property)) {
                        Method setter = setters.get(property);
                        setter.invoke(instance, deserializeToType(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (fields.containsKey(property)) {
                        Field field = fields.get(property);
                        field.set(instance, deserializeToType(entry.getValue(), field.getGenericType()));
                    } else if (!clazz.isAnnotationPresent(IgnoreExtraProperties.class)) {
                        Log.w("Firebase", "No setter/field for " + property + " found on class " + clazz.getName());
                    }
                }
                return instance;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
