/*
 * Builds one windowless MicroEmulator per JVM so MIDP classes can run in tests. The anonymous
 * context supplies a display without UI, J2SE input and font managers, and resource lookup from
 * the test classpath. initParams then sets up the default device over that context.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: a MicroEmulator phone without a window (set up as org.microemu.app.Headless
 * does), so MIDP code (images, fonts, record stores in memory, sockets) runs in a test.
 * Call start() first; later calls do nothing.
 */
public final class HeadlessHost {
    private static Common emulator;

    /**
     * Being synchronized, together with the null check on emulator, means repeated or concurrent
     * calls build the emulator only once.
     */
    public static synchronized void start() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash are made absolute, so "x.dat" and "/x.dat" both
                // resolve from the classpath root and not relative to this class's package.
                return HeadlessHost.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // The memory option keeps record stores in memory, so RecordStorage data does not outlive
        // the JVM.
        emulator.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})), device, J2SEDevice.class);
    }
}
