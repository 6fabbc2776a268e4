package com.torvirex.taximan.util;

import androidx.lifecycle.MutableLiveData;

/**
 * MutableLiveData for a value that is set over the one before it (the dashboard's current order).
 */
public class MutableStackLiveData<T> extends MutableLiveData<T> {
}
