// Stand-in for the AEM Scrybe printer SDK's card scanner callback interface (com.aem.api).
package com.aem.api;

public interface IAemCardScanner {
    void onScanMSR(String data, CardReader.CARD_TRACK cardTrack);

    void onScanDLCard(String data);

    void onScanRCCard(String data);

    void onScanRFD(String data);

    void onScanPacket(String data);
}
