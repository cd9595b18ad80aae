/*
 * Keeps the mean of the last n values: add appends to a list and a running sum, dropping and
 * subtracting the oldest once more than n are held.
 */
package com.ixmevik.miscandroid;

import java.util.ArrayList;
import java.util.List;

public class MovingAverage {
    List<Float> numbers = new ArrayList<>();
    int n;
    float sum = 0;

    public MovingAverage(int n) {
        this.n = n;
    }

    public void add(float val) {
        numbers.add(val);
        sum += val;
        if (numbers.size() > n) {
            sum -= numbers.remove(0);
        }
    }

    public float getAverage() {
        // Fewer than n values give their own mean; with none this is 0/0, NaN.
        return sum / numbers.size();
    }

}
