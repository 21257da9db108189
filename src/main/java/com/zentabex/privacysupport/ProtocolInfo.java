package com.zentabex.privacysupport;

/**
 * One document linked from the first-run dialog: its display name and the key that
 * ProtocolResult.obtain takes to open it.
 */
public class ProtocolInfo {

    private final String name;
    private final String type;

    private ProtocolInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static ProtocolInfo obtainUser() {
        return new ProtocolInfo("用户协议", "user");
    }

    public static ProtocolInfo obtainPolicy() {
        return new ProtocolInfo("隐私政策", "policy");
    }

    public static ProtocolInfo obtainThirdSDK() {
        return new ProtocolInfo("第三方信息共享清单", "third");
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
