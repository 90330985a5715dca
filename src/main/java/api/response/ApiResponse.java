package api.response;

/** Backend envelope {code, message, traceId, data}; code "1" or "200" is success. */
public final class ApiResponse<T> {
    public String code;
    public String message;
    public String traceId;
    public T data;

    public String getMessage() {
        return message;
    }
}
