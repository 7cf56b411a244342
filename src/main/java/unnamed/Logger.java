/*
 * Collects debug messages while enabled is true, printing each and keeping only the latest 100 in
 * logLines. The static block leaves logging off.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Logger {
    public static boolean enabled;
    public static Vector logLines;

    static {
        System.currentTimeMillis();
        enabled = false;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        logLines = new Vector();
    }

    public static final void log(String str) {
        // Returning first means a disabled logger stores nothing.
        if (!enabled) return;
        System.out.println(str);
        logLines.addElement(str);
        if (logLines.size() > 100) {
            logLines.removeElementAt(0);
        }
    }
}
