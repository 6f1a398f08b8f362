package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.graphics.Canvas;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Helper code for working with the API when the application is
 * also expected to run on older platforms that lack one or more methods.
 */
public final class CompatHelper 
{
    private static Method invalidateOptionsMenuMethod = null;
    private static Method maxBitmapHeightMethod = null;
    private static Method maxBitmapWidthMethod = null;
   
    /**
     * The lookups run once per class load. A null Method means the platform lacks that call, and
     * the wrappers then do nothing.
     */
    static 
    {
        try {
            invalidateOptionsMenuMethod = Activity.class.getMethod("invalidateOptionsMenu");
        } catch (NoSuchMethodException e) {
            /* do nothing */
        }

        // Both lookups share one try, so if the height method is missing the width method also
        // stays null.
        try {
            maxBitmapHeightMethod = Canvas.class.getMethod("getMaximumBitmapHeight");
            maxBitmapWidthMethod = Canvas.class.getMethod("getMaximumBitmapWidth");
        } catch (NoSuchMethodException e) {
            /* do nothing */
        }
    }

    public static void invalidateOptionsMenu(Activity act)
    {
        if (invalidateOptionsMenuMethod != null) 
        {
            try {
                // The InvocationTargetException is unwrapped so callers see the original unchecked
                // exception or Error. Checked causes are wrapped in a RuntimeException.
                invalidateOptionsMenuMethod.invoke(act);
            } catch (InvocationTargetException e) {
                Throwable ex = e.getCause();
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException)ex;
                } else if (ex instanceof Error) {
                    throw (Error)ex;
                } else {
                    throw new RuntimeException(e);
                }
            } catch (IllegalAccessException e) {
                System.err.println("unexpected " + e);
            }
        }
    }

    /**
     * Clamps one side of a bitmap to the largest that Canvas can draw. Without the lookups the
     * size is returned unchanged.
     */
    public static int limitDimension(int size)
    {
        if (maxBitmapWidthMethod != null && maxBitmapHeightMethod != null)
        {
            try {
                Canvas canvas = new Canvas();
                int max = Math.min((Integer)maxBitmapWidthMethod.invoke(canvas),
                        (Integer)maxBitmapHeightMethod.invoke(canvas));
                if (size > max)
                    return max;
            } catch (InvocationTargetException e) {
                System.err.println("unexpected " + e.getCause());
            } catch (IllegalAccessException e) {
                System.err.println("unexpected " + e);
            }
        }
        return size;
    }
}
