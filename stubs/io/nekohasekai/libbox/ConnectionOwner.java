// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

public class ConnectionOwner {
}
