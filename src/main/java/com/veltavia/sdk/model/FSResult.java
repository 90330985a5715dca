package com.veltavia.sdk.model;

/**
 * 所有 SDK 调用的统一结果封装。
 *
 * <p>{@link Status#SUCCESS} 允许携带数据，也允许携带非阻断错误；
 * 其他错误状态携带错误对象，且不携带数据。</p>
 *
 * @param <T> 成功时携带的数据类型
 */
public final class FSResult<T> {
    /**
     * 结果状态。
     *
     * <p>具体错误码由 {@link FSError#getCode()} 返回。</p>
     */
    public enum Status {
        /** 调用成功，{@code data} 是对应公开能力的返回值。 */
        SUCCESS,

        /** 业务拒绝、配置不合法等调用方可处理失败。 */
        BUSINESS_FAILURE,

        /** 初始化、线程、缓存或其他 SDK 环境故障。 */
        SYSTEM_ERROR
    }

    /** 当前调用状态。 */
    private final Status status;

    /** 成功数据，失败时为 {@code null}。 */
    private final T data;

    /**
     * 最近一次错误。
     *
     * <p>成功路径可为 {@code null}。</p>
     */
    private final FSError error;

    /**
     * Nothing checks that status, data and error agree. Only the factories below keep the rule
     * that failures carry no data.
     */
    public FSResult(Status status, T data, FSError error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public FSError getError() {
        return error;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * This is also true for successWithError, so a successful result may still have a non-null
     * getError().
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    /**
     * 构造业务失败结果。
     *
     * @param error 错误详情
     */
    public static <T> FSResult<T> businessFailure(FSError error) {
        return new FSResult<>(Status.BUSINESS_FAILURE, null, error);
    }

    /**
     * 构造成功结果。
     *
     * @param data 成功数据
     */
    public static <T> FSResult<T> success(T data) {
        return new FSResult<>(Status.SUCCESS, data, null);
    }

    /**
     * 构造成功结果，并携带非阻断错误详情。
     *
     * @param data 成功数据
     * @param error 非阻断错误详情
     */
    public static <T> FSResult<T> successWithError(T data, FSError error) {
        // This is the only factory that yields SUCCESS together with an error. The data is
        // returned normally, and the error is informational.
        return new FSResult<>(Status.SUCCESS, data, error);
    }

    /**
     * 构造系统错误结果。
     *
     * @param error 错误详情
     */
    public static <T> FSResult<T> systemError(FSError error) {
        return new FSResult<>(Status.SYSTEM_ERROR, null, error);
    }
}
