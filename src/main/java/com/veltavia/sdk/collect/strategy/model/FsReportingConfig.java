/*
 * Reporting settings for a strategy, all boxed so a missing JSON key leaves null. The interval
 * accepts five JSON names; if several appear, Gson keeps the one it reads last.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 上报配置
 */
public final class FsReportingConfig {

    /**
     * @deprecated 上报间隔（秒）
     */
    @Deprecated
    @SerializedName(alternate = {"reportIntervalSec", "report_interval_sec", "reportInterval",
            "report_interval_seconds"}, value = "reportIntervalSeconds")
    public Integer reportIntervalSeconds;

    /**
     * 单批上报大小
     */
    @SerializedName(value = "batchSize")
    public Integer batchSize;

    /**
     * @deprecated 重试次数
     */
    @Deprecated
    @SerializedName(value = "retryTimes")
    public Integer retryTimes;

    /**
     * 是否加密
     */
    @SerializedName(value = "encrypt")
    public Boolean encrypt;

    /**
     * 是否压缩
     */
    @SerializedName(alternate = {"compress"}, value = "compressed")
    public Boolean compressed;

    /**
     * Bound to its own key, separate from compressed and compress, so both flags can arrive with
     * different values and callers decide which applies.
     */
    @SerializedName(value = "compressionEnabled")
    public Boolean compressionEnabled;

    @SerializedName(value = "reportImmediately")
    public Boolean reportImmediately;

    @SerializedName(value = "reportOnBackground")
    public Boolean reportOnBackground;

    public FsReportingConfig() {}
}
