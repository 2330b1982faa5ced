// Stand-in for the remote-config client's task runner; its config server can't be had here, so
// there is nothing to run.
package com.tencent.rdelivery.dependencyimpl;

public class HandlerTask {
}
