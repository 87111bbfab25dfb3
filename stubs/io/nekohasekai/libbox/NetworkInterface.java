// Stand-in for the sing-box Go-mobile library (io.nekohasekai.libbox): no registry serves it.
package io.nekohasekai.libbox;

// The core reads these values; the stand-in keeps what the platform sets.
public class NetworkInterface {
  private String c_Name;
  private int c_Index, c_MTU, c_Flags, c_Type;
  private boolean c_Metered;
  private StringIterator c_Addresses, c_DNSServer;

  public void setName(String value) { c_Name = value; }
  public void setIndex(int value) { c_Index = value; }
  public void setMTU(int value) { c_MTU = value; }
  public void setFlags(int value) { c_Flags = value; }
  public void setType(int value) { c_Type = value; }
  public void setMetered(boolean value) { c_Metered = value; }
  public void setAddresses(StringIterator value) { c_Addresses = value; }
  public void setDNSServer(StringIterator value) { c_DNSServer = value; }
}
