// Stand-in for LitePal's LitePalDB (org.litepal.guolindev:core is an Android library not served as a
// jar): names one database file that holds the tables of litepal.xml.
package org.litepal;

import org.litepal.parser.LitePalConfig;
import org.litepal.parser.LitePalParser;

public class LitePalDB {
    private final String dbName;
    private final LitePalConfig config;

    LitePalDB(String dbName, LitePalConfig config) {
        this.dbName = dbName;
        this.config = config;
    }

    /** A database named dbName with the version and mapped classes of litepal.xml. */
    public static LitePalDB fromDefault(String dbName) {
        return new LitePalDB(dbName, LitePalParser.parseLitePalConfiguration());
    }

    public String getDbName() {
        return dbName;
    }

    LitePalConfig getConfig() {
        return config;
    }
}
