/*
 * Combines the caller fields of a V2ProfileReportRequest with a fingerprint id and device, network
 * and location values into one immutable object. Gson serializes it only through the nested
 * Adapter named in @JsonAdapter. That adapter writes the keys in a fixed order and leaves out
 * every null field except ipAddress and region, which appear as explicit JSON nulls whatever the
 * writer's serializeNulls setting. Reading is not supported: the adapter skips the JSON value and
 * returns null.
 */
package com.veltavia.sdk.v2.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Wire payload for the V2 profile report. */
@JsonAdapter(V2ProfileReportPayload.Adapter.class)
public final class V2ProfileReportPayload {
    /**
     * Every payload stores this value in dataSourceType, so that key is never left out.
     */
    private static final String DATA_SOURCE_TYPE_SDK = "sdk";

    @SerializedName("fingerprintId")
    private final String fingerprintId;

    @SerializedName("dataSourceType")
    private final String dataSourceType;

    @SerializedName("accountId")
    private final String accountId;

    @SerializedName("roleId")
    private final String roleId;

    @SerializedName("roleNickname")
    private final String roleNickname;

    @SerializedName("appName")
    private final String appName;

    @SerializedName("packageName")
    private final String packageName;

    @SerializedName("signature")
    private final String signature;

    @SerializedName("sdkVersion")
    private final String sdkVersion;

    @SerializedName("serverId")
    private final String serverId;

    @SerializedName("channelPackage")
    private final String channelPackage;

    @SerializedName("extJson")
    private final String extJson;

    @SerializedName("deviceBrand")
    private final String deviceBrand;

    @SerializedName("deviceModel")
    private final String deviceModel;

    @SerializedName("osVersion")
    private final String osVersion;

    @SerializedName("networkType")
    private final String networkType;

    /**
     * Set from the constructor's ipAddress argument; request.ipAddress is not read.
     */
    @SerializedName("ipAddress")
    private final String ipAddress;

    @SerializedName("region")
    private final String region;

    /**
     * request must be non-null, because its fields are read directly. Ten request fields are
     * copied as they are, nulls included, while dataSourceType is always set to sdk.
     */
    public V2ProfileReportPayload(
            V2ProfileReportRequest request,
            String fingerprintId,
            String deviceBrand,
            String deviceModel,
            String osVersion,
            String networkType,
            String ipAddress,
            String region) {
        this.fingerprintId = fingerprintId;
        dataSourceType = DATA_SOURCE_TYPE_SDK;
        accountId = request.accountId;
        roleId = request.roleId;
        roleNickname = request.roleNickname;
        appName = request.appName;
        packageName = request.packageName;
        signature = request.signature;
        sdkVersion = request.sdkVersion;
        serverId = request.serverId;
        channelPackage = request.channelPackage;
        extJson = request.extJson;
        this.deviceBrand = deviceBrand;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.networkType = networkType;
        this.ipAddress = ipAddress;
        this.region = region;
    }

    /**
     * Writes the name and value only when value is non-null, so a null field leaves no key at all
     * rather than a JSON null. An empty string is still written as "".
     */
    public static void writeOptionalField(JsonWriter out, String name, String value)
            throws IOException {
        if (value != null) {
            out.name(name).value(value);
        }
    }

    public static final class Adapter extends TypeAdapter<V2ProfileReportPayload> {
        @Override
        public void write(JsonWriter out, V2ProfileReportPayload value) throws IOException {
            // A null payload becomes a bare JSON null, not an empty object.
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            writeOptionalField(out, "fingerprintId", value.fingerprintId);
            writeOptionalField(out, "dataSourceType", value.dataSourceType);
            writeOptionalField(out, "accountId", value.accountId);
            writeOptionalField(out, "roleId", value.roleId);
            writeOptionalField(out, "roleNickname", value.roleNickname);
            writeOptionalField(out, "appName", value.appName);
            writeOptionalField(out, "packageName", value.packageName);
            writeOptionalField(out, "signature", value.signature);
            writeOptionalField(out, "sdkVersion", value.sdkVersion);
            writeOptionalField(out, "serverId", value.serverId);
            writeOptionalField(out, "channelPackage", value.channelPackage);
            writeOptionalField(out, "extJson", value.extJson);
            writeOptionalField(out, "deviceBrand", value.deviceBrand);
            writeOptionalField(out, "deviceModel", value.deviceModel);
            writeOptionalField(out, "osVersion", value.osVersion);
            writeOptionalField(out, "networkType", value.networkType);
            // ipAddress and region are always written, as an explicit JSON null when absent.
            boolean serializeNulls = out.getSerializeNulls();
            out.name("ipAddress");
            if (value.ipAddress == null) {
                // When serializeNulls is false, JsonWriter drops a pending name together with a
                // null value. The flag is therefore forced on just for this call; otherwise a null
                // ipAddress or region would vanish from the object.
                out.setSerializeNulls(true);
                try {
                    out.nullValue();
                } finally {
                    // Restoring the saved setting in finally leaves the caller's writer as it was,
                    // even if nullValue throws, so fields written later are not affected.
                    out.setSerializeNulls(serializeNulls);
                }
            } else {
                out.value(value.ipAddress);
            }
            out.name("region");
            if (value.region == null) {
                out.setSerializeNulls(true);
                try {
                    out.nullValue();
                } finally {
                    out.setSerializeNulls(serializeNulls);
                }
            } else {
                out.value(value.region);
            }
            out.endObject();
        }

        @Override
        public V2ProfileReportPayload read(JsonReader in) throws IOException {
            // skipValue consumes the whole next value, object or primitive, so the reader stays
            // correctly positioned. The caller receives null instead of a payload.
            in.skipValue();
            return null;
        }
    }
}
