package kd.bos.newdevportal.app.my;

/**
 * 页面类型：0 业务对象 1 页面 2 报表 3 参数 5 布局
 */
public enum PageType {

    EntityObject("0"),

    Page("1");

    private final String value;

    PageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
