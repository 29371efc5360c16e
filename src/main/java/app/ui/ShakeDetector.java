/*
 * Turns sensor readings into numbered shake events: the three axis values are converted to
 * multiples of standard gravity, and readings above 3.7 g count as shakes. A shake within 500 ms
 * of the last counted one is ignored, and a gap of over 3000 ms restarts the count, which goes to
 * the listener given to setListener.
 */
package app.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake(int count);
    }
    
    private ShakeListener listener;
    
    private int shakeCount;
    private long lastShakeTime;

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null) return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float g = 9.80665f;
        double gx = x / g;
        double gy = y / g;
        double gz = z / g;

        // Magnitude in g, so the values (0, 0, 9.80665) give 1.0.
        float gForce = (float)Math.sqrt(gx * gx + gy * gy + gz * gz);

        if(gForce > 3.7f) {
            long now = System.currentTimeMillis();
            
            // Debounce the shake events
            if (lastShakeTime + 500 > now) return;
            
            // Start a new count if the last shake was too long ago
            if (lastShakeTime + 3000 < now) shakeCount = 0;
            
            lastShakeTime = now;
            
            listener.onShake(++shakeCount);
        }
    }
}
