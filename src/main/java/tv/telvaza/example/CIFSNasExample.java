/*
 * Mounts a CIFS share, copies one file to it and unmounts it, in that order, printing each
 * operation status; nas.uri and nas.src system properties override defaults.
 */
package tv.telvaza.example;

import lannotor.OldNasManager;

public class CIFSNasExample {
    public static void main(String[] args) throws InterruptedException  {
        OldNasManager manager = OldNasManager.createCifsManager(System.getProperty("nas.uri", "//10.2.3.15/shared"), "demo", "<PASSWORD>");
        System.out.println(manager.mount().getOperationStatus());
        System.out.println(manager.copyToNas(System.getProperty("nas.src", "/home/demo/sources.list"), "/list").getOperationStatus());
        System.out.println(manager.unmount().getOperationStatus());
    }
}
