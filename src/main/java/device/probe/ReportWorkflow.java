/*
 * Sensor listener that fills readings into a report prepared elsewhere. The report must already
 * hold JSONObjects under "light", "accelerometer" and "gyroscope", and the first event of each
 * type stores its values there. counter and target are one-element arrays shared with the
 * registering code. When counter reaches target, the listener unregisters itself and counts down
 * the latch the collecting thread waits on.
 */
package device.probe;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.veltavia.sdk.logging.FSLogger;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 传感器数据回填监听器
 * <p>
 * 收到光线、加速度、陀螺仪事件时，把读数写入 report 中对应传感器对象的 "values"；<br/>
 * 回填数量达到目标后注销监听并释放 latch。
 * </p>
 */
public final class ReportWorkflow implements SensorEventListener
{
    public final JSONObject report;
    public final int[] counter;
    public final int[] target;
    public final SensorManager sensorManager;
    public final CountDownLatch latch;

    public ReportWorkflow(JSONObject report, int[] counter, int[] target,
                   SensorManager sensorManager, CountDownLatch latch)
    {
        this.report = report;
        this.counter = counter;
        this.target = target;
        this.sensorManager = sensorManager;
        this.latch = latch;
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        // Locks the shared report so that checking "values", writing it and incrementing counter
        // happen as one step across callbacks.
        synchronized (report)
        {
            try
            {
                JSONArray arr = new JSONArray();
                for (float v : event.values) arr.put(v);
                String sensorKey = null;
                if (event.sensor.getType() == Sensor.TYPE_LIGHT)
                {
                    sensorKey = "light";
                }
                else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                {
                    sensorKey = "accelerometer";
                }
                else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
                {
                    sensorKey = "gyroscope";
                }
                boolean filled = false;
                // Events from other sensor types, or for sensors with no prepared object, are
                // ignored and do not count.
                if (sensorKey != null && report.has(sensorKey))
                {
                    Object sensorObj = report.get(sensorKey);
                    if (sensorObj instanceof JSONObject)
                    {
                        JSONObject sensorJson = (JSONObject) sensorObj;
                        // Only the first event per sensor fills a slot, so counter counts distinct
                        // sensors; a target of 3 needs one event from each type.
                        if (!sensorJson.has("values"))
                        {
                            sensorJson.put("values", arr);
                            filled = true;
                            counter[0]++;
                        }
                    }
                }
                // The target is checked only when this event filled a slot.
                if (filled && counter[0] >= target[0])
                {
                    sensorManager.unregisterListener(this);
                    latch.countDown();
                }
            }
            catch (JSONException e)
            {
                FSLogger.w("Collect/SDWatcher", "event=sensor_collect result=partial_fail reason=json", e);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
