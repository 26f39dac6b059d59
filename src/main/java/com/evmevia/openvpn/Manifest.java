/*
 * Holds the name of the app's custom REMOTE_API permission as a constant.
 */
package com.evmevia.openvpn;

public final class Manifest {
    public final static class permission {

		public static final String REMOTE_API = "com.evmevia.openvpn.REMOTE_API";
    }
}
