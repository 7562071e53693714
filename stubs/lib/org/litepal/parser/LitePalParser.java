// Stand-in for LitePal's LitePalParser (see org.litepal.LitePal): reads assets/litepal.xml, e.g.
// <litepal><dbname value="app"/><version value="1"/><list><mapping class="a.B"/></list></litepal>.
package org.litepal.parser;

import android.util.Xml;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.litepal.LitePal;
import org.xmlpull.v1.XmlPullParser;

public class LitePalParser {
    public static LitePalConfig parseLitePalConfiguration() {
        String dbName = null;
        int version = 1;
        List<String> classNames = new ArrayList<>();
        try (InputStream in = LitePal.getContext().getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                switch (parser.getName()) {
                    case "dbname": dbName = parser.getAttributeValue(null, "value"); break;
                    case "version": version = Integer.parseInt(parser.getAttributeValue(null, "value")); break;
                    case "mapping": classNames.add(parser.getAttributeValue(null, "class")); break;
                    // Tags other than these three, such as cases or storage, are ignored, unlike
                    // LitePal, which reads them.
                    default: break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("can not parse assets/litepal.xml", e);
        }
        if (dbName == null || dbName.isEmpty()) throw new IllegalStateException("litepal.xml names no dbname");
        return new LitePalConfig(dbName, version, classNames);
    }
}
