package com.veltavia.sdk.model;

/**
 * 错误对象。
 */
public final class FSError {
    /**
     * Mirrors the two failure states of FSResult.Status. There is no success kind, because an
     * error object only describes a failure or a non-blocking warning.
     */
    public enum ErrorType {
        BUSINESS_FAILURE,
        SYSTEM_ERROR
    }

    private final ErrorType errorType;

    private final String code;

    private final String message;

    private final String traceId;

    private final Throwable throwable;

    /**
     * No argument is checked, so any field may be null. The factories below set traceId only for
     * business errors and throwable only for system errors.
     */
    public FSError(ErrorType errorType, String code, String message, String traceId, Throwable throwable) {
        this.errorType = errorType;
        this.code = code;
        this.message = message;
        this.traceId = traceId;
        this.throwable = throwable;
    }

    /**
     * 业务错误。
     *
     * @param code 错误码
     * @param message 错误信息
     * @param traceId 服务端 traceId
     * @return 错误对象
     */
    public static FSError business(String code, String message, String traceId) {
        return new FSError(ErrorType.BUSINESS_FAILURE, code, message, traceId, null);
    }

    /**
     * 系统错误。
     *
     * @param message 错误信息
     * @param throwable 原始异常
     * @return 错误对象
     */
    public static FSError system(String message, Throwable throwable) {
        // The code stays null here, so anything comparing codes must allow for a null code.
        return new FSError(ErrorType.SYSTEM_ERROR, null, message, null, throwable);
    }

    /**
     * 系统错误。
     *
     * @param code 错误码
     * @param message 错误信息
     * @param throwable 原始异常
     * @return 错误对象
     */
    public static FSError system(String code, String message, Throwable throwable) {
        return new FSError(ErrorType.SYSTEM_ERROR, code, message, null, throwable);
    }

    public String getCode() {
        return code;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getTraceId() {
        return traceId;
    }
}
