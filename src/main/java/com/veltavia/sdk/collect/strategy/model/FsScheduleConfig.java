/*
 * Schedule block for a strategy whose triggerOnStart, intervalSeconds, delayMs and jitterSeconds
 * use the same JSON keys and alternates as in FsSchedule. It adds a challenge flag and a
 * trust-level trigger string, but has no millisecond initial delay, periodic interval, session cap
 * or collection window. Absent keys leave null.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 定时采集配置
 */
public final class FsScheduleConfig {

    /**
     * 是否启动时触发
     */
    @SerializedName(alternate = {"trigger_on_start"}, value = "triggerOnStart")
    public Boolean triggerOnStart;

    /**
     * 固定间隔（秒）
     */
    @SerializedName(alternate = {"interval_seconds"}, value = "intervalSeconds")
    public Integer intervalSeconds;

    /**
     * 延迟（毫秒）
     */
    @SerializedName(alternate = {"delay_ms"}, value = "delayMs")
    public Long delayMs;

    /**
     * @deprecated 抖动（秒）
     */
    @Deprecated
    @SerializedName(alternate = {"jitter_seconds"}, value = "jitterSeconds")
    public Integer jitterSeconds;

    /**
     * 是否需要 challenge
     */
    @SerializedName(alternate = {"require_challenge"}, value = "requireChallenge")
    public Boolean requireChallenge;

    /**
     * 触发时机（信任等级）
     */
    @SerializedName(alternate = {"on_trust_level"}, value = "onTrustLevel")
    public String onTrustLevel;

    public FsScheduleConfig() {}
}
