/*
 * Mutable holder of caller-supplied profile fields, each mapped by Gson to the key in its
 * annotation. V2ProfileReportPayload copies ten of them.
 */
package com.veltavia.sdk.v2.model;

import com.google.gson.annotations.SerializedName;

/** V2 工作流内部使用的 profile-report 请求契约。 */
public final class V2ProfileReportRequest {
    @SerializedName("accountId")
    public String accountId;

    @SerializedName("roleId")
    public String roleId;

    @SerializedName("roleNickname")
    public String roleNickname;

    @SerializedName("appName")
    public String appName;

    @SerializedName("packageName")
    public String packageName;

    @SerializedName("signature")
    public String signature;

    @SerializedName("sdkVersion")
    public String sdkVersion;

    @SerializedName("serverId")
    public String serverId;

    @SerializedName("channelPackage")
    public String channelPackage;

    @SerializedName("extJson")
    public String extJson;

    /**
     * The V2ProfileReportPayload constructor does not copy this field; it takes ipAddress as a
     * separate argument.
     */
    @SerializedName("ipAddress")
    public String ipAddress;
}
