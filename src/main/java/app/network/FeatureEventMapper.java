/*
 * Turns a JSON object of raw feature values into FeatureRecord entries that all share one decision
 * time. Each top-level key is resolved through FeatureKeys to a field name, and that name is
 * converted to snake case to give the feature code. A key that resolves to nothing is logged and
 * dropped. A parse failure is logged, and the records collected up to that point are returned.
 */
package app.network;

import com.veltavia.sdk.logging.FSLogger;

import device.probe.FeatureKeys;
import sdk.fingerprint.model.FeatureRecord;

public final class FeatureEventMapper {

    public static java.util.ArrayList<FeatureRecord> mapFeatures(long decisionTime, String originalJson) {
        java.util.ArrayList<FeatureRecord> out = new java.util.ArrayList<>();
        // Null, blank or "{}" input returns an empty list without any parsing.
        if (originalJson == null || originalJson.trim().isEmpty() || "{}".equals(originalJson.trim())) {
            return out;
        }
        // An exception from parsing or from FeatureKeys stops the loop but not the call: records
        // added before the failure are still returned.
        try {
            com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(originalJson);
            if (el == null || !el.isJsonObject()) {
                return out;
            }
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : el.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                java.util.List<String> candidates = FeatureKeys.resolveKeys(key);
                // When a key resolves to several names, only the first one is used.
                String resolvedFieldName = candidates.isEmpty() ? null : candidates.get(0);
                String featureCode = null;
                if (resolvedFieldName != null) {
                    featureCode = FeatureKeys.toSnakeCase(resolvedFieldName);
                }
                if (featureCode == null) {
                    FSLogger.w("FireShield/V2Collect",
                            "event=v2_feature_map result=skip reason=unknown_featureCode raw=" + key, null);
                    continue;
                }
                // The entry's JSON value goes into the record unchanged, and records follow the
                // object's key order.
                out.add(new FeatureRecord(featureCode, entry.getValue(), decisionTime));
            }
        } catch (Exception e) {
            FSLogger.w("FireShield/V2Collect", "event=v2_feature_map result=fail reason=parse_error", e);
        }
        return out;
    }
}
