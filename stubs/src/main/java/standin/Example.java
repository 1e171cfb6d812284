// Stand-in host: the example. Places the lever whose id is given in front of the player, runs
// client and server at 20 ticks a second for the given seconds, and prints the lever's
// server-side redstone signal whenever it changes.
package standin;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.lwjgl.glfw.GLFW;

public class Example {
    public static void main(String[] args) throws Exception {
        Host host = Host.start();
        host.place(Host.IN_FRONT, args.length > 0 ? args[0] : "create:analog_lever");
        long end = System.currentTimeMillis() + 1000L * (args.length > 1 ? Long.parseLong(args[1]) : 30L);
        long nextTick = System.currentTimeMillis();
        int printed = -1;
        System.out.println("Hold the right mouse button on the lever and move the mouse up.");
        while (System.currentTimeMillis() < end && !GLFW.glfwWindowShouldClose(host.minecraft.getWindow().getWindow())) {
            host.frame();
            if (System.currentTimeMillis() >= nextTick) {
                nextTick += 50L;
                host.tick();
                ServerLevel level = host.server.overworld();
                int signal = level.getBlockState(Host.IN_FRONT).getSignal(level, Host.IN_FRONT, Direction.NORTH);
                if (signal != printed) {
                    printed = signal;
                    System.out.println("server redstone signal: " + signal);
                }
            }
            Thread.sleep(5L);
        }
    }
}
