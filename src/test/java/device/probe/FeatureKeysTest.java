package device.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veltavia.sdk.collect.strategy.model.FsSamplingConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;

public class FeatureKeysTest {

    private static FsSamplingConfig timeout(int timeoutMs) {
        FsSamplingConfig cfg = new FsSamplingConfig();
        cfg.timeoutMs = timeoutMs;
        return cfg;
    }

    @Test
    public void resolveKeysMatchesExactSnakeCasePrefixedAndGroupedCodes() {
        assertEquals(Collections.singletonList("os_build"), FeatureKeys.resolveKeys(" os_build "));
        assertEquals(Collections.singletonList("sensor_list"), FeatureKeys.resolveKeys("SensorList"));
        assertEquals(Collections.singletonList("proc_version"), FeatureKeys.resolveKeys("proc-version"));
        assertEquals(Collections.singletonList("build_brand"), FeatureKeys.resolveKeys("G3_BuildBrand"));
        assertEquals(Arrays.asList("cell_signal_rsrp", "cell_signal_rsrq", "cell_signal_sinr"),
                FeatureKeys.resolveKeys("G12_cell_signal_rsrp/rsrq/sinr"));
        // Without the underscore after the digits the prefix stays, so nothing matches.
        assertTrue(FeatureKeys.resolveKeys("G3BuildBrand").isEmpty());
        assertTrue(FeatureKeys.resolveKeys("no_such_feature").isEmpty());
    }

    @Test
    public void groupSamplingTakesSmallestPositiveTimeoutAndEstimateCountsGroupOnce() {
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(
                "build_brand", "cell_signal_rsrp", "cell_signal_rsrq", "touch_timing_jitter"));
        LinkedHashMap<String, FsSamplingConfig> base = new LinkedHashMap<>();
        FsSamplingConfig slow = timeout(3000);
        FsSamplingConfig fast = timeout(1000);
        FsSamplingConfig noTimeout = new FsSamplingConfig();
        base.put("cell_signal_rsrp", slow);
        base.put("cell_signal_rsrq", fast);
        base.put("touch_timing_jitter", noTimeout);

        LinkedHashMap<String, FsSamplingConfig> out = FeatureCollector.applyGroupSampling(keys, base);
        assertSame(fast, out.get("cell_signal_rsrp"));
        assertSame(fast, out.get("cell_signal_rsrq"));
        assertSame(noTimeout, out.get("touch_timing_jitter"));

        // 15 s base + 1 s for the cell group counted once + 2 s touch preset; build_brand has no preset.
        assertEquals(18, FeatureCollector.estimateTimeoutSec(keys, base));
        // Presets alone: 15 + 2 + 2 for the two battery curves (2000 ms each).
        assertEquals(19, FeatureCollector.estimateTimeoutSec(
                new ArrayList<>(Arrays.asList("battery_temp_curve", "battery_current_curve")), new LinkedHashMap<>()));
        assertEquals(15, FeatureCollector.estimateTimeoutSec(
                new ArrayList<>(Collections.singletonList("build_brand")), new LinkedHashMap<>()));
    }
}
