/*
 * One entry of a strategy's featureSet, naming an item to collect with its required flag, timing
 * string and sampling settings; absent JSON keys leave each field null.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 特性采集规格
 */
public final class FsFeatureCollectionSpec {

    /**
     * 采集项 key
     */
    @SerializedName(value = "featureCode")
    public String featureCode;

    /**
     * 是否必需
     */
    @SerializedName(value = "required")
    public Boolean required;

    /**
     * 采集时机
     */
    @SerializedName(value = "collectionTiming")
    public String collectionTiming;

    /**
     * 采样配置
     */
    @SerializedName(value = "samplingConfig")
    public FsSamplingConfig samplingConfig;

    public FsFeatureCollectionSpec() {}
}
