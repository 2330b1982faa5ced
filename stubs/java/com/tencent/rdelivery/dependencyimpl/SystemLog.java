// Stand-in for the remote-config client's logger; its config server can't be had here.
package com.tencent.rdelivery.dependencyimpl;

public class SystemLog {
}
