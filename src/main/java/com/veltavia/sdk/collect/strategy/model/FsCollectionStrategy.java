/*
 * Describes one collection strategy read from JSON through Gson: an identifier and version, an
 * enable flag, a priority, a feature list, and scheduling and reporting settings. Scheduling comes
 * in two shapes, scheduleConfig and schedule, and reporting in two, reportingConfig and
 * reportConfig. Each is bound to different JSON keys, so a document may fill either, both or
 * neither. Every field is boxed, so an absent key leaves null.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 采集策略
 */
public final class FsCollectionStrategy {

    /**
     * 策略唯一标识
     */
    @SerializedName(alternate = {"strategyId"}, value = "strategyCode")
    public String strategyCode;

    /**
     * 策略版本号
     */
    @SerializedName(value = "strategyVersion")
    public String strategyVersion;

    /**
     * 是否启用
     */
    @SerializedName(value = "enabled")
    public Boolean enabled;

    /**
     * 优先级
     */
    @SerializedName(value = "priority")
    public Integer priority;

    /**
     * 定时采集配置
     */
    @SerializedName(alternate = {"scheduleConfig"}, value = "schedule_config")
    public FsScheduleConfig scheduleConfig;

    /**
     * 调度类型
     */
    @SerializedName(alternate = {"scheduleType"}, value = "schedule_type")
    public String scheduleType;

    /**
     * 定时任务计划
     */
    @SerializedName(value = "schedule")
    public FsSchedule schedule;

    /**
     * 功能采集规格列表
     */
    @SerializedName(value = "featureSet")
    public List<FsFeatureCollectionSpec> featureSet;

    /**
     * 上报配置（reportingConfig 字段名）
     */
    @SerializedName(value = "reportingConfig")
    public FsReportingConfig reportingConfig;

    /**
     * 上报配置
     */
    @SerializedName(alternate = {"reportConfig"}, value = "report_config")
    public FsReportingConfig reportConfig;

    public FsCollectionStrategy() {}
}
