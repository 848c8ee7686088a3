// Stand-in for the AEM Scrybe printer SDK's device (com.aem.api): the bonded Bluetooth devices are its printers.
package com.aem.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;

public class AEMScrybeDevice {
    AEMPrinter printer;

    public AEMScrybeDevice(IAemScrybe callbacks) {
    }

    public ArrayList<String> getPairedPrinters() {
        ArrayList<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            for (BluetoothDevice device : adapter.getBondedDevices())
                names.add(device.getName());
        return names;
    }

    public void connectToPrinter(String name) throws IOException {
        if (!getPairedPrinters().contains(name))
            throw new IOException("No paired printer named " + name);
        printer = new AEMPrinter();
    }

    public CardReader getCardReader(IAemCardScanner scanner) {
        return new CardReader();
    }

    public AEMPrinter getAemPrinter() {
        return printer;
    }

    public void disConnectPrinter() throws IOException {
        if (printer != null)
            printer.connected = false;
        printer = null;
    }
}
