/*
 * ACK reply filled by Gson; the Boolean ack stays null when the key is absent.
 */
package com.veltavia.sdk.v2.model;

import com.google.gson.annotations.SerializedName;

/** reject ACK 端点的内部响应契约。 */
public final class V2RejectAckResponse {
    @SerializedName("ack")
    public Boolean ack;

    @SerializedName("nextAction")
    public String nextAction;
}
