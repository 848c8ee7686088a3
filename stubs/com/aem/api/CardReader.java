// Stand-in for the AEM Scrybe printer SDK's card reader (com.aem.api); it never scans.
package com.aem.api;

public class CardReader {
    public enum CARD_TRACK { TRACK1, TRACK2, TRACK3 }
}
