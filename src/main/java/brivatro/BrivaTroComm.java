package brivatro;

import com.obladex.plugin.ConnectionState;
import com.sun.jna.Native;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.List;

import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

/**
 * Talks to the device over HID, chosen by VID and PID. Each request and its reply carry a message
 * id in byte 63 of a 64-byte report, and that id is how a reply is matched to its request.
 */
public class BrivaTroComm implements BrivaTroMotorController.ToadPlusCommInterface {

    private volatile HidDevice m_Device;
    private volatile boolean m_MessageReceived;
    private volatile Object m_InputMessageSema4 = new Object();
    private volatile byte m_InputMessageId;
    private volatile byte m_OutputMessageId;
    private volatile byte[] m_InputData;

    private static final short VID = 0x1D50;
    private static final short PID = 0x6020;

    private boolean m_AccessDenied;

    // ==========================================================================
    private HidDevice openDevice() throws IOException {

        // Collect a list of devices
        List<HidDeviceInfo> devices = PureJavaHidApi.enumerateDevices();

        // Loop through devices until we find our VID and PID
        for (HidDeviceInfo deviceInfo : devices) {

            // If this is the device we want
            if ((deviceInfo.getVendorId() == VID) && //
                (deviceInfo.getProductId() == PID)) {

                // Return the device
                return PureJavaHidApi.openDevice(deviceInfo);
            }
        }

        // Device not found
        return null;
    }

    // ==========================================================================
    @Override
    public boolean getAccessDenied() {
        return m_AccessDenied;
    }

    // ==========================================================================
    @Override
    public ConnectionState tryToOpenDevice() {

        System.out.println("OPEN DEVICE");

        // Is the device open?  If so report connected
        if (m_Device != null) {
            // An open device is reported as connected without enumerating again, so repeated calls
            // are cheap.
            return ConnectionState.CONNECTED;
        }

        // Attempt to open device
        try {

            // Open device
            m_Device = openDevice();
            // Cleared before the lookup so a stale denial from an earlier attempt is not reported.
            m_AccessDenied = false;

            // If we couldn't find it then report not found
            if (m_Device == null) {
                return ConnectionState.DEVICE_NOT_FOUND;
            } else {

                // The listener runs on the HID library's thread, not the caller's, so the shared
                // fields are volatile and guarded by the semaphore object.
                m_Device.setInputReportListener((HidDevice source, byte Report, byte[] Data, int Len) ->
                {
                    handleInputMessage(Data);
                });
            }
        }

        // Failed to open device so return failure
        catch (AccessDeniedException e) {
            // Kept so getAccessDenied() can tell a permissions problem apart from a missing or
            // silent device.
            m_AccessDenied = true;
            return ConnectionState.ACCESS_DENIED;
        } catch (IOException e) {
            m_AccessDenied = false;
            return ConnectionState.DEVICE_NOT_RESPONDING;
        }

        // We have opened device
        return ConnectionState.CONNECTED;
    }



    // ==========================================================================
    @Override
    public ConnectionState tryToCloseDevice() {

        System.out.println("CLOSE DEVICE");

        // Close device if open
        try {
            // The field is nulled whatever the close outcome, so the next tryToOpenDevice()
            // enumerates and opens afresh.
            if (m_Device != null) {
                m_Device.close();
            }
        } catch (IllegalStateException e) {
            //  Device already closed
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nullify device and return shutdown state
        m_Device = null;
        return ConnectionState.SHUTDOWN;
    }

    // If we have got this message then process it
    private void handleInputMessage(byte[] Data) {
        synchronized (m_InputMessageSema4) {
            m_MessageReceived = true;
            // The reply echoes the request id in byte 63, so the report must be at least 64 bytes
            // long.
            m_InputMessageId = Data[63];
            // A new array per report means an array already returned to a caller is never
            // overwritten by a later report.
            m_InputData = new byte[64];
            System.arraycopy(Data, 0, m_InputData, 0, m_InputData.length);
            m_InputMessageSema4.notifyAll();
        }
    }

    // ==========================================================================
    @Override
    public byte[] sendMessage(byte[] data) throws IOException, InterruptedException {
        // Do we have device, if so send
        if (m_Device != null) {

            // Get id and send data
            data[63] = ++m_OutputMessageId;

            // A send failure is only logged. The wait below then ends in the timeout exception.
            // The id above wraps from 127 to -128, and the byte-for-byte comparison still matches.
            if (m_Device.setOutputReport((byte)0, data, 64) < 0) {
                System.err.println("setOutputReport failed with error" + Native.getLastError());
            }

            // Process input message
            synchronized (m_InputMessageSema4) {

                // Wait for matching id
                int TimeoutCount = 0;
                // Comparing ids also covers a reply that arrived before this block was entered:
                // the loop then exits without waiting. A reply with a stale id sets the flag and
                // does not count as a timeout. The eleventh 200 ms timeout throws, so a silent
                // device fails after about 2.2 s.
                while (m_InputMessageId != m_OutputMessageId) {

                    // Clear flag
                    m_MessageReceived = false;

                    // Wait for notify or 200 ms timeout
                    m_InputMessageSema4.wait(200);

                    // If we have timeout
                    if (!m_MessageReceived) {

                        // If we have too many timeouts
                        if (++TimeoutCount > 10) {
                            System.err.println ("BrivaTroComm.sendMessage(): timeout/fail");
                            throw new IOException("Maximum number of timouts exceeded");
                        }

                        System.err.printf("m_InputMessageId %d m_OutputMessageId %d\n",
                            m_InputMessageId, m_OutputMessageId);
                        System.err.println ("BrivaTroComm.sendMessage(): timeout/retrying");
                    }
                }

                // Received reply data, read under the lock so a later report cannot replace it
                return m_InputData;
            }
        }

        // Device not open
        throw new IOException("Device not open");
    }
}
