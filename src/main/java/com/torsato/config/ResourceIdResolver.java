/*
 * Looks up Android resource IDs by name at run time rather than through compile-time R constants.
 * Each typed getter passes a fixed type string to getIdentifier for the calling context's package.
 * Styleable entries are instead read by reflection from the package's R.styleable class and cached
 * in a static map.
 */
package com.torsato.config;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;

public class ResourceIdResolver {
    private final static String TYPE_ANIM = "anim";
    private final static String TYPE_ATTR = "attr";
    private final static String TYPE_COLOR = "color";
    private final static String TYPE_STRING = "string";
    private final static String TYPE_DRAWABLE = "drawable";
    private final static String TYPE_DIMEN = "dimen";
    private final static String TYPE_ID = "id";
    private final static String TYPE_LAYOUT = "layout";
    private final static String TYPE_RAW = "raw";
    private final static String TYPE_STYLE = "style";
    private final static String TYPE_INTEGER = "integer";
    private final static String TYPE_STYLEABLE = "styleable";
    /**
     * Public and unsynchronized; maps each R.styleable field name to its value, an Integer index
     * or an int array, and is filled in bulk on the first miss.
     */
    public static HashMap<String, Object> resourceCache = new HashMap<String, Object>();

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers must treat
     * 0 as not found.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return getResourceId(context, name, TYPE_ANIM);
    }

    public static int getAttrId(Context context, String name) {
        return getResourceId(context, name, TYPE_ATTR);
    }

    public static int getColorId(Context context, String name) {
        return getResourceId(context, name, TYPE_COLOR);
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, name, TYPE_STRING);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, TYPE_DRAWABLE);
    }

    public static int getDimenId(Context context, String name) {
        return getResourceId(context, name, TYPE_DIMEN);
    }

    /**
     * The "id" type resolves IDs declared for views, for example with @+id in layouts.
     */
    public static int getViewId(Context context, String name) {
        return getResourceId(context, name, TYPE_ID);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, TYPE_LAYOUT);
    }

    public static int getRawId(Context context, String name) {
        return getResourceId(context, name, TYPE_RAW);
    }

    public static int getStyleId(Context context, String name) {
        return getResourceId(context, name, TYPE_STYLE);
    }

    public static int getIntegerId(Context context, String name) {
        return getResourceId(context, name, TYPE_INTEGER);
    }

    // Reads the app's R.styleable fields via reflection and caches every entry found
    private static Object findStyleableField(Context context, String name) {
        Object result = null;

        // A name cached with a null value falls through and triggers a fresh reflective scan.
        if (resourceCache.containsKey(name)) {
            result = resourceCache.get(name);

            if (result != null) {
                return result;
            }
        }

        String styleableClassName = TYPE_STYLEABLE;
        // R must live in the package returned by getPackageName; otherwise Class.forName throws
        // and null is returned.
        String rClassName = context.getPackageName() + ".R";

        try {
            Class<?> rClass = Class.forName(rClassName);
            Class<?>[] classes = rClass.getClasses();
            for (Class<?> subClass : classes) {
                String simpleName = subClass.getSimpleName();
                // Compares simple names, so only the nested class named styleable is scanned.
                if (simpleName.equals(styleableClassName)) {
                    Field[] fields = subClass.getFields();
                    for (Field field : fields) {
                        String fieldName = field.getName();
                        // Static fields are read with a null receiver; every field is cached, so
                        // later lookups of other names hit the cache.
                        resourceCache.put(fieldName, field.get(null));
                        if (fieldName.equals(name)) {
                            result = field.get(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure yields null, even if a match was found before the exception.
            result = null;
        }

        return result;
    }

    public static int getStyleableInt(Context context, String attrName) {
        // A name that refers to an int array makes this cast throw; a name that is not found gives
        // 0.
        Integer id = (Integer) findStyleableField(context, attrName);
        return id == null ? 0 : id;
    }

    public static int[] getStyleableArray(Context context, String attrName) {
        // Returns null when the name is not found, and the cast throws if the entry is an index
        // rather than an array.
        return (int[]) findStyleableField(context, attrName);
    }
}
