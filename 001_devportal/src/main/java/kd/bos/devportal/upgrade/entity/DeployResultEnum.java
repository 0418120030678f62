/*
 * Deploy outcome states; getCode returns the constant name, such as "WARN".
 */
package kd.bos.devportal.upgrade.entity;

/**
 * 部署结果状态
 */
public enum DeployResultEnum {
    SUCCESS, WARN, FAIL;

    public String getCode() {
        return name();
    }
}
