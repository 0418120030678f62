/* Stand-in of the platform host: the size of a shown form (nothing of it is shown here). */
package kd.bos.form;

public class StyleCss {
    public void setHeight(String height) {
    }

    public void setWidth(String width) {
    }
}
