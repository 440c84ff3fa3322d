/*
 * Checks that ArrayUtil.vibrate hands its duration on to the host device only while the
 * effect-channel entity's timer is nonzero. The real device is swapped for a proxy that records
 * each vibrate argument and forwards every call to it.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class VibrationTest {
    @Test
    public void vibrateReachesTheMidletsDisplayOnlyWhileTheSwitchIsOn() throws Exception {
        Host.midlet();
        Device device = DeviceFactory.getDevice();
        Vector<Object> asked = new Vector<Object>();
        // The host's device, noting each vibrate(ms) that Display.vibrate hands on to it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (p, m, a) -> {
                    if (m.getName().equals("vibrate")) {
                        asked.add(a[0]);
                    }
                    // Forwarding keeps the other device calls working while the proxy is
                    // installed.
                    return m.invoke(device, a);
                }));
        Entity vibration = GameCore.getEffectChannels();
        // The timer and the device are both put back in finally, so other tests see the state they
        // started with.
        short was = vibration.timer;
        try {
            vibration.timer = 1;
            ArrayUtil.vibrate(300, vibration);
            vibration.timer = 0;
            ArrayUtil.vibrate(500, vibration);
        } finally {
            vibration.timer = was;
            DeviceFactory.setDevice(device);
        }
        // Exactly one call is expected: the 300 ms request made with timer 1. The 500 ms request
        // made with timer 0 must not reach the device.
        assertEquals(1, asked.size());
        assertEquals(300, asked.get(0));
    }
}
