// Starts the stand-in host: java jira.standin.Main DATA.json PLUGIN... (port: -Dstandin.port, default 2990).
package jira.standin;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -Dstandin.port=2990 jira.standin.Main DATA.json [PLUGIN.jar|PLUGIN-classes-dir]...");
            System.exit(2);
        }
        Path[] plugins = new Path[args.length - 1];
        for (int i = 1; i < args.length; i++) plugins[i - 1] = Paths.get(args[i]);
        Host host = Host.start(Integer.getInteger("standin.port", 2990), Paths.get(args[0]), plugins);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Jira stand-in running at " + host.baseUrl() + " (admin menu: " + host.baseUrl() + "/secure/admin)");
    }
}
