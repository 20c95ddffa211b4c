/*
 * Wraps Android calls whose availability varies by device or API level: detecting a Glass class,
 * setting the camera preview orientation, choosing a focus mode, and invoking methods by
 * reflection only when the SDK level allows it. The reflective path builds "SimpleName::method"
 * keys for the target's class, its directly declared interfaces and its superclasses. It checks
 * those keys against a static table of minimum SDK levels, then looks up the method and invokes
 * it. Keys absent from the table count as available. Reflection failures are logged and swallowed
 * rather than thrown.
 */
package com.evvivo.common.compatibility;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiCompat {

    /**
     * Maps "SimpleName::method" keys to the minimum Build.VERSION.SDK_INT the call needs; it is
     * filled once during class initialisation.
     */
    private static final Map<String, Integer> apiLevels = createApiLevels();

    private static Map<String, Integer> createApiLevels() {
        Map<String, Integer> ret = new HashMap<String, Integer>();
        // This is the only entry, so only calls on a class, interface or superclass with the
        // simple name WebSettings are ever gated (below 17 they are skipped).
        ret.put("WebSettings::setMediaPlaybackRequiresUserGesture", 17);
        return ret;
    }

    /**
     * Probes for the Glass class by loading it, so the answer depends only on what is on the
     * classpath.
     */
    public static boolean isGlassAvailable() {
        try {
            Class.forName("com.google.android.glass.app.Card");
            return true;    // supposed to be Android Glass
        } catch (ClassNotFoundException e) {
            return false;   // <-- for all other devices
        }
    }

    /**
     * Combines the sensor's mounting angle with the display rotation. For the back camera with
     * sensor 90, display 0 gives (90 - 0 + 360) % 360 = 90 and display 270 gives (90 - 270 + 360)
     * % 360 = 180.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = info.orientation;

        int degrees = 0;
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // An unknown rotation leaves degrees at 0, so the preview is set as if the display
            // were unrotated.
            default:
                Log.w("Architect", "Don't know how to handle orientation " + displayRotation);
                break;
        }

        int result;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so the display rotation is added and the sum
            // mirrored back, e.g. sensor 270 and display 90 give (360 - 0) % 360 = 0.
            result = (360 - (rotation + degrees) % 360) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo when degrees exceeds the
            // sensor angle.
            result = (rotation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Prefers continuous video focus, falls back to auto, and leaves the mode unchanged if neither
     * is supported. The change only reaches the camera once these parameters are passed back to
     * it.
     */
    public static void setAutoFocusMode(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Returns at the first key found in the table, in buildMethodKeys order: concrete class, then
     * its interfaces, then superclasses.
     */
    private static boolean isApiAvailable(String api[]) {
        for (String apiLevel : api) {
            if (apiLevels.containsKey(apiLevel)) {
                Integer minApi = apiLevels.get(apiLevel);
                return android.os.Build.VERSION.SDK_INT >= minApi;
            }
        }

        // No key matched, so the call is allowed.
        Log.w("CapsuleAPI", "Method " + api + " not found, return TRUE, please check the API level table.");
        return true;
    }

    /*
     *  <T> make it use automatically boxed objects as method results and primitives
     *  do not work
     */
    public static <T> T invokeMethod(Object target, String method, Object... params) {
        String methodKeys[] = buildMethodKeys(target, method);
        if (isApiAvailable(methodKeys)) {
            // Parameter types are taken from the runtime classes of the arguments, so wrapper
            // types are looked up as they are.
            Class<?>[] paramTypes = new Class<?>[params.length];
            List<Class<?>> paramTypeList = new ArrayList<Class<?>>();
            for (Object param : params) {
                paramTypeList.add(param.getClass());
            }
            paramTypes = paramTypeList.toArray(paramTypes);
            try {
                Class<?> clazz = target.getClass();
                Method m = clazz.getMethod(method, paramTypes);
                @SuppressWarnings("unchecked")
                T t = (T)m.invoke(target, params);
                return t;

            } catch (Exception e) {
                Log.w("CapsuleAPI", "could not invoke method " + method + " of class " + target.getClass().getCanonicalName());
                return null;
            }
        } else {
            Log.i("CapsuleAPI", "Method " + methodKeys[0] + " not available in this android version");
            return null;
        }
    }

    /**
     * For a target of class X extends WebSettings implementing I, the result is ["X::m", "I::m",
     * "WebSettings::m"]. Interfaces declared only on superclasses are not included.
     */
    private static String[] buildMethodKeys(Object target, String method) {
        List<String> keys = new ArrayList<String>();
        keys.add(target.getClass().getSimpleName() + "::" + method);
        for (Class<?> iface : target.getClass().getInterfaces()) {
            keys.add(iface.getSimpleName() + "::" + method);
        }
        Class<?> clazz = target.getClass().getSuperclass();
        // The walk stops before Object, so Object's methods never get keys.
        while (clazz != null && !clazz.equals(Object.class)) {
            keys.add(clazz.getSimpleName() + "::" + method);
            clazz = clazz.getSuperclass();
        }
        return keys.toArray(new String[keys.size()]);
    }

    public static void invokeVoidMethod(Object target, String method, Object... params) {
        String methodKeys[] = buildMethodKeys(target, method);
        if (isApiAvailable(methodKeys)) {
            List<Class<?>> paramTypeList = new ArrayList<Class<?>>();
            for (Object param : params) {
                // Unlike invokeMethod, wrapper classes are mapped to primitives, so a Boolean
                // argument matches a method declared with boolean. Method.invoke unboxes the
                // argument when calling.
                paramTypeList.add(unboxClass(param.getClass()));
            }

            try {
                Class<?> clazz = target.getClass();
                Method m = clazz.getMethod(method, paramTypeList.toArray(new Class<?>[paramTypeList.size()]));
                m.invoke(target, params);
            } catch (Exception e) {
                Log.w("CapsuleAPI", "could not invoke method " + method + " of class " + target.getClass().getCanonicalName());
            }
        } else {
            Log.i("CapsuleAPI", "Method " + methodKeys[0] + " not available in this android version");
        }
    }

    /**
     * Maps each of the eight primitive wrapper classes to its primitive class; any other class is
     * returned unchanged.
     */
    private static Class<?> unboxClass(Class<? extends Object> clazz) {
        if (clazz == Boolean.class) {
            return boolean.class;
        } else if (clazz == Byte.class) {
            return byte.class;
        } else if (clazz == Character.class) {
            return char.class;
        } else if (clazz == Double.class) {
            return double.class;
        } else if (clazz == Float.class) {
            return float.class;
        } else if (clazz == Integer.class) {
            return int.class;
        } else if (clazz == Long.class) {
            return long.class;
        } else if (clazz == Short.class) {
            return short.class;
        } else {
            return clazz;
        }
    }

}
