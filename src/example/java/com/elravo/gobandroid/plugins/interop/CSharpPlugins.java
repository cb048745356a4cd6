/*
 * Parses a call line into a plugin name, a method name and a JSON argument array, then builds the
 * named target once and caches it. It looks by reflection for a public method whose name matches
 * and whose count of data parameters equals the argument count. Parameters come from the activity,
 * from printing proxies made by csharp, or from convert applied to the JSON arguments in order.
 * Any return value is printed through describe. When a builder returns a Class, methods are looked
 * up on that class rather than on java.lang.Class.
 */
package com.elravo.gobandroid.plugins.interop;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The plugins that C# builds itself, built as C# builds them (each once, on first use) and called
 * as C# calls them: "call plugin.Method", a tab, the JSON array of the arguments. A parameter that
 * is an Activity or a Context gets the main activity; one that is a callback interface (a task
 * completor, a listener) gets a C# stand-in that prints each call it receives; the others take the
 * JSON arguments in order.
 */
final class CSharpPlugins {
    private final Activity activity;
    /**
     * Maps each plugin name to how it is built; some entries return a Class instead of an
     * instance, for plugins whose methods are called on the class.
     */
    private final Map<String, Function<Activity, Object>> builders = new HashMap<>();
    /**
     * Holds each target after its first build, so later calls to the same plugin reuse the same
     * object.
     */
    private final Map<String, Object> built = new HashMap<>();

    CSharpPlugins(Activity activity) {
        this.activity = activity;
        builders.put("appsflyer", com.elravo.gobandroid.plugins.appsflyer.Plugin::new);
        builders.put("AppsFlyerLibProxy", a -> com.appsflyer.AppsFlyerLibProxy.class);
        builders.put("firebase", com.elravo.gobandroid.plugins.firebase.Plugin::new);
        builders.put("crashlytics", a -> new com.elravo.gobandroid.plugins.firebase.crashlytics.Plugin());
        builders.put("playcore", com.elravo.gobandroid.plugins.playcore.Plugin::new);
        builders.put("uai", com.elravo.gobandroid.plugins.uai.Plugin::new);
        builders.put("youtube", a -> com.elravo.plugins.youtube.External.class);
        builders.put("gps", com.elravo.gobandroid.plugins.gps.Plugin::new);
        builders.put("helpshift", com.elravo.gobandroid.plugins.helpshift.Plugin::new);
        builders.put("vk", com.elravo.gobandroid.plugins.vk.Plugin::new);
        builders.put("notifications", a -> com.elravo.localnotificationsplugin.NotificationHelper.class);
        builders.put("licence", a -> com.elravo.gobandroid.helpers.LicenseCheckHelper.class);
        builders.put("billing", a -> com.elravo.gobandroid.billing.Billing.RemoteApi.class);
        builders.put("device", a -> com.elravo.gobandroid.DeviceStatusCheck.class);
        builders.put("tamper", com.dortadex.GameGuardianDetect::new);
        builders.put("nearby", a -> com.elravo.gobandroid.helpers.GoogleNearbyHelper.getInstance());
        builders.put("units", a -> com.elravo.gobandroid.helpers.UnitsHelper.class);
        builders.put("support", a -> com.ralsanix.support.NativeActivity.class);
    }

    void call(String line) throws Exception {
        // Example: "vk.login\t[1]" gives name "vk", method "login" and arguments [1]; the last dot
        // divides them, so a plugin name may itself contain dots.
        String[] parts = line.split("\t", 2);
        int dot = parts[0].lastIndexOf('.');
        String name = parts[0].substring(0, dot).trim();
        String methodName = parts[0].substring(dot + 1).trim();
        // Without a tab the call has no arguments and matches only methods that have no data
        // parameters.
        JSONArray args = parts.length > 1 ? new JSONArray(parts[1]) : new JSONArray();
        if (!builders.containsKey(name)) {
            throw new IllegalArgumentException("No plugin " + name);
        }
        // Each builder receives the activity given to the constructor.
        Object target = built.computeIfAbsent(name, n -> builders.get(n).apply(activity));
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // The first method that getMethods returns with a matching name and data-parameter count
        // is used, so overloads with the same count are chosen by that order.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && dataParameters(method) == args.length()) {
                Object[] values = new Object[method.getParameterCount()];
                // next indexes only the JSON arguments, because Context and callback parameters
                // consume none of them.
                int next = 0;
                for (int i = 0; i < values.length; i++) {
                    Class<?> parameter = method.getParameterTypes()[i];
                    if (Context.class.isAssignableFrom(parameter)) {
                        values[i] = activity;
                    } else if (isCallback(parameter)) {
                        values[i] = csharp(parameter, name + "." + methodName);
                    } else {
                        values[i] = convert(parameter, args.get(next++));
                    }
                }
                // Static methods are invoked with a null receiver, which is what lets Class
                // targets run their static methods.
                Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returns " + describe(result));
                }
                return;
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + args.length() + " arguments on " + name);
    }

    /**
     * Only interfaces in com.elravo. packages count as callbacks; any other interface parameter is
     * treated as data.
     */
    private static boolean isCallback(Class<?> type) {
        return type.isInterface() && type.getName().startsWith("com.elravo.");
    }

    /**
     * Counts the parameters that convert fills from JSON, using the same two tests that call
     * applies when filling them, so the count and the filling stay in step.
     */
    private static int dataParameters(Method method) {
        int count = 0;
        for (Class<?> parameter : method.getParameterTypes()) {
            if (!Context.class.isAssignableFrom(parameter) && !isCallback(parameter)) {
                count++;
            }
        }
        return count;
    }

    private static Object csharp(Class<?> type, String call) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? "C# " + type.getSimpleName() : method.invoke(call, args);
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args != null ? args : new Object[0]) {
                shown.add(describe(arg));
            }
            System.out.println("  " + call + " -> " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            // Each callback call is only printed, and null is returned for every method.
            return null;
        });
    }

    /**
     * Example: a JSON 3 for a long parameter becomes 3L through Number, and JSON null gives null
     * for any type. Types not listed, String among them, receive the JSON value's text, so an
     * object argument arrives as its JSON string.
     */
    private static Object convert(Class<?> type, Object json) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        } else if (type == boolean.class) {
            return (Boolean) json;
        } else if (type == int.class) {
            return ((Number) json).intValue();
        } else if (type == long.class) {
            return ((Number) json).longValue();
        } else if (type == double.class) {
            return ((Number) json).doubleValue();
        } else if (type == String[].class) {
            JSONArray array = (JSONArray) json;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        } else if (Map.class.isAssignableFrom(type)) {
            JSONObject object = (JSONObject) json;
            HashMap<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Map values stay as org.json values, so nested objects remain JSONObject and
                // nested arrays remain JSONArray.
                map.put(key, object.get(key));
            }
            return map;
        } else if (Throwable.class.isAssignableFrom(type)) {
            // A throwable parameter gets a plain Exception whose message is the JSON text.
            return new Exception(json.toString());
        }
        return json.toString();
    }

    /**
     * Renders values for the printed log: simple values as text, arrays element by element, and
     * objects of com.elravo. classes as their simple name followed by their public instance
     * fields, each described recursively.
     */
    static String describe(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
            return String.valueOf(value);
        } else if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(describe(Array.get(value, i)));
            }
            return items.toString();
        } else if (value.getClass().getName().startsWith("com.elravo.")) {
            List<String> fields = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Field field : value.getClass().getFields()) {
                // A field name already seen is skipped, so a public field hidden by another of the
                // same name is shown once.
                if (!Modifier.isStatic(field.getModifiers()) && !names.contains(field.getName())) {
                    names.add(field.getName());
                    try {
                        fields.add(field.getName() + "=" + describe(field.get(value)));
                    } catch (IllegalAccessException e) {
                        fields.add(field.getName() + "=?");
                    }
                }
            }
            return value.getClass().getSimpleName() + fields;
        }
        return value.toString();
    }
}
