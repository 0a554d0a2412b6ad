package com.velvivia.util;

/**
 * Screen facts, set by TrueskateActivity at start. mWidthScale and mHeightScale are the size that
 * RecordService encodes video at: half the screen, rounded down to even numbers. rotationType is
 * one of Surface.ROTATION_0 to ROTATION_270.
 */
public class Util
{
    public static int mWidth;
    public static int mHeight;
    public static int mDpi;
    public static int mWidthScale;
    public static int mHeightScale;
    public static int rotationType;
}
