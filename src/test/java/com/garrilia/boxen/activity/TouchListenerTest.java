/*
 * Checks that the shared touch listener keeps one point per active pointer id in its private
 * mActivePointers map. Hand-built multi-pointer events are dispatched through a plain view, and
 * after each step the map is read by reflection to check its size and the stored positions.
 */
package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TouchListenerTest
{
    /** Pointers with ids from iFirstId on, at x, y pairs */
    private static MotionEvent event(int action, int iFirstId, float... xys)
    {
        // Any odd trailing value is dropped by the integer division: 5 values give n = 2 pointers.
        int n = xys.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = iFirstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xys[2 * i];
            coords[i].y = xys[2 * i + 1];
        }
        // Down time and event time are 0, there is no meta or button state, precision is 1 and
        // source is 0; the action goes through unchanged, so the caller must already have set any
        // pointer-index bits in it.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tracksEachPointerByIdThroughDownMoveAndUp() throws Exception
    {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(TouchListener.getInstance());
        // The test relies on getInstance returning the same object here and where the listener was
        // set, so that the map it reads is the one that dispatch updates.
        Field f = TouchListener.class.getDeclaredField("mActivePointers");
        f.setAccessible(true);
        SparseArray<PointF> pointers = (SparseArray<PointF>) f.get(TouchListener.getInstance());

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 10, 20));
        // Index 1 shifted into the action's pointer-index bits (1 << 8 = 0x100) marks the second
        // pointer, id 1, as the one that went down.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 30, 40));
        assertEquals(2, pointers.size());

        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 11, 21, 33, 44));
        assertEquals(new PointF(33, 44), pointers.get(1));

        // ACTION_POINTER_UP has no index bits here, so index 0 (id 0) is the pointer that lifts;
        // only id 1 remains, still at its last moved point 33, 44.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 0, 11, 21, 33, 44));
        assertEquals(1, pointers.size());
        assertEquals(new PointF(33, 44), pointers.get(1));

        // This event holds a single pointer and starts its ids at 1, so it matches the one entry
        // left in the map.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 33, 44));
        assertEquals(0, pointers.size());
    }
}
