/*
 * Host stand-in (SMS, JSR-120): MicroEmulator has no wireless messaging. Only the members the
 * MIDlet calls; org.microemu.cldc.sms.Connection implements them.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
