/*
 * Timing plan for a strategy's scheduled collection, parsed by Gson into boxed fields that stay
 * null when absent. Several values exist in both seconds and milliseconds under separate keys:
 * initialDelaySeconds (read from JSON key initialDelay, not its field name) sits beside
 * initialDelayMs, and intervalSeconds beside periodicIntervalMs. A document can set either, both
 * or neither, and readers must pick one. Snake-case alternates accept the same values under a
 * second spelling, and the report timeout accepts three names.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 定时任务计划
 */
public final class FsSchedule {

    /**
     * 是否启动时触发
     */
    @SerializedName(alternate = {"trigger_on_start"}, value = "triggerOnStart")
    public Boolean triggerOnStart;

    /**
     * 初始延迟（秒）
     */
    @SerializedName(value = "initialDelay")
    public Integer initialDelaySeconds;

    /**
     * 初始延迟（毫秒）
     */
    @SerializedName(value = "initialDelayMs")
    public Long initialDelayMs;

    /**
     * 固定间隔（秒）
     */
    @SerializedName(alternate = {"interval_seconds"}, value = "intervalSeconds")
    public Integer intervalSeconds;

    /**
     * 周期间隔（毫秒）
     */
    @SerializedName(value = "periodicIntervalMs")
    public Long periodicIntervalMs;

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
     * 最大会话采集次数
     */
    @SerializedName(value = "maxCollectionsPerSession")
    public Integer maxCollectionsPerSession;

    /**
     * 采集窗口开始（秒）
     */
    @SerializedName(value = "collectionWindowStartSec")
    public Integer collectionWindowStartSec;

    /**
     * 采集窗口结束（秒）
     */
    @SerializedName(value = "collectionWindowEndSec")
    public Integer collectionWindowEndSec;

    /**
     * 报告超时（秒）
     */
    @SerializedName(alternate = {"max_report_timeout_sec", "maxReportTimeoutSeconds"}, value = "maxReportTimeoutSec")
    public Integer maxReportTimeoutSec;

    public FsSchedule() {}
}
