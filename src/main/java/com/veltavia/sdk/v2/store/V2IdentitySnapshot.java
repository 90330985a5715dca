/*
 * Holds one identity snapshot as plain public fields mapped by Gson: each field is written under
 * its value name, and on reading Gson also accepts any alternate names listed for it. Fields
 * without alternates match only their own name.
 */
package com.veltavia.sdk.v2.store;

import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategyDocument;
import com.google.gson.annotations.SerializedName;

import sdk.fingerprint.model.GlobalConfig;

import java.util.Map;

public final class V2IdentitySnapshot {
    @SerializedName(value="fingerprintId", alternate={"fhsdkQQ"})
    public String fingerprintId;
    @SerializedName(value="globalConfig", alternate={"fhsdkEE"})
    public GlobalConfig globalConfig;
    @SerializedName(value="strategyDocument", alternate={"fhsdkTT"})
    public FsCollectionStrategyDocument strategyDocument;
    @SerializedName(value="strategyVersions", alternate={"fhsdkRR"})
    public Map<String, Integer> strategyVersions;
    @SerializedName(value="lastRejectionId", alternate={"fhsdkYY"})
    public String lastRejectionId;
    /**
     * The long fields have no initializer, so a missing key leaves them at 0.
     */
    @SerializedName("strategyEpoch")
    public long strategyEpoch;
    @SerializedName("strategySource")
    public String strategySource;
    /**
     * On reading, either of two alternate keys also fills this field.
     */
    @SerializedName(value="lastReportStrategyCode", alternate={"lastReportStrategyId", "fhsdkUU"})
    public String lastReportStrategyCode;
    @SerializedName("lastTraceId")
    public String lastTraceId;
    @SerializedName(value="lastReportAtMs", alternate={"fhsdkAA"})
    public long lastReportAtMs;
    @SerializedName("lastStatusQueryAtMs")
    public long lastStatusQueryAtMs;
    @SerializedName("lastAction")
    public String lastAction;
    @SerializedName("lastActionSource")
    public String lastActionSource;
    @SerializedName(value="trustLevel", alternate={"fhsdkWW"})
    public String trustLevel;
    @SerializedName("updatedAtMs")
    public long updatedAtMs;
}
