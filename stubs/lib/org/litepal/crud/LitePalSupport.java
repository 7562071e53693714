// Stand-in for LitePal's LitePalSupport (see org.litepal.LitePal): a model saves and updates its
// own row; baseObjId is the row's id once saved or loaded.
package org.litepal.crud;

import android.content.ContentValues;
import org.litepal.LitePal;

public class LitePalSupport {
    protected long baseObjId;
    final java.util.Set<String> fieldsToSetToDefault = new java.util.HashSet<>();

    /** Makes update write this field's default value too, which it otherwise skips as unchanged. */
    public void setToDefault(String fieldName) {
        fieldsToSetToDefault.add(fieldName);
    }

    /** Inserts the model, or rewrites its whole row once it has one; false when the database refuses. */
    public boolean save() {
        try {
            ContentValues values = Mapping.values(this, false);
            String table = Mapping.table(getClass());
            if (baseObjId > 0) {
                LitePal.getDatabase().update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)});
            } else {
                Mapping.setId(this, LitePal.getDatabase().insertOrThrow(table, null, values));
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Writes into row id only the fields whose values differ from a new model's; returns the rows changed. */
    public int update(long id) {
        return updateAll("id = ?", String.valueOf(id));
    }

    /** As update(id), for every row the conditions match (the first is the where clause, the rest its arguments). */
    public int updateAll(String... conditions) {
        ContentValues values = Mapping.values(this, true);
        if (values.size() == 0) return 0;
        return LitePal.getDatabase().update(Mapping.table(getClass()), values, Mapping.clause(conditions), Mapping.args(conditions));
    }
}
