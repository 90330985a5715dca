/*
 * Server-sent SDK settings: report interval, strategy collection timeout, strategy sync interval
 * and a PEM key, each null when absent.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class GlobalConfig {
    /** 上报间隔（秒） */
    @SerializedName(value = "reportIntervalSeconds", alternate = {"reportIntervalSec", "report_interval_seconds", "report_interval_sec"})
    @Deprecated
    public Integer reportIntervalSeconds;

    /** 策略数据最大收集超时（秒） */
    @SerializedName("maxStrategyCollectTimeoutSec")
    public Integer maxStrategyCollectTimeoutSec;

    /** 策略同步间隔（秒） */
    @SerializedName("strategySyncIntervalSec")
    public Integer strategySyncIntervalSec;

    /** 私钥PEM */
    @SerializedName("rsaPrivateKeyPem")
    public String rsaPrivateKeyPem;

}
