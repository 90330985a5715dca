/*
 * Holds the string codes that go into FSError.getCode, each constant's value equal to its own
 * name, covering V2 workflow, crypto, local identity, configuration and V1 service failures. Eight
 * of them, the encrypted-action and RSA private key codes, are gathered into one read-only set,
 * and isCryptoVerificationError tests a code against that set so callers can treat the whole group
 * as one case. The class only carries constants and cannot be instantiated.
 */
package com.veltavia.sdk.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * VeltaVia 错误码常量。
 */
public final class FSErrorCodes {
    /** SDK 尚未初始化。 */
    public static final String FS_SDK_NOT_INITIALIZED = "FS_SDK_NOT_INITIALIZED";

    /** V2 采集失败。 */
    public static final String FS_V2_COLLECTION_FAILED = "FS_V2_COLLECTION_FAILED";

    /** V2 工作流执行失败。 */
    public static final String FS_V2_WORKFLOW_EXECUTION_FAILED = "FS_V2_WORKFLOW_EXECUTION_FAILED";

    /** 初始化 V2 配置不合法。 */
    public static final String FS_V2_CONFIG_INVALID = "FS_V2_CONFIG_INVALID";

    /** 业务上下文缺失。 */
    public static final String FS_V2_CONTEXT_MISSING = "FS_V2_CONTEXT_MISSING";

    /** V2 工作流请求的 HTTP 请求失败。 */
    public static final String FS_V2_HTTP_ERROR = "FS_V2_HTTP_ERROR";

    /** V2 工作流请求的网络请求失败。 */
    public static final String FS_V2_NETWORK_ERROR = "FS_V2_NETWORK_ERROR";

    /** V2 工作流响应为空。 */
    public static final String FS_V2_RESPONSE_DATA_MISSING = "FS_V2_RESPONSE_DATA_MISSING";

    /** V2 工作流响应解析失败。 */
    public static final String FS_V2_RESPONSE_PARSE_FAILED = "FS_V2_RESPONSE_PARSE_FAILED";

    /** 本地存储异常。 */
    public static final String FS_V2_LOCAL_STORAGE_ERROR = "FS_V2_LOCAL_STORAGE_ERROR";

    /** V2 加密 action 为空。 */
    public static final String FS_V2_ENCRYPTED_ACTION_EMPTY = "FS_V2_ENCRYPTED_ACTION_EMPTY";

    /** V2 RSA 私钥缺失。 */
    public static final String FS_V2_RSA_PRIVATE_KEY_MISSING = "FS_V2_RSA_PRIVATE_KEY_MISSING";

    /** V2 RSA 私钥不合法。 */
    public static final String FS_V2_RSA_PRIVATE_KEY_INVALID = "FS_V2_RSA_PRIVATE_KEY_INVALID";

    /** V2 加密 action 解密失败。 */
    public static final String FS_V2_ENCRYPTED_ACTION_DECRYPT_FAILED = "FS_V2_ENCRYPTED_ACTION_DECRYPT_FAILED";

    /** V2 解密后 action 载荷不合法。 */
    public static final String FS_V2_ENCRYPTED_ACTION_PAYLOAD_INVALID = "FS_V2_ENCRYPTED_ACTION_PAYLOAD_INVALID";

    /** V2 解密后的指纹不匹配。 */
    public static final String FS_V2_ENCRYPTED_ACTION_FINGERPRINT_MISMATCH = "FS_V2_ENCRYPTED_ACTION_FINGERPRINT_MISMATCH";

    /** V2 解密后的 action 时间戳不合法。 */
    public static final String FS_V2_ENCRYPTED_ACTION_TIMESTAMP_INVALID = "FS_V2_ENCRYPTED_ACTION_TIMESTAMP_INVALID";

    /** V2 加密 action 的决策不合法。 */
    public static final String FS_V2_ENCRYPTED_ACTION_DECISION_INVALID = "FS_V2_ENCRYPTED_ACTION_DECISION_INVALID";

    /** 本地缺少已存储的身份。 */
    public static final String FS_V2_STORED_IDENTITY_MISSING = "FS_V2_STORED_IDENTITY_MISSING";

    /** 拒绝回执不合法。 */
    public static final String FS_V2_REJECT_ACK_INVALID = "FS_V2_REJECT_ACK_INVALID";

    /** 缺少 rejectionId。 */
    public static final String FS_V2_REJECTION_ID_MISSING = "FS_V2_REJECTION_ID_MISSING";

    /** 初始化配置缺少 appId。 */
    public static final String FS_V2_APP_ID_MISSING = "FS_V2_APP_ID_MISSING";

    /** 初始化配置缺少应用密钥。 */
    public static final String FS_V2_APP_SECRET_MISSING = "FS_V2_APP_SECRET_MISSING";

    /** 初始化配置缺少 V2 baseUrl。 */
    public static final String FS_V2_BASE_URL_MISSING = "FS_V2_BASE_URL_MISSING";

    /** 启动期停止码。 */
    public static final String FS_V2_STARTUP_STOPPED = "FS_V2_STARTUP_STOPPED";

    /** V1 服务的 baseUrl 未配置。 */
    public static final String FS_API_BASE_URL_MISSING = "FS_API_BASE_URL_MISSING";

    /** V1 服务的网络请求失败。 */
    public static final String FS_API_NETWORK_ERROR = "FS_API_NETWORK_ERROR";

    /** V1 服务的 HTTP 请求失败。 */
    public static final String FS_API_HTTP_ERROR = "FS_API_HTTP_ERROR";

    /** V1 服务的响应体解析失败。 */
    public static final String FS_API_RESPONSE_PARSE_FAILED = "FS_API_RESPONSE_PARSE_FAILED";

    /** V1 服务响应没有数据。 */
    public static final String FS_API_RESPONSE_DATA_MISSING = "FS_API_RESPONSE_DATA_MISSING";

    /**
     * Holds the six FS_V2_ENCRYPTED_ACTION_* codes plus the two RSA private key codes. Other V2
     * codes such as FS_V2_STORED_IDENTITY_MISSING or FS_V2_REJECT_ACK_INVALID are not members. The
     * set is wrapped as unmodifiable, so add, remove or clear on it throw
     * UnsupportedOperationException, and a new code counts as a crypto verification error only
     * once it is added to this list. Membership goes by String equals, so an equal string built
     * elsewhere matches.
     */
    public static final Set<String> CRYPTO_VERIFICATION_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            FS_V2_ENCRYPTED_ACTION_EMPTY,
            FS_V2_ENCRYPTED_ACTION_DECRYPT_FAILED,
            FS_V2_ENCRYPTED_ACTION_PAYLOAD_INVALID,
            FS_V2_ENCRYPTED_ACTION_FINGERPRINT_MISMATCH,
            FS_V2_ENCRYPTED_ACTION_TIMESTAMP_INVALID,
            FS_V2_ENCRYPTED_ACTION_DECISION_INVALID,
            FS_V2_RSA_PRIVATE_KEY_MISSING,
            FS_V2_RSA_PRIVATE_KEY_INVALID
    )));

    /**
     * The private constructor keeps the class from being instantiated; only its static members are
     * used.
     */
    private FSErrorCodes() {
        // Constant holder.
    }

    /**
     * Returns true only for a non-null code found in CRYPTO_VERIFICATION_CODES. For example,
     * FS_V2_ENCRYPTED_ACTION_TIMESTAMP_INVALID yields true, FS_V2_HTTP_ERROR yields false, and
     * null yields false without touching the set. Matching is exact and case-sensitive, so a
     * lower-case spelling of a member code yields false.
     */
    public static boolean isCryptoVerificationError(String code) {
        return code != null && CRYPTO_VERIFICATION_CODES.contains(code);
    }
}
