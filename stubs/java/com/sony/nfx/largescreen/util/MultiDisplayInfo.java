// Stand-in for Sony's framework class of dual-screen devices, which MultiDisplayInfoWrapper loads
// by reflection: two 1024x456 screens stacked in one 1024x912 display.
package com.sony.nfx.largescreen.util;

import android.graphics.Point;
import android.util.DisplayMetrics;

public class MultiDisplayInfo
{
    private static final int SCREEN_COUNT = 2;
    private static final int SCREEN_WIDTH = 1024;
    private static final int SCREEN_HEIGHT = 456;

    private static final MultiDisplayInfo sInstance = new MultiDisplayInfo();

    public static MultiDisplayInfo getInstance()
    {
        return sInstance;
    }

    public int getCount()
    {
        return SCREEN_COUNT;
    }

    public int getWidth(int screenId)
    {
        checkScreen(screenId);
        return SCREEN_WIDTH;
    }

    public int getHeight(int screenId)
    {
        checkScreen(screenId);
        return SCREEN_HEIGHT;
    }

    public int getOffsetX(int screenId)
    {
        checkScreen(screenId);
        return 0;
    }

    public int getOffsetY(int screenId)
    {
        checkScreen(screenId);
        return screenId * SCREEN_HEIGHT;
    }

    public Point getOffset(int screenId)
    {
        return new Point(getOffsetX(screenId), getOffsetY(screenId));
    }

    public void getMetrics(int screenId, DisplayMetrics metrics)
    {
        metrics.widthPixels = getWidth(screenId);
        metrics.heightPixels = getHeight(screenId);
    }

    private static void checkScreen(int screenId)
    {
        if (screenId < 0 || screenId >= SCREEN_COUNT)
        {
            throw new IndexOutOfBoundsException("Display " + screenId + " is not exist.");
        }
    }
}
