/*
 * Result node of a deployment tree whose status rises only through the message methods: SUCCESS by
 * default, WARN on a warning and FAIL on an error. A later warning never lowers FAIL. Child nodes
 * are kept in order, and adding one leaves this node's result unchanged.
 */
package kd.bos.devportal.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个补丁、元数据补丁包或文件的部署结果：状态、顺序、提示信息和下级的部署结果
 */
public class DeployResultInfo {
    private String fileName;
    private String result = DeployResultEnum.SUCCESS.getCode();
    /**
     * Stays 0 until setSeq is called.
     */
    private int seq;
    /**
     * Both lists are handed out as-is by their getters, so callers can add to them directly
     * without changing result.
     */
    private final List<String> messages = new ArrayList<>();
    private final List<DeployResultInfo> subDeployResultInfoList = new ArrayList<>();

    public DeployResultInfo() {
    }

    public DeployResultInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** 记录错误信息，结果为失败 */
    public void addErrorMsg(String msg) {
        messages.add(msg);
        result = DeployResultEnum.FAIL.getCode();
    }

    /** 记录警告信息，未失败时结果为警告 */
    public void addWarnMsg(String msg) {
        messages.add(msg);
        if (!DeployResultEnum.FAIL.getCode().equals(result)) {
            result = DeployResultEnum.WARN.getCode();
        }
    }

    /** 记录提示信息，结果不变 */
    public void addInfo(String msg) {
        messages.add(msg);
    }

    public List<DeployResultInfo> getSubDeployResultInfoList() {
        return subDeployResultInfoList;
    }

    public void addSubDeployResultInfo(DeployResultInfo subDeployResultInfo) {
        subDeployResultInfoList.add(subDeployResultInfo);
    }
}
