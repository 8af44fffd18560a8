package fr.allarel.prophetes1;

/**
 * Process-wide singleton that the application creates at start, before analytics and ads are set
 * up. Reading Holder.INSTANCE creates it.
 */
public class StartupManager {
    private StartupManager() { }

    /** The class loader creates INSTANCE once, on its first read. */
    static class Holder {
        static final StartupManager INSTANCE = new StartupManager();
    }
}
