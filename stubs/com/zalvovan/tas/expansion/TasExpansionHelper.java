// Stand-in for the helper of the TAS expansion (another app's code that can't be had here): the default display's real size.
package com.zalvovan.tas.expansion;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class TasExpansionHelper {

    public static Point getPhysicalScreenSize(Context context) {
        Point size = new Point();
        context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }
}
