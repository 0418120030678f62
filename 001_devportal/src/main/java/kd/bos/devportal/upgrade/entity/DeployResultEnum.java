package kd.bos.devportal.upgrade.entity;

/**
 * 部署结果状态
 */
public enum DeployResultEnum {
    SUCCESS("SUCCESS"), WARN("WARN"), FAIL("FAIL");

    private final String code;

    DeployResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
