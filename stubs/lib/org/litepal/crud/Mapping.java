// Part of the LitePal stand-in (see org.litepal.LitePal): maps a model class to its table. The
// table is the class's simple name; each field of a supported type, up to LitePalSupport, is a
// column of the same name; a field named id is the primary key.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only fields of the types sqlType knows become columns, and this stub keeps no associations
 * between models, which LitePal maps.
 */
public final class Mapping {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private Mapping() {}

    public static String table(Class<?> type) {
        return type.getSimpleName().toLowerCase(Locale.ROOT);
    }

    public static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    public static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class
                || type == Date.class) return "INTEGER";
        return null;
    }

    private static boolean isId(Field field) {
        return field.getName().equalsIgnoreCase("id");
    }

    /** The column fields of type, the declared id field included. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = t; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // A field of any other type, such as byte[] or another model class, is skipped
                    // without error and gets no column, unlike LitePal, which stores byte arrays
                    // as BLOB columns.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    /**
     * Because of IF NOT EXISTS, an existing table stays as it is, so a field added to a model
     * later gets no column, unlike LitePal, which adds columns when the version in litepal.xml
     * rises.
     */
    public static String createTable(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(type)) {
            if (!isId(f)) sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
        }
        return sql.append(')').toString();
    }

    /** The model's column values; with onlyChanged, only those that differ from a new model's. */
    static ContentValues values(LitePalSupport model, boolean onlyChanged) {
        try {
            Object fresh = onlyChanged ? model.getClass().getDeclaredConstructor().newInstance() : null;
            ContentValues values = new ContentValues();
            for (Field f : fields(model.getClass())) {
                if (isId(f)) continue;
                Object value = f.get(model);
                if (fresh != null && !model.fieldsToSetToDefault.contains(f.getName()) && java.util.Objects.equals(value, f.get(fresh))) continue;
                String name = f.getName();
                if (value == null) values.putNull(name);
                else if (value instanceof String) values.put(name, (String) value);
                else if (value instanceof Boolean) values.put(name, (Boolean) value);
                else if (value instanceof Date) values.put(name, ((Date) value).getTime());
                else if (value instanceof Float || value instanceof Double) values.put(name, ((Number) value).doubleValue());
                else values.put(name, ((Number) value).longValue());
            }
            return values;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setId(LitePalSupport model, long id) {
        model.baseObjId = id;
        try {
            for (Field f : fields(model.getClass())) {
                if (isId(f)) f.set(model, f.getType() == int.class || f.getType() == Integer.class ? (Object) (int) id : (Object) id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The model the cursor's current row holds. */
    public static <T> T read(Cursor cursor, Class<T> type) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            for (Field f : fields(type)) {
                int i = cursor.getColumnIndex(isId(f) ? "id" : f.getName());
                if (i < 0 || cursor.isNull(i)) continue;
                Class<?> t = f.getType();
                Object value;
                if (t == String.class) value = cursor.getString(i);
                else if (t == int.class || t == Integer.class) value = cursor.getInt(i);
                else if (t == long.class || t == Long.class) value = cursor.getLong(i);
                else if (t == short.class || t == Short.class) value = cursor.getShort(i);
                else if (t == boolean.class || t == Boolean.class) value = cursor.getInt(i) != 0;
                else if (t == float.class || t == Float.class) value = cursor.getFloat(i);
                else if (t == double.class || t == Double.class) value = cursor.getDouble(i);
                else value = new Date(cursor.getLong(i));
                f.set(model, value);
            }
            if (model instanceof LitePalSupport) {
                ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
