package print.io;

/**
 * Entry point of the library: its configuration, set by the app that hosts the screens.
 */
public final class PIO {

    private static PIOConfig config = new PIOConfig();

    private PIO() {
    }

    public static PIOConfig getConfig() {
        return config;
    }
}
