/*
 * Single-method callback interface that hands a Bundle of results back to its caller.
 */
package example.lan.myapplication;

import android.os.Bundle;

public interface CallbackBundle {
    public void callback(Bundle out);
}
