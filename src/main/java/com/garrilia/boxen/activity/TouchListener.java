/*
 * Tracks where each finger is on a view, keyed by pointer ID, and logs pointer counts and moves.
 * getInstance creates one shared instance lazily, so every view that uses it shares the same
 * pointer map. Down events add a point, up and cancel events remove it, and move events update
 * points already tracked. Every event returns true, so the view consumes all touches.
 */
package com.garrilia.boxen.activity;

import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class TouchListener implements View.OnTouchListener {

    private final static String TAG = "DYB.TouchListener";

    private static TouchListener instance = null;

    /**
     * Pointer ID to last known position. IDs stay the same while a finger is down, but pointer
     * indexes can shift as other fingers go up or down.
     */
    private SparseArray<PointF> mActivePointers = new SparseArray<PointF>();

    private TouchListener() {
    }

    public static TouchListener getInstance() {
        if (instance==null) {
            instance = new TouchListener();
        }
        return instance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // get pointer index from the event object
        int iActionIndex = event.getActionIndex();

        // get pointer ID
        int iPointerID = event.getPointerId(iActionIndex);

        int maskedAction = event.getActionMasked();
        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // We have a new pointer. Lets add it to the list of pointers
                PointF f = new PointF();
                f.x = event.getX(iActionIndex);
                f.y = event.getY(iActionIndex);
                mActivePointers.put(iPointerID, f);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                mActivePointers.remove(iPointerID);
                break;
            }
            case MotionEvent.ACTION_MOVE: { // a pointer was moved
                int iPointerCount = event.getPointerCount();
                // Converts each index to its ID. For example, with fingers 0 and 2 down, indexes 0
                // and 1 map to IDs 0 and 2. Pointers never seen going down are skipped.
                for (int x=0; x < iPointerCount ; x++) {
                    int iCurrentPointerID = event.getPointerId(x);
                    PointF point = mActivePointers.get(iCurrentPointerID);
                    if (point != null) {
                        point.x = event.getX(x);
                        point.y = event.getY(x);
                        Log.d(TAG,"onTouchEvent: moved [" + x + "," +iCurrentPointerID+ "]");
                    }
                }
                // Returns early, so only down, up and cancel events reach the pointer-count log
                // below.
                return true;
            }
            default:
                return true;
        }
        Log.d(TAG,"onTouchEvent: nr of pointers " + mActivePointers.size() + " [" + iActionIndex + "," +iPointerID+ "]");
        return true;
    }
}
