/* Stand-in of the platform host: the designer's property editing; it knows which sub-designer is open. */
package kd.bos.designer;

import kd.bos.form.IFormView;

public class PropertyEditHelper {
    private static String subDesignerName;

    public String getSubDesignerName(IFormView view) {
        return subDesignerName;
    }

    /** Host side: the sub-designer open in the designer (e.g. ListMeta), or null. */
    public static void setSubDesignerName(String name) {
        subDesignerName = name;
    }
}
