/*
 * Callback that gets each Message after the data center's handler processes it.
 */
package com.garlelio.midware;

import android.os.Message;

public interface MidwareInterface {

	abstract void receiveData(Message msg);
}
