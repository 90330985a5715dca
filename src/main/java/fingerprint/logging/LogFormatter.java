/*
 * Turns request and response JSON into compact one-line log summaries of space-separated key=value
 * pairs, plus a map of identifier fields. format parses the body's data object and appends ids
 * through appendText and appendPair. It then calls extractFields, which copies an id into the map
 * only when that key already appears as a whole key= token in the summary. The summarize methods
 * build per-request and per-endpoint texts from the same append helpers, which skip null or
 * non-primitive values, shorten long values with truncate and log only lengths for long or
 * sensitive fields. splitChunks cuts long text into bounded pieces.
 */
package fingerprint.logging;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 网络日志格式化器。
 * 将原始的请求/响应 JSON 压缩成信息密集的单行摘要，附带提取的关联字段（appId、memberId、recordIds 等）。
 */
public final class LogFormatter {

    // ==================== 公共类型 ====================

    /** 日志格式化结果，持有压缩后的文本及提取的字段。 */
    public static final class FormatResult {
        /**
         * Usually starts with a space, because each appended pair is prefixed by one; it is empty
         * when nothing was appended.
         */
        public final String summary;
        public final Map<String, String> fields;

        public FormatResult(String summary, Map<String, String> fields) {
            this.summary = summary;
            // Copies the caller's map into an unmodifiable LinkedHashMap, so later changes to the
            // source do not show through and insertion order is kept; an empty input becomes the
            // shared empty map.
            this.fields = fields.isEmpty() ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
        }

        public final Map<String, String> getFields() { return fields; }
        public final String getSummary() { return summary; }
    }

    /** 可作为结构化字段提取的标识键名。 */
    public static final String[] idFieldNames = {
            "fingerprintId", "appId", "rejectionId", "accountId",
            "roleId", "userId", "userPhoneId", "memberId",
            "tenantId", "deviceId", "recordId", "recordIds"
    };

    /**
     * Process-wide counter starting at 0; AtomicLong lets threads increment it without locking.
     */
    public static final AtomicLong sequence = new AtomicLong(0L);

    // ==================== 公共 API ====================

    /**
     * 将 JSON 体格式化为人类可读的单行摘要。
     *
     * <p>解析 JSON 体中的 {@code data} 对象，提取业务标识（fingerprintId、appId、memberId 等），
     * 拼接为紧凑文本，供日志展示和快速检索使用。解析异常时保留已拼接的内容。
     *
     * @param fingerprintId 指纹 ID（非空白时优先写入摘要）
     * @param json          JSON 体
     * @return 格式化结果（"key=value" 对空格分隔的摘要及提取的字段）
     */
    public static FormatResult format(String fingerprintId, String json) {
        StringBuilder summary = new StringBuilder();
        // A whitespace-only id counts as absent, and then the body's own fingerprintId is appended
        // instead.
        boolean hasFingerprint = fingerprintId != null && !fingerprintId.trim().isEmpty();
        if (hasFingerprint) {
            appendPair(summary, "fingerprintId", fingerprintId);
        }

        // With no body, the summary holds only the caller's id or is empty. Example: fingerprintId
        // null and body {"data":{"appId":"a1","recordIds":["r1"," ","r2"]}} gives " appId=a1
        // recordIds=r1,r2".
        String summaryText = null == json || json.isEmpty() ? summary.toString() : appendBodyIds(summary, json, hasFingerprint);

        Map<String, String> fields = new LinkedHashMap<>();
        if (null != fingerprintId && !fingerprintId.trim().isEmpty()) {
            final String fingerprintKey = "fingerprintId=";
            // appendPair wrote the caller's id at index 1 after a space, so a nonblank id always
            // passes this token search and is stored untruncated.
            int idIdx = summaryText.indexOf(fingerprintKey);
            // 只认位于开头或空白之后的键
            while (idIdx > 0 && !Character.isWhitespace(summaryText.charAt(idIdx - 1))) {
                idIdx = summaryText.indexOf(fingerprintKey, idIdx + fingerprintKey.length());
            }
            if (idIdx >= 0) {
                fields.put("fingerprintId", fingerprintId);
            }
        }
        if (null != json && !json.isEmpty()) {
            // Keys already present keep priority, so a body fingerprintId never replaces the
            // caller's value; extracted values are full strings, not the 120-char truncated
            // summary text.
            Map<String, String> extracted = extractFields(summaryText, json, true);
            for (Map.Entry<String, String> e : extracted.entrySet()) {
                if (!fields.containsKey(e.getKey())) {
                    fields.put(e.getKey(), e.getValue());
                }
            }
        }

        return new FormatResult(summaryText, fields);
    }

    private static String appendBodyIds(StringBuilder summary, String json, boolean hasFingerprintId) {
        // Adds nothing unless the root is an object holding an object under data. Any parse or
        // access exception is swallowed and whatever was appended before it stays, so malformed
        // JSON still yields the caller's fingerprintId.
        try {
            JsonElement root = JsonParser.parseString(json);
            if (root.isJsonObject()) {
                JsonElement nested = root.getAsJsonObject().get("data");
                if (null != nested && nested.isJsonObject()) {
                    JsonObject data = nested.getAsJsonObject();
                    if (!hasFingerprintId) {
                        appendText(summary, "fingerprintId", data.get("fingerprintId"));
                    }
                    appendText(summary, "appId", data.get("appId"));
                    appendText(summary, "memberId", data.get("memberId"));
                    appendText(summary, "tenantId", data.get("tenantId"));
                    appendText(summary, "userId", data.get("userId"));
                    appendText(summary, "userPhoneId", data.get("userPhoneId"));
                    appendText(summary, "rejectionId", data.get("rejectionId"));
                    appendText(summary, "accountId", data.get("accountId"));
                    appendText(summary, "roleId", data.get("roleId"));
                    appendText(summary, "deviceId", data.get("deviceId"));
                    appendText(summary, "recordId", data.get("recordId"));
                    // recordIds becomes one comma-separated list; an array with no usable entries
                    // yields null, and appendPair then skips the key.
                    appendPair(summary, "recordIds", joinArray(data.get("recordIds")));
                }
            }
        } catch (Exception ignore) {
        }
        return summary.toString();
    }

    /** 将字符串（最多取前 262144 字符）切分为至多 2800 字符的片段，不拆开 UTF-16 代理对。 */
    public static ArrayList<String> splitChunks(String text) {
        // text must not be null, because length() is called on it. Characters past index 262144
        // are dropped before splitting.
        String limited = text.substring(0, Math.min(text.length(), 262144));
        int chunkSize = Math.max(1, 2800);
        ArrayList<String> chunks = new ArrayList<>();
        int end;
        for (int start = 0; start < limited.length(); start = end) {
            // Example: a 6000-char string yields pieces of 2800, 2800 and 400 chars.
            end = Math.min(limited.length(), start + chunkSize);
            // If the cut would separate a high surrogate from its low surrogate, the piece ends
            // one char earlier (2799) and the whole pair starts the next piece.
            if (end < limited.length() && end > start && Character.isHighSurrogate(limited.charAt(end - 1))
                    && Character.isLowSurrogate(limited.charAt(end))) {
                end--;
            }
            if (end == start) {
                end = Math.min(limited.length(), start + 2);
            }
            chunks.add(limited.substring(start, end));
        }
        // An empty input still returns one empty piece, so callers always get at least one
        // element.
        if (chunks.isEmpty()) {
            chunks.add("");
        }
        return chunks;
    }

    // ==================== 各请求摘要构建器 ====================

    /** 构建拦截执行结果请求的摘要（长文本字段只记录长度）。 */
    public static String summarizeRejectResultRequest(int bodyLength, JsonObject body) {
        StringBuilder sb = new StringBuilder();
        // reqBodyLen is written without a leading space, so this summary starts with it; body must
        // not be null.
        sb.append("reqBodyLen=");
        sb.append(bodyLength);
        appendText(sb, "fingerprintId", body.get("fingerprintId"));
        appendText(sb, "rejectionId", body.get("rejectionId"));
        // Short primitives such as executedAt and status are written in full, up to the 120-char
        // limit of truncate.
        appendPrimitive(sb, "executedAt", body.get("executedAt"));
        appendPrimitive(sb, "status", body.get("status"));
        // Only the length of failureReason is logged, not its text.
        appendLength(sb, "failureReason", body.get("failureReason"));
        return sb.toString();
    }

    /** 构建角色/设备资料上报请求的摘要（敏感或长文本字段只记录长度）。 */
    public static String summarizeProfileRequest(int bodyLength, JsonObject body) {
        StringBuilder sb = new StringBuilder();
        sb.append("reqBodyLen=");
        sb.append(bodyLength);
        appendText(sb, "fingerprintId", body.get("fingerprintId"));
        appendPrimitive(sb, "dataSourceType", body.get("dataSourceType"));
        appendText(sb, "accountId", body.get("accountId"));
        appendText(sb, "roleId", body.get("roleId"));
        // The nickname, signature, extJson, IP address and region are recorded as lengths only, so
        // their contents stay out of the log.
        appendLength(sb, "roleNickname", body.get("roleNickname"));
        appendPrimitive(sb, "appName", body.get("appName"));
        appendPrimitive(sb, "packageName", body.get("packageName"));
        appendLength(sb, "signature", body.get("signature"));
        appendPrimitive(sb, "sdkVersion", body.get("sdkVersion"));
        appendPrimitive(sb, "serverId", body.get("serverId"));
        appendPrimitive(sb, "channelPackage", body.get("channelPackage"));
        appendLength(sb, "extJson", body.get("extJson"));
        appendPrimitive(sb, "deviceBrand", body.get("deviceBrand"));
        appendPrimitive(sb, "deviceModel", body.get("deviceModel"));
        appendPrimitive(sb, "osVersion", body.get("osVersion"));
        appendPrimitive(sb, "networkType", body.get("networkType"));
        appendLength(sb, "ipAddress", body.get("ipAddress"));
        appendLength(sb, "region", body.get("region"));
        return sb.toString();
    }

    /**
     * 根据端点标识将响应数据压缩为一句话摘要。
     *
     * <p>各端点构建专属摘要，未识别的端点使用通用字段集合。
     *
     * @param endpointKey 端点标识
     * @param data        响应数据
     * @return 人类可读的一句话摘要
     */
    public static String summarizeResponse(String endpointKey, JsonElement data) {
        // Non-object data is reduced to a fixed token: "null", "arraySize=N" for arrays, or
        // "value" for any primitive.
        if (null == data || data.isJsonNull()) {
            return "null";
        }
        if (!data.isJsonObject()) {
            return data.isJsonArray() ? "arraySize=" + data.getAsJsonArray().size() : "value";
        }
        JsonObject obj = data.getAsJsonObject();
        StringBuilder sb = new StringBuilder();
        sb.append("keys=");
        // keys=N counts the object's top-level members before any endpoint-specific fields.
        sb.append(obj.size());
        // Starts at 0 on each call and is used by the cases that report encryptedAction.
        int encryptedLen = 0;
        // endpointKey must not be null, because a switch on a null String throws
        // NullPointerException; unrecognized keys fall to default.
        switch (endpointKey) {
            case "v2_reject_ack":
                appendPrimitive(sb, "ack", obj.get("ack"));
                appendPrimitive(sb, "nextAction", obj.get("nextAction"));
                break;
            case "v2_device_status": {
                appendText(sb, "fingerprintId", obj.get("fingerprintId"));
                appendPrimitive(sb, "trustLevel", obj.get("trustLevel"));
                appendPrimitive(sb, "rejectionCode", obj.get("rejectionCode"));
                appendPrimitive(sb, "action", obj.get("action"));
                // Only the length of encryptedAction is logged: the string length for a primitive,
                // or the length of the serialized JSON otherwise.
                JsonElement encrypted = obj.get("encryptedAction");
                if (null != encrypted && !encrypted.isJsonNull()) {
                    sb.append(" encryptedActionLen=");
                    if (encrypted.isJsonPrimitive()) {
                        encryptedLen = primitiveToString(encrypted.getAsJsonPrimitive()).length();
                    } else if (!encrypted.isJsonNull()) {
                        encryptedLen = encrypted.toString().length();
                    }
                    sb.append(encryptedLen);
                }
                // message and descriptionUrl are logged as lengths only.
                appendLength(sb, "message", obj.get("message"));
                appendLength(sb, "descriptionUrl", obj.get("descriptionUrl"));
                break;
            }
            case "v2_strategy_sync":
                // Large structures are reduced to their serialized length and element or key
                // counts.
                appendStructure(sb, "strategies", obj.get("strategies"));
                appendGlobalConfig(sb, obj.get("globalConfig"));
                break;
            case "v2_collection_report": {
                appendPrimitive(sb, "accepted", obj.get("accepted"));
                // A missing, non-array or all-blank recordIds adds nothing.
                appendPair(sb, "recordIds", joinArray(obj.get("recordIds")));
                appendPrimitive(sb, "action", obj.get("action"));
                // Same length-only handling of encryptedAction as in v2_device_status.
                JsonElement encrypted = obj.get("encryptedAction");
                if (null != encrypted && !encrypted.isJsonNull()) {
                    sb.append(" encryptedActionLen=");
                    if (encrypted.isJsonPrimitive()) {
                        encryptedLen = primitiveToString(encrypted.getAsJsonPrimitive()).length();
                    } else if (!encrypted.isJsonNull()) {
                        encryptedLen = encrypted.toString().length();
                    }
                    sb.append(encryptedLen);
                }
                appendLength(sb, "message", obj.get("message"));
                appendLength(sb, "descriptionUrl", obj.get("descriptionUrl"));
                break;
            }
            case "v2_register":
                appendText(sb, "fingerprintId", obj.get("fingerprintId"));
                appendPrimitive(sb, "trustLevel", obj.get("trustLevel"));
                appendStructure(sb, "initialStrategies", obj.get("initialStrategies"));
                appendGlobalConfig(sb, obj.get("globalConfig"));
                break;
            case "v2_profile_report":
                appendPrimitive(sb, "accepted", obj.get("accepted"));
                appendText(sb, "recordId", obj.get("recordId"));
                break;
            default: {
                // Unrecognized endpoints log the union of the common fields; each helper skips
                // keys the object lacks.
                appendText(sb, "fingerprintId", obj.get("fingerprintId"));
                appendPrimitive(sb, "accepted", obj.get("accepted"));
                appendPrimitive(sb, "action", obj.get("action"));
                appendPrimitive(sb, "trustLevel", obj.get("trustLevel"));
                appendStructure(sb, "strategies", obj.get("strategies"));
                appendGlobalConfig(sb, obj.get("globalConfig"));
                JsonElement encrypted = obj.get("encryptedAction");
                if (null != encrypted && !encrypted.isJsonNull()) {
                    sb.append(" encryptedActionLen=");
                    if (encrypted.isJsonPrimitive()) {
                        encryptedLen = primitiveToString(encrypted.getAsJsonPrimitive()).length();
                    } else if (!encrypted.isJsonNull()) {
                        encryptedLen = encrypted.toString().length();
                    }
                    sb.append(encryptedLen);
                }
                break;
            }
        }
        return sb.toString();
    }

    /** 追加 globalConfig 的结构信息及其中的关键配置项（私钥只记录长度）。 */
    public static void appendGlobalConfig(StringBuilder sb, JsonElement config) {
        // Structure counts are written first; individual settings are added only when config is an
        // object.
        appendStructure(sb, "globalConfig", config);
        if (null != config && config.isJsonObject()) {
            JsonObject obj = config.getAsJsonObject();
            // 上报间隔可能以多种键名出现，取第一个存在的
            String[] intervalKeys = {"reportIntervalSeconds", "reportIntervalSec", "report_interval_seconds",
                    "report_interval_sec"};
            JsonElement interval = null;
            // obj.has is true even for an explicit JSON null, so such a key ends the search;
            // appendPrimitive then writes nothing and later aliases are not tried. Whichever alias
            // is found is logged under the name reportIntervalSeconds.
            for (String key : intervalKeys) {
                if (obj.has(key)) {
                    interval = obj.get(key);
                    break;
                }
            }
            appendPrimitive(sb, "reportIntervalSeconds", interval);
            appendPrimitive(sb, "strategySyncIntervalSec", obj.get("strategySyncIntervalSec"));
            appendPrimitive(sb, "maxStrategyCollectTimeoutSec", obj.get("maxStrategyCollectTimeoutSec"));
            // Only the length of the private key text is logged.
            appendLength(sb, "rsaPrivateKeyPem", obj.get("rsaPrivateKeyPem"));
        }
    }

    // ==================== 通 用 字 段 提 取 器 ====================

    /**
     * 从 JSON 体提取结构化字段并生成 {@code fields} 映射。
     *
     * <p>只收集已以 {@code key=} 形式出现在摘要中的标识字段。
     */
    public static Map<String, String> extractFields(String summary, String json, boolean fromRequest) {
        // json must not be null, since this check runs outside the try. A null summary fails
        // inside the try and gives an empty map.
        if (json.isEmpty()) return Collections.emptyMap();
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return Collections.emptyMap();
            JsonObject data = root.getAsJsonObject();

            // With fromRequest true, ids are read from the object under data, and a missing or
            // non-object data gives an empty map; with false, ids are read from the top-level
            // object.
            JsonElement nested = fromRequest ? data.get("data") : null;
            if (null != nested && nested.isJsonObject()) {
                data = nested.getAsJsonObject();
            } else if (fromRequest) {
                return Collections.emptyMap();
            }

            Map<String, String> fields = new LinkedHashMap<>();
            // Iterates idFieldNames in array order, so the returned map follows that order.
            for (String key : idFieldNames) {
                boolean inSummary = false;
                // The whitespace check rejects matches inside a longer key, such as "userId="
                // within "xuserId="; "recordId=" never matches inside "recordIds=" because an s
                // follows the d.
                int idx = summary.indexOf(key + "=");
                while (idx >= 0) {
                    if (idx == 0 || Character.isWhitespace(summary.charAt(idx - 1))) {
                        inSummary = true;
                        break;
                    }
                    // Resumes the search just past the current match.
                    idx = summary.indexOf(key + "=", idx + (key.length() + 1));
                }
                if (!inSummary) continue;
                JsonElement elem = data.get(key);
                if (null == elem || elem.isJsonNull()) continue;
                String value = null;
                // Arrays are joined with commas; objects leave value null and are skipped.
                if (elem.isJsonArray()) {
                    value = joinArray(elem);
                } else if (elem.isJsonPrimitive()) {
                    value = primitiveToString(elem.getAsJsonPrimitive());
                }
                // Blank values are dropped, just as appendPair never writes them to the summary.
                if (null != value && !value.trim().isEmpty()) {
                    fields.put(key, value);
                }
            }
            return fields;
        } catch (Exception ignore) {
            // Any exception, including malformed JSON, yields an empty map rather than failing the
            // log call.
            return Collections.emptyMap();
        }
    }

    // ==================== 工 具 方 法 ====================

    /** 安全追加 "key=value" 键值对（跳过空白值）。 */
    public static void appendText(StringBuilder sb, String key, JsonElement elem) {
        // Objects and arrays are ignored; appendPair then drops blank values and truncates long
        // ones.
        if (null == elem || elem.isJsonNull() || ! elem.isJsonPrimitive()) return;
        String value = primitiveToString(elem.getAsJsonPrimitive());
        appendPair(sb, key, value);
    }

    /** 安全追加 "keyLen=" 后接原始值字符串长度。 */
    public static void appendLength(StringBuilder sb, String key, JsonElement elem) {
        if (null == elem || elem.isJsonNull() || ! elem.isJsonPrimitive()) return;
        // The length is measured on the untrimmed string, so an empty value is still logged, e.g.
        // " signatureLen=0".
        sb.append(' ').append(key).append("Len=");
        sb.append(primitiveToString(elem.getAsJsonPrimitive()).length());
    }

    /** 安全追加 "key=value"，仅处理原始类型，值过长时截断。 */
    public static void appendPrimitive(StringBuilder sb, String key, JsonElement elem) {
        if (null == elem || elem.isJsonNull()) return;
        if (! elem.isJsonPrimitive()) return;
        // Unlike appendText, a blank value is still written, giving "key=" with nothing after it.
        sb.append(' ').append(key).append('=');
        String value = primitiveToString(elem.getAsJsonPrimitive());
        sb.append(truncate(value));
    }

    /** 安全追加 "key=..." 对（跳过空白值）。 */
    public static void appendPair(StringBuilder sb, String key, String value) {
        // Null or whitespace-only values add nothing, not even the key.
        if (null == value || value.trim().isEmpty()) {
            return;
        }
        // Each pair starts with a space, which puts every key at a whitespace boundary for the
        // key= searches in format and extractFields.
        sb.append(' ').append(key).append('=');
        sb.append(truncate(value));
    }

    /** 安全追加 JSON 元素的结构信息（元素个数+长度，不展开完整内容）。 */
    public static void appendStructure(StringBuilder sb, String key, JsonElement elem) {
        if (null == elem || elem.isJsonNull()) return;
        sb.append(' ').append(key).append("Len=");
        // Len is the length of the compact JSON text; a primitive gets only Len, an array also
        // gets Count and an object also gets Keys.
        sb.append(elem.isJsonNull() ? 0 : elem.toString().length());

        if (elem.isJsonArray()) {
            sb.append(' ').append(key).append("Count=");
            sb.append(elem.getAsJsonArray().size());
        } else if (elem.isJsonObject()) {
            sb.append(' ').append(key).append("Keys=");
            sb.append(elem.getAsJsonObject().size());
        }
    }

    /** 将 JSON 数组元素连接为逗号分隔字符串。 */
    public static String joinArray(JsonElement elem) {
        if (null == elem) return null;
        if (! elem.isJsonArray()) return null;
        StringBuilder sb = new StringBuilder();
        for (JsonElement item : elem.getAsJsonArray()) {
            // Nulls, nested arrays or objects and blank entries are skipped, and each remaining
            // part is trimmed.
            if (null == item || item.isJsonNull() || ! item.isJsonPrimitive()) continue;
            String part = primitiveToString(item.getAsJsonPrimitive()).trim();
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(part);
        }
        // Returns null instead of an empty string when nothing is left, so appendPair omits the
        // key.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** JSON 原始类型转字符串。 */
    public static String primitiveToString(JsonPrimitive p) {
        // Booleans become "true" or "false"; numbers and strings both use getAsString.
        if (p.isBoolean()) return Boolean.toString(p.getAsBoolean());
        if (p.isNumber()) return p.getAsString();
        return p.getAsString();
    }

    /** 去除首尾空白，超过 120 字符时截断并追加 "..."（尊重代理对边界）。 */
    public static String truncate(String s) {
        if (s == null) {
            return "";
        }
        // The value is trimmed before its length is measured.
        s = s.trim();
        if (s.length() <= 120) {
            return s;
        }
        // Example: a 130-char value becomes its first 120 chars plus "...", 123 chars in all; if
        // the chars at indexes 119 and 120 form a surrogate pair, the cut moves to 119, giving
        // 122.
        int end = 120;
        if (Character.isHighSurrogate(s.charAt(119)) && Character.isLowSurrogate(s.charAt(120))) {
            end = 119;
        }
        return s.substring(0, end) + "...";
    }

}
