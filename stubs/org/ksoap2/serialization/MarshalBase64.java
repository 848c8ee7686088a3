// Stand-in for ksoap2's org.ksoap2.serialization.MarshalBase64; every parameter here is a string.
package org.ksoap2.serialization;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
    }
}
