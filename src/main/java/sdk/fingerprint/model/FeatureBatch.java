/*
 * One timestamped group of feature records, written to JSON as a single element of the batches
 * array.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

// —— 单批次（FeatureUploadRequest 用到）——
public final class FeatureBatch {
    @SerializedName("timestamp")
    public final long timestamp;
    @SerializedName("features")
    public final List<FeatureRecord> features;
    /**
     * The list is stored by reference, not copied, so later changes by the caller appear in the
     * serialized batch.
     */
    public FeatureBatch(long timestamp, ArrayList<FeatureRecord> features) {
        this.timestamp = timestamp;
        this.features = features;
    }

}
