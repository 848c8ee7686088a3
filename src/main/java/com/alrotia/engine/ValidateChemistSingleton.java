/*
 * Keeps one process-wide list of Validation entries in a static field, so whatever code sets it
 * and whatever code reads it share the same list.
 */
package com.alrotia.engine;

import com.alrotia.model.Validation;

import java.util.List;

public class ValidateChemistSingleton {

    private static final ValidateChemistSingleton ourInstance = new ValidateChemistSingleton();
    /**
     * Null until setMultifirmlist is called, and the getter returns it as it is.
     */
    private static List<Validation> multifirmlist;
    public static ValidateChemistSingleton getInstance() {

        return ourInstance;
    }

    private ValidateChemistSingleton() {
    }

    public static List<Validation> getMultifirmlist() {
        return multifirmlist;
    }

    public static void setMultifirmlist(List<Validation> multifirmlist) {
        ValidateChemistSingleton.multifirmlist = multifirmlist;
    }
}
