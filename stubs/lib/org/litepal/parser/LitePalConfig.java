// Stand-in for LitePal's LitePalConfig (see org.litepal.LitePal): what assets/litepal.xml says.
package org.litepal.parser;

import java.util.List;

/**
 * Read-only here, with no cases or storage settings, unlike LitePal's.
 */
public class LitePalConfig {
    private final String dbName;
    private final int version;
    private final List<String> classNames;

    LitePalConfig(String dbName, int version, List<String> classNames) {
        this.dbName = dbName;
        this.version = version;
        this.classNames = classNames;
    }

    public String getDbName() {
        return dbName;
    }

    public int getVersion() {
        return version;
    }

    public List<String> getClassNames() {
        return classNames;
    }
}
