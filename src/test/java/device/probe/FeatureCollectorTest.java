package device.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.network.FeatureEventMapper;
import com.veltavia.sdk.collect.strategy.model.FsFeatureCollectionSpec;
import com.veltavia.sdk.collect.strategy.model.FsSamplingConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.fingerprint.model.FeatureRecord;

@RunWith(RobolectricTestRunner.class)
public class FeatureCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static FsFeatureCollectionSpec spec(String code, FsSamplingConfig sampling) {
        FsFeatureCollectionSpec spec = new FsFeatureCollectionSpec();
        spec.featureCode = code;
        spec.samplingConfig = sampling;
        return spec;
    }

    private static Set<String> keys(JSONObject json) {
        Set<String> out = new HashSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }

    @Test
    public void collectAllFeaturesYieldsBuiltInKeysAndMapsThemToRecords() throws Exception {
        String json = FeatureCollector.collectAllFeatures(context);

        JSONObject report = new JSONObject(json);
        for (String key : new String[]{"os_build", "java_properties", "sensor_event", "root_info",
                "os_file_check", "os_memory", "bluetooth"}) {
            assertTrue(key, report.has(key));
        }
        assertEquals(android.os.Build.BRAND, report.getJSONObject("os_build").getString("BRAND"));

        List<FeatureRecord> records = FeatureEventMapper.mapFeatures(42L, json);
        Set<String> codes = new HashSet<>();
        for (FeatureRecord r : records) {
            codes.add(r.featureCode);
            assertEquals(Long.valueOf(42L), r.collectionTime);
        }
        assertEquals(keys(report), codes);
        assertEquals(report.length(), records.size());
    }

    @Test
    public void collectFeaturesResolvesGroupsSamplesAndSkipsUnknownCodes() throws Exception {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        FsSamplingConfig sampling = new FsSamplingConfig();
        sampling.sampleCount = 3;
        sampling.intervalMs = 10;

        String json = FeatureCollector.collectFeatures(context, Arrays.asList(
                spec("G3_BuildBrand", null),
                spec("build_brand/build_fingerprint", null),
                spec("battery_temp_curve", sampling),
                spec("no_such_feature", null)), 5);

        JSONObject report = new JSONObject(json);
        assertEquals(new HashSet<>(Arrays.asList("build_brand", "build_fingerprint", "battery_temp_curve")),
                keys(report));
        assertEquals(android.os.Build.FINGERPRINT, report.getString("build_fingerprint"));
        JSONObject curve = report.getJSONObject("battery_temp_curve");
        assertEquals("TEMP", curve.getString("metric"));
        assertEquals(10, curve.getInt("intervalMs"));
        assertEquals("[315,315,315]", curve.getJSONArray("samples").toString());
    }

    @Test
    public void spentBudgetStillDeliversEmptyReport() {
        final String[] delivered = new String[2];
        new CollectTask(new DeviceInfoCollector(), new String[]{"os_build", "build_brand"}, context,
                (code, dataJson) -> {
                    delivered[0] = code;
                    delivered[1] = dataJson;
                }, 0L, new HashMap<>()).run();

        assertEquals("200", delivered[0]);
        assertEquals("{}", delivered[1]);
        assertEquals("{}", FeatureCollector.collectFeatures(context,
                Arrays.asList(spec("no_such_feature", null)), 0));
    }
}
