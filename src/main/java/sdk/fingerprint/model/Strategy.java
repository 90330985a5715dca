/*
 * One collection strategy as sent by the server. It has a code and version, priority, schedule,
 * reporting settings, the features to gather and an enabled flag. All fields are nullable and
 * filled by Gson from matching keys.
 */
package sdk.fingerprint.model;

import com.veltavia.sdk.collect.strategy.model.FsFeatureCollectionSpec;
import com.veltavia.sdk.collect.strategy.model.FsReportingConfig;
import com.veltavia.sdk.collect.strategy.model.FsSchedule;
import com.google.gson.annotations.SerializedName;

import java.util.List;

// —— 策略同步（SyncResponse 的 strategies 元素）——
public final class Strategy {
    @SerializedName("strategyCode")
    public String strategyCode;
    @SerializedName("strategyVersion")
    public Integer strategyVersion;

    @SerializedName("priority")
    public Integer priority;

    @SerializedName("schedule")
    public FsSchedule schedule;

    @SerializedName("reportingConfig")
    public FsReportingConfig reportingConfig;

    /**
     * Gson reads "report_config" or "reportConfig" into this field, apart from reportingConfig, so
     * both may be filled at once. On write, it uses "report_config".
     */
    @SerializedName(alternate = "reportConfig", value = "report_config")
    public FsReportingConfig reportConfig;

    /**
     * Plain feature codes, kept separate from the detailed specs in featureSet. Gson fills each
     * list only from its own key.
     */
    @SerializedName("featureCodes")
    public List<String> featureCodes;

    @SerializedName("featureSet")
    public List<FsFeatureCollectionSpec> featureSet;

    @SerializedName("enabled")
    public Boolean enabled;

}
