/*
 * Reply fields filled by Gson; the Boolean accepted stays null when the key is absent.
 */
package com.veltavia.sdk.v2.model;

import com.google.gson.annotations.SerializedName;

/** V2 profile-report API 的内部响应契约。 */
public final class V2ProfileReportResponse {
    @SerializedName("recordId")
    public String recordId;

    @SerializedName("accepted")
    public Boolean accepted;
}
