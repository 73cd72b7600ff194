/*
 * Immutable holder of a player's role and server. Every field is a string, the level included, and
 * any of them may be null. ActiveCodeManager.reportOnline reads it and sends "" for every role
 * field when no role is given.
 */
package com.torsato.bean;

/**
 * 游戏角色信息.
 */
public class RoleInfo {
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;

    public RoleInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }
}
