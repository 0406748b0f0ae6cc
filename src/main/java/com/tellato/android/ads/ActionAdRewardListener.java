/*
 * Failure callback, and success callback carrying a reward type and amount.
 */
package com.tellato.android.ads;

public interface ActionAdRewardListener {
    public void startActionFailed();
    public void startActionSuccess(String type, int amount);
}
