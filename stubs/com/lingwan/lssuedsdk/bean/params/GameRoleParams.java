/* Stand-in for the publisher SDK's role report bean, which is not rebuilt here: it keeps what its setters get. */
package com.lingwan.lssuedsdk.bean.params;

public class GameRoleParams {
    private int reportType;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String roleVipLevel;
    private String roleUnionName;
    private String serverId;
    private String serverName;
    private String serverCreatedTime;
    private int roleBalance;
    private int total_recharge;
    private long roleCreateTime;
    private long roleUpLevelTime;

    public int getReportType() { return reportType; }
    public String getRoleId() { return roleId; }
    public String getRoleVipLevel() { return roleVipLevel; }
    public int getRoleBalance() { return roleBalance; }
    public long getRoleCreateTime() { return roleCreateTime; }
    public long getRoleUpLevelTime() { return roleUpLevelTime; }

    public void setReportType(int reportType) { this.reportType = reportType; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
    public void setRoleVipLevel(String roleVipLevel) { this.roleVipLevel = roleVipLevel; }
    public void setRoleUnionName(String roleUnionName) { this.roleUnionName = roleUnionName; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setServerCreatedTime(String serverCreatedTime) { this.serverCreatedTime = serverCreatedTime; }
    public void setRoleBalance(int roleBalance) { this.roleBalance = roleBalance; }
    public void setTotal_recharge(int total_recharge) { this.total_recharge = total_recharge; }
    public void setRoleCreateTime(long roleCreateTime) { this.roleCreateTime = roleCreateTime; }
    public void setRoleUpLevelTime(long roleUpLevelTime) { this.roleUpLevelTime = roleUpLevelTime; }
}
