/*
 * Sampling settings for one feature: count, interval and timeout come from JSON, while the two
 * transient fields are skipped by Gson and stay null after parsing, whatever the JSON holds.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 采样配置
 */
public final class FsSamplingConfig {

    /**
     * 采样次数
     */
    @SerializedName(value = "sampleCount")
    public Integer sampleCount;

    /**
     * 采样间隔（毫秒）
     */
    @SerializedName(value = "intervalMs")
    public Integer intervalMs;

    /**
     * 已废弃：采样频率（Hz），不参与序列化。
     */
    @Deprecated
    public transient Integer samplingRateHz;

    /**
     * 采集超时（毫秒）
     */
    @SerializedName(value = "timeoutMs")
    public Integer timeoutMs;

    /**
     * 已废弃：采样持续时间（毫秒），不参与序列化。
     */
    @Deprecated
    public transient Long samplingDurationMs;

    public FsSamplingConfig() {}
}
