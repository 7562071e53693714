// Stand-in for LitePal's FluentQuery (see org.litepal.LitePal): a where clause with its arguments,
// an optional order and limit, run against one model's table.
package org.litepal;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.List;
import org.litepal.crud.Mapping;

public class FluentQuery {
    private final String[] conditions;
    private String order;
    private String limit;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** An SQL order-by, e.g. "timestamp desc, id desc". */
    public FluentQuery order(String column) {
        order = column;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = LitePal.getDatabase().query(Mapping.table(modelClass), null,
                Mapping.clause(conditions), Mapping.args(conditions), null, null, order, limit)) {
            while (cursor.moveToNext()) list.add(Mapping.read(cursor, modelClass));
        }
        return list;
    }

    /** The first row found, or null. */
    public <T> T findFirst(Class<T> modelClass) {
        limit = "1";
        List<T> list = find(modelClass);
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(Class<?> modelClass) {
        String clause = Mapping.clause(conditions);
        String sql = "SELECT COUNT(*) FROM " + Mapping.table(modelClass) + (clause == null ? "" : " WHERE " + clause);
        try (Cursor cursor = LitePal.getDatabase().rawQuery(sql, Mapping.args(conditions))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
