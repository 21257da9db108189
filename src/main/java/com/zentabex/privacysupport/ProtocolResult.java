/*
 * Builds fixed agreement documents for display. obtain maps a type key to one of four private
 * factories. Each factory fills a new ProtocolResult with a name, an HTML body and the opened
 * flag, and the user and policy factories also set a URL. Only the "first" result carries a list
 * of ProtocolInfo entries, built by ProtocolInfo's own factories; the other three leave that list
 * null. Every call creates fresh objects, so results share no state.
 */
package com.zentabex.privacysupport;

import java.util.ArrayList;
import java.util.List;

public class ProtocolResult {

    private String name;
    private String content;
    private String url;
    /**
     * Every factory in this file sets this to true; nothing here reads it or sets it false.
     */
    private boolean opened;

    /**
     * Filled only by obtainFirst and null for the other three types, so callers must check it
     * before iterating.
     */
    private List<ProtocolInfo> protocolList;

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public String getContent() {
        return content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ProtocolInfo> getProtocolList() {
        return protocolList;
    }

    public void setProtocolList(List<ProtocolInfo> protocolList) {
        this.protocolList = protocolList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The String switch matches keys exactly and case-sensitively. An unknown key such as "Policy"
     * leaves the result null and returns it, and a null key throws NullPointerException when the
     * switch evaluates it.
     */
    public static ProtocolResult obtain(String type){

        ProtocolResult protocolResult = null;
        switch (type) {
            case "policy":
                protocolResult = obtainPolicy();
                break;
            case "first":
                protocolResult = obtainFirst();
                break;
            case "user":
                protocolResult = obtainUser();
                break;
            case "third":
                protocolResult = obtainThirdSDK();
                break;
        }
        return protocolResult;
    }

    /**
     * Builds the combined consent prompt. It has no URL, so its HTML content is the only body a
     * caller can show.
     */
    private static ProtocolResult obtainFirst(){
        ProtocolResult protocolResult = new ProtocolResult();
        protocolResult.setOpened(true);
        protocolResult.setName("协议弹窗");
        String content = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<h2 style=\"text-align: center;\">用户协议与隐私政策</h2>\n" +
            "<p>" +
            "请你务必审慎阅读、充分理解\"用户协议\"与\"隐私政策\"各条款，包括但不限于:" +
            "为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。" +
            "</p>\n" +
                "<p>\n你可阅读《用户协议》与《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务，拒绝则自动退出应用。" +
            "</p>\n" +
            "</html>";
        protocolResult.setContent(content);

        // ArrayList keeps insertion order, so entries come out as user agreement, then policy,
        // then third-party list, and a caller that lists them as links shows them in that order.
        List<ProtocolInfo> infoList = new ArrayList<>();
        infoList.add(ProtocolInfo.obtainUser());
        infoList.add(ProtocolInfo.obtainPolicy());
        infoList.add(ProtocolInfo.obtainThirdSDK());
        protocolResult.setProtocolList(infoList);

        return protocolResult;
    }

    /**
     * Sets both a URL and inline HTML, so a caller can load either one; the first and third-party
     * results set only HTML.
     */
    private static ProtocolResult obtainUser(){
        ProtocolResult protocolResult = new ProtocolResult();
        protocolResult.setOpened(true);
        protocolResult.setName("用户协议");
        protocolResult.setUrl("https://www.privacy-host.example/privacy.html?user=2");
    
        String content = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<h2 style=\"text-align: center;\">用户协议</h2>\n" +
            "<p>\n" +
            "    请您充分阅读并理解《用户协议》巴拉巴拉。</p>\n" +
            "<p>巴拉巴拉巴拉巴拉:</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "</html>";
        protocolResult.setContent(content);
        return protocolResult;
    }

    /**
     * Same shape as obtainUser; its URL differs from the user one only by lacking the query
     * parameter.
     */
    private static ProtocolResult obtainPolicy(){
        ProtocolResult protocolResult = new ProtocolResult();
        protocolResult.setOpened(true);
        protocolResult.setName("隐私政策");
        protocolResult.setUrl("https://www.privacy-host.example/privacy.html");
        String content = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<h2 style=\"text-align: center;\">隐私政策</h2>\n" +
            "<p>\n" +
            "    请您充分阅读并理解《隐私政策》巴拉巴拉。</p>\n" +
            "<p>巴拉巴拉巴拉巴拉:</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "</html>";
        protocolResult.setContent(content);
        return protocolResult;
    }

    /**
     * Like obtainFirst, this leaves url null, so only the inline HTML is available to show.
     */
    private static ProtocolResult obtainThirdSDK(){
        ProtocolResult protocolResult = new ProtocolResult();
        protocolResult.setOpened(true);
        protocolResult.setName("第三方信息共享清单");
        String content = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<h2 style=\"text-align: center;\">第三方信息共享清单</h2>\n" +
            "<p>\n" +
            "    请您充分阅读并理解《第三方SDK信息》巴拉巴拉。</p>\n" +
            "<p>巴拉巴拉巴拉巴拉:</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉:</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
            "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
            "</html>";
        protocolResult.setContent(content);
        return protocolResult;
    }
}
