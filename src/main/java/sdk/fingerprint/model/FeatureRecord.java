/*
 * Immutable single feature observation: a code, a free-form JSON value and a collection time, all
 * set once by the constructor.
 */
package sdk.fingerprint.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public final class FeatureRecord {
    @SerializedName("featureCode")
    public final String featureCode;

    /**
     * Holds any JSON tree (primitive, object, array or JsonNull), so one record type can carry
     * values of any shape.
     */
    @SerializedName("featureValue")
    public final JsonElement featureValue;

    /**
     * Boxed Long, so the time may be null.
     */
    @SerializedName("collectionTime")
    public final Long collectionTime;

    public FeatureRecord(String featureCode, JsonElement featureValue, Long collectionTime) {
        this.featureCode = featureCode;
        this.featureValue = featureValue;
        this.collectionTime = collectionTime;
    }

}
