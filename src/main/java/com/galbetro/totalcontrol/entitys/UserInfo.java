/*
 * Holds login details for one user with no checks on any field. Extending LitePalSupport lets
 * LitePal store and load it as a database row, and Serializable lets the whole object go through
 * Java serialization. toString prints every field.
 */
package com.galbetro.totalcontrol.entitys;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/**
 * 用户登录信息
 */
public class UserInfo extends LitePalSupport implements Serializable {

    private String code;

    private String userName;

    /**
     * Kept as one string, and toString prints it in full, so a large encoded image makes log lines
     * long.
     */
    private String headBase64;

    /**
     * Boxed Integer, so it stays null until set, unlike teacherId and schoolId, which start at 0
     * and cannot show that they were never assigned.
     */
    private Integer deviceType;

    private String telephone;

    private String userIconPath;

    private int teacherId;

    private String roleName;

    private int schoolId;

    private String IPAddress;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHeadBase64() {
        return headBase64;
    }

    public void setHeadBase64(String headBase64) {
        this.headBase64 = headBase64;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getUserIconPath() {
        return userIconPath;
    }

    public void setUserIconPath(String userIconPath) {
        this.userIconPath = userIconPath;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    /**
     * Entries are joined by hand, so a field added to the class must also be added here to appear
     * in the output.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "code='" + code + '\'' +
                "userName='" + userName + '\'' +
                ", headBase64=" + headBase64 +
                ", deviceType=" + deviceType +
                ", telephone=" + telephone +
                ", userIconPath=" + userIconPath +
                ", teacherId=" + teacherId +
                ", roleName=" + roleName +
                ", schoolId=" + schoolId +
                ", IPAddress=" + IPAddress +
                '}';
    }
}
