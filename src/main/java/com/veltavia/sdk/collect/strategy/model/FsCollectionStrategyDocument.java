/*
 * Root of a parsed strategy JSON document; each field stays null when its key is absent.
 */
package com.veltavia.sdk.collect.strategy.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * 策略 JSON 文档根对象
 */
public final class FsCollectionStrategyDocument {

    /**
     * Schema 版本
     */
    @SerializedName(value = "schemaVersion")
    public String schemaVersion;

    /**
     * 默认信任等级
     */
    @SerializedName(value = "trustLevelDefault")
    public String trustLevelDefault;

    /**
     * 策略列表
     */
    @SerializedName(value = "strategies")
    public List<FsCollectionStrategy> strategies;

    public FsCollectionStrategyDocument() {}

    /**
     * 获取策略列表（确保非空）
     */
    public List<FsCollectionStrategy> strategiesOrEmpty() {
        // A null list yields the shared immutable empty list, so adding to it throws; otherwise
        // the live list comes back and edits reach this document.
        return strategies != null ? strategies : Collections.emptyList();
    }
}
