/*
 * Does what procrun does in jvm mode, and no more: from the working directory, which holds
 * proxy.conf, it calls windowsService({"start"}) on one thread and windowsService({"stop"}) on
 * another once a line is entered, then waits for the start call to return.
 *
 *   java -cp target/proxy-1.3.1.jar examples/WindowsService.java
 */
import hr.selsano.proxy.Proxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WindowsService {
    public static void main(String[] args) throws Exception {
        Thread service = new Thread(() -> Proxy.windowsService(new String[] {"start"}));
        service.start();
        System.out.println("Press Enter to stop the service");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        new Thread(() -> Proxy.windowsService(new String[] {"stop"})).start();
        service.join();
    }
}
