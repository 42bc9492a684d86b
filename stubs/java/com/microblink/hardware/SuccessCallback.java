// Stand-in for the document-scanner SDK, which no package registry serves: told whether an
// operation (here: switching the torch) succeeded.
package com.microblink.hardware;

public interface SuccessCallback {
    void onOperationDone(boolean success);
}
