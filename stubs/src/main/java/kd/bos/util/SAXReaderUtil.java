/* Stand-in of the platform host: reads XML text, through dom4j. */
package kd.bos.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class SAXReaderUtil {
    public static Document parseText(String xml) {
        try {
            return DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("not XML: " + e.getMessage(), e);
        }
    }
}
