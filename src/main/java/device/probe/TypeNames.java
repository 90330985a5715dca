package device.probe;

/**
 * type 数字 → 字符串名称映射。
 *
 * <div>1/2 命中 TEMP / CURRENT_UA，其它一律返回字符串 "null"</div>
 */
public final class TypeNames {

    /** type 数字 → 字符串。 */
    public static String typeName(int type) {
        if (type == 1) return "TEMP";
        if (type == 2) return "CURRENT_UA";
        // Unknown types return the four-letter string "null", not a Java null.
        return "null";
    }
}
