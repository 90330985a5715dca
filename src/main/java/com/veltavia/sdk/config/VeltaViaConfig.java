/*
 * Holds the SDK's startup settings: user credentials for one setup path and an app ID and secret
 * for a second (V2), plus app version, OS, tenant, server address, timeout, logging, Android
 * context, language, channels and a PEM key. A mutable Builder gathers values, trimming and
 * defaulting some in its setters, and build() copies them into final fields of a new instance.
 * Nothing is checked at build time; callers test isValid or isV2Valid afterwards.
 * getV2ConfigDiagnosticReason and getV2CredentialSource explain a failed V2 check without printing
 * the secret.
 */
package com.veltavia.sdk.config;

import android.content.Context;

public final class VeltaViaConfig {

    /**
     * Default channel name used by the Builder and restored by setChannel whenever it gets null or
     * blank text.
     */
    public static final String DEFAULT_CHANNEL = "defaultchannel";

    public enum LogLevel { DEBUG, INFO, WARN, ERROR }

    public final String userId;
    public final String userToken;

    public final String appVersion;
    public final String os;
    public final String tenantId;

    public final String baseUrl;
    public final long timeoutMs;

    public final boolean debugEnabled;
    public final LogLevel logLevel;

    public final boolean networkDumpEnabled;
    public final Context context;

    public final String appId;
    public final String appSecret;

    public final String sdkLanguage;
    public final String subChannel;
    public final String channel;
    public final String rsaPrivateKeyPem;

    /**
     * Copies each Builder field as it stands, with no checks or trimming of its own; later changes
     * to the Builder do not reach an instance already built, though the Context object is shared
     * by reference.
     */
    public VeltaViaConfig(Builder b) {
        this.userId = b.userId;
        this.userToken = b.userToken;

        this.appVersion = b.appVersion;
        this.os = b.os;
        this.tenantId = b.tenantId;

        this.baseUrl = b.baseUrl;
        this.timeoutMs = b.timeoutMs;

        this.debugEnabled = b.debugEnabled;
        this.logLevel = b.logLevel;

        this.networkDumpEnabled = b.networkDumpEnabled;
        this.context = b.context;

        this.appId = b.appId;
        this.appSecret = b.appSecret;

        this.sdkLanguage = b.sdkLanguage;
        this.subChannel = b.subChannel;
        this.channel = b.channel;
        this.rsaPrivateKeyPem = b.rsaPrivateKeyPem;
    }

    public String getUserId() { return userId; }
    public String getUserToken() { return userToken; }

    public String getAppVersion() { return appVersion; }
    public String getOs() { return os; }
    public String getTenantId() { return tenantId; }

    public String getBaseUrl() { return baseUrl; }
    public long getTimeoutMs() { return timeoutMs; }

    public boolean isDebugEnabled() { return debugEnabled; }
    public LogLevel getLogLevel() { return logLevel; }

    public boolean isNetworkDumpEnabled() { return networkDumpEnabled; }
    public Context getContext() { return context; }

    public String getAppId() { return appId; }
    public String getAppSecret() { return appSecret; }

    public String getSdkLanguage() { return sdkLanguage; }
    public String getSubChannel() { return subChannel; }
    public String getChannel() { return channel; }
    public String getRsaPrivateKeyPem() { return rsaPrivateKeyPem; }

    /**
     * 基础配置有效性
     */
    public boolean isValid() {
        // A whitespace-only value counts as missing, so userId "  " fails. A config from v2Builder
        // has empty userId and userToken and so always fails here.
        return hasText(userId)
                && hasText(userToken)
                && hasText(appVersion)
                && hasText(os);
    }

    /**
     * Needs app ID, secret, baseUrl, appVersion and os, but ignores userId and userToken. baseUrl
     * has no default, so a Builder that never calls setBaseUrl fails this check.
     */
    public boolean isV2Valid() {
        return hasText(getAppId())
                && hasText(getAppSecret())
                && hasText(baseUrl)
                && hasText(appVersion)
                && hasText(os);
    }

    /**
     * 返回 V2 上报配置校验未通过的具体原因。
     *
     * @return 上报配置诊断原因；已配置完整时返回 configured
     */
    public String getV2ConfigDiagnosticReason() {
        // Checks run in a fixed order and the first gap wins: with baseUrl and appId both null the
        // answer is base_url_missing. The result is configured for exactly the five conditions
        // that make isV2Valid true.
        if (!hasText(baseUrl)) {
            return "base_url_missing";
        }
        if (!hasText(appVersion)) {
            return "sdk_version_missing";
        }
        if (!hasText(os)) {
            return "os_missing";
        }
        boolean appIdPresent = hasText(getAppId());
        boolean appSecretPresent = hasText(getAppSecret());
        if (appIdPresent && appSecretPresent) {
            return "configured";
        }
        // Both credentials absent gives one combined reason before the single-credential ones are
        // tried.
        if (!appIdPresent && !appSecretPresent) {
            return "v2_credentials_missing";
        }
        if (!appIdPresent) {
            return "app_id_missing";
        }
        return "app_secret_missing";
    }

    /**
     * 返回 AppID / AppSecret 的来源，不输出明文密钥。
     *
     * @return host=宿主显式配置；partial=只配置了一半；missing=两者都为空
     */
    public String getV2CredentialSource() {
        // These helpers and getAppId/getAppSecret read the same two fields, so partial below means
        // exactly one of them has text; an app ID with a blank secret gives partial.
        boolean explicitAppId = hasExplicitV2AppId();
        boolean explicitAppSecret = hasExplicitV2AppSecret();
        if (explicitAppId && explicitAppSecret) {
            return "host";
        }
        if (hasText(getAppId()) || hasText(getAppSecret())) {
            return "partial";
        }
        return "missing";
    }

    /**
     * 返回宿主是否显式配置了非空 V2 AppID。
     */
    public boolean hasExplicitV2AppId() {
        return hasText(appId);
    }

    /**
     * 返回宿主是否显式配置了非空 V2 AppSecret。
     */
    public boolean hasExplicitV2AppSecret() {
        return hasText(appSecret);
    }

    public static final class Builder {

        public final String userId;
        public final String userToken;

        public final String appVersion;
        /**
         * Defaults to Android; setOs(null) stores null, which makes both validity checks fail.
         */
        public String os = "Android";
        public String tenantId;

        public String baseUrl;
        /**
         * Ten seconds by default; setTimeoutMs stores any long, including zero or negative,
         * unchecked.
         */
        public long timeoutMs = 10_000L;

        public boolean debugEnabled;
        /**
         * Changed only by the two-argument setDebugEnabled; the one-argument form leaves the level
         * as it was.
         */
        public LogLevel logLevel = LogLevel.INFO;

        public boolean networkDumpEnabled;
        public Context context;

        public String appId;
        public String appSecret;

        public String sdkLanguage = "en";
        public String subChannel;
        public String channel = DEFAULT_CHANNEL;
        public String rsaPrivateKeyPem;

        public Builder(String userId, String userToken, String appVersion) {
            this.userId = userId;
            this.userToken = userToken;
            this.appVersion = appVersion;
        }

        public static String getUserId2(Builder builder) {
            return builder.userId;
        }

        public static String getUserToken2(Builder builder) {
            return builder.userToken;
        }

        public static String getAppVersion2(Builder builder) {
            return builder.appVersion;
        }

        public static String getOs2(Builder builder) {
            return builder.os;
        }

        public static String getAppSecret2(Builder builder) {
            return builder.appSecret;
        }

        public static String getBaseUrl2(Builder builder) {
            return builder.baseUrl;
        }

        public static long getTimeoutMs2(Builder builder) {
            return builder.timeoutMs;
        }

        public static boolean isDebugEnabled2(Builder builder) {
            return builder.debugEnabled;
        }

        public static LogLevel getLogLevel2(Builder builder) {
            return builder.logLevel;
        }

        public static boolean isNetworkDumpEnabled2(Builder builder) {
            return builder.networkDumpEnabled;
        }

        public static Context getContext2(Builder builder) {
            return builder.context;
        }

        public static String getAppId2(Builder builder) {
            return builder.appId;
        }

        public static String getTenantId2(Builder builder) {
            return builder.tenantId;
        }

        public static String getSdkLanguage2(Builder builder) {
            return builder.sdkLanguage;
        }

        public static String getSubChannel2(Builder builder) {
            return builder.subChannel;
        }

        public static String getChannel2(Builder builder) {
            return builder.channel;
        }

        public static String getRsaPrivateKeyPem2(Builder builder) {
            return builder.rsaPrivateKeyPem;
        }

        public Builder setTenantId(String tenantId) { this.tenantId = tenantId; return this; }
        public Builder setOs(String os) { this.os = os; return this; }

        public Builder setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }
        public Builder setTimeoutMs(long timeoutMs) { this.timeoutMs = timeoutMs; return this; }

        public Builder setDebugEnabled(boolean enabled) { this.debugEnabled = enabled; return this; }
        public Builder setDebugEnabled(boolean enabled, LogLevel level) {
            this.debugEnabled = enabled;
            this.logLevel = level;
            return this;
        }
        public Builder setNetworkDumpEnabled(boolean enabled) { this.networkDumpEnabled = enabled; return this; }

        public Builder setContext(Context context) { this.context = context; return this; }

        public Builder setAppId(String appId) {
            // Trims the value and turns null or blank into null, so hasText later treats it as
            // missing: " abc " becomes "abc", and "   " becomes null.
            this.appId = (appId == null || appId.trim().isEmpty()) ? null : appId.trim();
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = (appSecret == null || appSecret.trim().isEmpty()) ? null : appSecret.trim();
            return this;
        }

        public Builder setSdkLanguage(String sdkLanguage) {
            // Unlike the credential setters, blank or null input restores the default "en" instead
            // of storing null.
            this.sdkLanguage = (sdkLanguage == null || sdkLanguage.trim().isEmpty()) ? "en" : sdkLanguage.trim();
            return this;
        }

        public Builder setSubChannel(String subChannel) {
            // Stored exactly as given, without the trimming or blank handling the neighbouring
            // setters apply.
            this.subChannel = subChannel;
            return this;
        }

        public Builder setChannel(String channel) {
            // Blank or null input falls back to DEFAULT_CHANNEL; other text is trimmed.
            this.channel = (channel == null || channel.trim().isEmpty()) ? DEFAULT_CHANNEL : channel.trim();
            return this;
        }

        public Builder setRsaPrivateKeyPem(String rsaPrivateKeyPem) {
            // Trimming strips surrounding whitespace and line breaks from the PEM text; blank or
            // null input becomes null.
            this.rsaPrivateKeyPem = (rsaPrivateKeyPem == null || rsaPrivateKeyPem.trim().isEmpty()) ? null : rsaPrivateKeyPem.trim();
            return this;
        }

        /**
         * Validates nothing; the Builder stays usable, and each call takes a fresh snapshot of its
         * current values.
         */
        public VeltaViaConfig build() {
            return new VeltaViaConfig(this);
        }
    }

    public static Builder builder(String userId, String userToken, String appVersion) {
        return new Builder(userId, userToken, appVersion);
    }

    public static Builder v2Builder(String appId, String appSecret, String appVersion) {
        // Fills userId and userToken with empty strings and routes the app ID and secret through
        // their setters, so they are trimmed and blank values become null.
        return new Builder("", "", appVersion).setAppId(appId).setAppSecret(appSecret);
    }

    /**
     * True only when a non-null string keeps at least one character above U+0020 after trim, so
     * null, "" and a lone tab all give false.
     */
    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
