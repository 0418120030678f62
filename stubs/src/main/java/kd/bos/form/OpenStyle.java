/* Stand-in of the platform host: the style a form is opened in (nothing of it is shown here). */
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    public void setTargetKey(String targetKey) {
    }
}
