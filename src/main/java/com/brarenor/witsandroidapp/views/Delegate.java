/*
 * One-method callback; RewardDetailDialog calls it with an empty tag after a buy.
 */
package com.brarenor.witsandroidapp.views;

public interface Delegate {
    public void callback(String tag);
}
