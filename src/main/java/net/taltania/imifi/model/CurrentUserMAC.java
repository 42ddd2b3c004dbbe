/*
 * Wraps one MAC string, exposed both as a public field and through a getter and setter.
 */
package net.taltania.imifi.model;

public class CurrentUserMAC
{
  public String MAC;

  public CurrentUserMAC()
  {
  }

  public CurrentUserMAC(String mac)
  {
    this.MAC = mac;
  }

  public String getMAC()
  {
    return this.MAC;
  }

  public void setMAC(String mac)
  {
    this.MAC = mac;
  }
}
