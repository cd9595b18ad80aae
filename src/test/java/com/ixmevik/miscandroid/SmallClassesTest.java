/*
 * Robolectric tests of three small helpers: a moving average over a fixed window, an Action
 * written to and read from a Parcel, and an AsyncTask whose background thread has a Looper
 * prepared.
 */
package com.ixmevik.miscandroid;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.ixmevik.miscandroid.actions.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallClassesTest {

    @Test
    public void movingAverageKeepsTheLastValues() {
        MovingAverage average = new MovingAverage(3);
        // Before any value is added, the average is NaN, not 0.
        assertTrue(Float.isNaN(average.getAverage()));
        average.add(1);
        assertEquals(1f, average.getAverage(), 0);
        average.add(2);
        average.add(3);
        average.add(7);
        // With a window of 3, the oldest value 1 is dropped, so the average is (2+3+7)/3 = 4.
        assertEquals(4f, average.getAverage(), 0.0001);
    }

    @Test
    public void actionGoesThroughAParcel() {
        Bundle data = new Bundle();
        data.putString("key", "value");
        Parcel parcel = Parcel.obtain();
        new Action<>("open", data).writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        Action<?> action = Action.CREATOR.createFromParcel(parcel);
        assertEquals("open", action.getAction());
        assertEquals("value", action.getData().getString("key"));
    }

    @Test
    public void looperPreparedTaskHasALooper() throws Exception {
        LooperPreparedAsyncTask<String, Void, Boolean> task = new LooperPreparedAsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackgroundLooperPrepared(String... params) {
                // The result is true only if the background thread has a Looper and the parameter
                // arrived.
                return Looper.myLooper() != null && params[0].equals("go");
            }
        };
        MiscMethods.startTask(task, "go");
        assertTrue(task.get());
    }
}
