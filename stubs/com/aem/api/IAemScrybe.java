// Stand-in for the AEM Scrybe printer SDK's device callback interface (com.aem.api).
package com.aem.api;

import java.util.ArrayList;

public interface IAemScrybe {
    void onDiscoveryComplete(ArrayList<String> devices);
}
